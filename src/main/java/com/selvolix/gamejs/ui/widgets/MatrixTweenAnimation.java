/*
 * Animation that blends two matrices element by element, and optionally two alpha values, over the
 * interpolated time. The nine values of each matrix are copied at construction and used for the
 * blend. The matrix objects are also compared on every frame to choose the transformation type.
 */
package com.selvolix.gamejs.ui.widgets;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class MatrixTweenAnimation extends Animation {
	public MatrixTweenAnimation(android.graphics.Matrix fromMatrix, android.graphics.Matrix toMatrix) {
		float[] fvs = new float[9];
		fromMatrix.getValues(fvs);
		startValues = fvs;
		startMatrix = fromMatrix;
		
		float[] evs = new float[9];
		toMatrix.getValues(evs);
		endValues = evs;
		endMatrix = toMatrix;
	}
	
	/**
	 * Both default to 1, so alpha stays unchanged unless code in the package sets these fields.
	 */
	float startAlpha = 1f;
	float endAlpha = 1f;
	private float[] startValues;
	android.graphics.Matrix startMatrix;
	private float[] endValues;
	android.graphics.Matrix endMatrix;

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// At time 0.25 each value is 0.75 * start + 0.25 * end; for example, a scale going from 1
		// to 2 gives 1.25. Rotations are blended entry by entry, not by angle.
		float fraction0 = (1-interpolatedTime);
		float fraction1 = interpolatedTime;
		boolean hasAlpha = this.endAlpha != this.startAlpha;
		boolean hasMatrix = !startMatrix.equals(endMatrix);
		if (hasAlpha) {
			t.setTransformationType(
					hasMatrix ? Transformation.TYPE_BOTH
							: Transformation.TYPE_ALPHA
				);
		} else {
			t.setTransformationType(
					hasMatrix ? Transformation.TYPE_MATRIX
							: Transformation.TYPE_IDENTITY
			);
		}
		t.setAlpha(fraction0*startAlpha+fraction1*endAlpha);

		float[] newValues = { 0,0,0,0,0,0,0,0,0 };
		for (int i=0;i<9;i++) newValues[i] = startValues[i]*fraction0+endValues[i]*fraction1;
		t.getMatrix().setValues(newValues);
	}
	
}
