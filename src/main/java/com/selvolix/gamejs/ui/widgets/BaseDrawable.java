/*
 * Abstract base for widget drawables that act only on real changes. A new state array is reduced
 * to UiUtils.getStateFlags' bit mask, and subclasses are told through onStateChanged only when
 * that mask differs. A bounds change calls onBoundsChanged before the new bounds are stored.
 * DrawableStyle holds one look (fill, gradient, strokes, radii, padding, shadow) together with the
 * paints and a bounds cache that subclasses draw with. Alpha is tracked here, and the subclass
 * sets opaque from the active style, which getOpacity reports.
 */
package com.selvolix.gamejs.ui.widgets;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selvolix.gamejs.ui.UiUtils;

abstract public class BaseDrawable extends Drawable {
	public BaseDrawable(Callback c) {
		super();
		this.setCallback(c);
	}
	
	protected static final class DrawableStyle {
		public DrawableStyle() { }
		
		private boolean plainAllowed = false;
		
		public final boolean isPlain() {
			// A style counts as plain only when plainAllowed is set, there is no spread, padding
			// or corner radius, and there is either no inner stroke or a fully opaque fill (top
			// byte 255). Only elements 0, 2, 4 and 6 of radii are checked.
			return plainAllowed &&
				spread == 0f &&
				padding[0] <= 0 &&
				padding[1] <= 0 &&
				padding[2] <= 0 &&
				padding[3] <= 0 &&
				radii[0] == 0f &&
				radii[2] == 0f &&
				radii[4] == 0f &&
				radii[6] == 0f &&
				(
					(innerStrokeWidth == 0f) ||
					(fillColor >>> 24 == 255)
				);
		}
		
        float angle = 90f;
        int[] colors; float[] positions;
        /**
         * Eight values, one x/y radius pair per corner, as Path.addRoundRect expects.
         */
        float[] radii = new float[] { 0f,0f,0f,0f,0f,0f,0f,0f };
        /**
         * Order is top, right, bottom, left, matching how RoundRectDrawable insets its path.
         */
        float[] padding = new float[] {0,0,0,0};
        int rectangular = 0;
        float strokeWidth = 0;
        int fillColor = 0;
        float innerStrokeWidth = 0f;
        int strokeColor = 0;
        float offsetX = 0f; float offsetY = 0f; float blurRadius = 0f;
        int innerStrokeColor = 0;
        float spread = 0f;
        float shadowX = 0f; float shadowY = 0f;
        int fillType = 0;
        
        /**
         * RoundRectDrawable rebuilds the gradient shader whenever the drawn rectangle differs from
         * this one.
         */
        Rect cachedBounds = new Rect();
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint innerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setColorFilter(ColorFilter cf) { /* unimplemented */ }
	
	public void setAlpha(int to) {
		int n = alpha;
		alpha = to;
		if (n != to) invalidateSelf();
	}
	
	public int getOpacity() { return opaque ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT; }

	protected int state = 0;
	protected Paint paint = new Paint();
	protected float[] padding = new float[] {0,0,0,0};
	protected float[] gradientCenter = new float[] {0.5f,0.5f};
	protected int alpha = 255;
	
	// is set following the current stylesheet
	protected boolean opaque = false;
	@Override
	public boolean setState(int[] bitmap) {
		// Returns true only when the derived mask changes, so attributes that map to no bit never
		// trigger a restyle.
		super.setState(bitmap);

		int os = UiUtils.getStateFlags(bitmap);
		int n = state;
		state = os;
		if (n != os) { onStateChanged(); return true;
		} else return false;
	}

	abstract public void onStateChanged();
	abstract public void onBoundsChanged();

	@Override
	public void setBounds(Rect bounds) {
		if (!getBounds().equals(bounds)) {
			// This runs before super.setBounds, so getBounds inside onBoundsChanged still returns
			// the old rectangle; subclasses can only drop caches here.
			onBoundsChanged();
			super.setBounds(bounds);
			invalidateSelf();
		}
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		Rect x = getBounds();
		if (!(left == x.left && top == x.top && right == x.right && bottom == x.bottom)) {
			onBoundsChanged();
			super.setBounds(left, top, right, bottom);
			invalidateSelf();
		}
	}

}
