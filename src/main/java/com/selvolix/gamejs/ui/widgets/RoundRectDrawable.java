/*
 * Draws a rectangle or rounded rectangle whose look follows the drawable state. Styles sit in a
 * MaskTreeMap keyed by state masks. onStateChanged picks the matching style and drops the cached
 * path, and draw lazily rebuilds the inset path and bounds before filling and stroking. Nothing is
 * drawn while no style matches. Bounds changes only clear the cache, and the next draw recomputes
 * it from getBounds.
 */
package com.selvolix.gamejs.ui.widgets;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.Log;

public final class RoundRectDrawable extends BaseDrawable {
	
	public RoundRectDrawable(Callback c) {
		super(c);
	}
	
	/**
	 * Keyed by masks from UiUtils.getStateFlags; putting null removes an entry.
	 */
	MaskTreeMap<BaseDrawable.DrawableStyle> styleCache = new MaskTreeMap<BaseDrawable.DrawableStyle>();
	BaseDrawable.DrawableStyle currentStyle = null;
	Path cachedPath = null;
	Rect cachedBounds = null;
	
	private void invalidateCache() { cachedPath = null; cachedBounds = null; }
	
	@Override
	public final void onStateChanged() {
		BaseDrawable.DrawableStyle n = styleCache.getMatching(state);
		// The same style object means no work. A different style updates opacity through isPlain,
		// then forces a path rebuild and a redraw.
		if (currentStyle == n) return;
		currentStyle = n;
		opaque = n == null ? false : n.isPlain();
		invalidateCache();
		invalidateSelf();
	}
	
	@Override
	public final void onBoundsChanged() { invalidateCache(); }
	
	@Override
	public final void draw(Canvas c) {
		BaseDrawable.DrawableStyle st = currentStyle;
		if (st == null) {
			return;
		}
		Path p = cachedPath;
		Rect bounds = cachedBounds;
		if (p == null || bounds == null) {
			Rect bounds0 = getBounds();
			boolean boundsset = false;
			// Empty bounds leave both caches null, so the next draw tries again.
			if (bounds0 == null || bounds0.isEmpty()) {
				Log.w("NGUIDrawable", "Bounds were not set! Aborting draw command!");
			} else if (st == null) {
				bounds = cachedBounds = bounds0; boundsset = true;
			} else {
				bounds = cachedBounds = new Rect(); {
					final BaseDrawable.DrawableStyle s = st;
					final Rect a = bounds0;
					final Rect b = bounds; 
					// inset by the inner stroke width and the spread
					final float inset = (float) Math.ceil(
							s.innerStrokeWidth+s.spread
						);
					final RectF newBounds = new RectF(
								a.left+s.padding[3]+inset,
								a.top+s.padding[0]+inset,
								a.right-s.padding[1]-inset,
								a.bottom-s.padding[2]-inset
						);
						Path np = new Path();
						// Left and top truncate while right and bottom round. This integer rect is
						// also what the gradient is sized to.
						if (b != null) b.set(
								(int) newBounds.left,
								(int) newBounds.top,
								Math.round(newBounds.right),
								Math.round(newBounds.bottom)
							);
						// Only the x radii are tested; when they are all zero the path uses a
						// plain rectangle.
						if (s.radii[0] == 0f && s.radii[2] == 0f
								&& s.radii[4] == 0f && s.radii[6] == 0f
						) {
							np.addRect(newBounds, Path.Direction.CW);
						} else {
							np.addRoundRect(newBounds, s.radii, Path.Direction.CW);
						}
						
						cachedPath = p = np;
						boundsset = true;
				}
			}
			if (!boundsset) return;
		}

		final BaseDrawable.DrawableStyle s = st; final Rect r = bounds; final Path p0 = p;
		// fill type 2: linear gradient
		if (s.fillType == 2 && !s.cachedBounds.equals(r)) {
			s.cachedBounds.set(r);
			final float[] mPath = s.positions; final int[] mColor = s.colors;
			Shader shader = null;
			switch ((int) s.angle) {
			case 0:
			case 360:
				shader = new LinearGradient(r.right,0f,r.left,0f,mColor,mPath,Shader.TileMode.CLAMP);
				break;
			case 180:
				shader = new LinearGradient(r.left,0f,r.right,0f,mColor,mPath,Shader.TileMode.CLAMP);
				break;
			case 270:
				shader = new LinearGradient(0f,r.bottom,0f,r.top,mColor,mPath,Shader.TileMode.CLAMP);
				break;
			default:
				shader = new LinearGradient(0f,r.top,0f,r.bottom,mColor,mPath,Shader.TileMode.CLAMP);
				break;
			}
			s.fillPaint.setShader(shader);
		}
		// Any fillType above 0 fills with fillPaint; only type 2 gets a shader here.
		if (s.fillType > 0) c.drawPath(p0, s.fillPaint);
		final boolean hasOuterStroke = s.strokeWidth > 0 || s.strokeColor != 0;
		if (hasOuterStroke) {
			// The draw is clipped to the path interior, and the path's fill type is toggled for
			// the draw and toggled back, so the cached path is left as it was.
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipPath(p0,Region.Op.INTERSECT);

			p0.toggleInverseFillType();
			c.drawPath(p0, s.strokePaint);
			p0.toggleInverseFillType();
			c.restore();
		}
		
		final boolean hasInnerStroke = s.innerStrokeWidth > 0 || s.innerStrokeColor != 0;
		if (hasInnerStroke) {
			c.save(Canvas.CLIP_SAVE_FLAG);
			// The clip removes the path interior, so only the part of the inner stroke drawn
			// outside the path shows, inside the margin reserved by the inset.
			c.clipPath(p0,Region.Op.DIFFERENCE);
			c.drawPath(p0, s.innerStrokePaint);
			c.restore();
		}
	}
}
