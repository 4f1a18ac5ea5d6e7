/*
 * An integer rectangle used to carve layouts. splitBottom and splitRight cut a strip off one edge
 * of this rect in place and return the strip as a new rect, inset shrinks it in place, and
 * scaleToScreen maps coordinates from a 480x800 portrait reference to the real screen. The methods
 * that change this rect return this, so calls chain. applyLayouts scales every rect in a map and
 * hands each to its view.
 */
package com.ralnevan.android.us.widgets;

import android.view.View;

import com.selvolix.gamejs.ui.UiUtils;
import com.selvolix.gamejs.ui.widgets.UILayout;

import java.util.HashMap;
import java.util.Set;

public final class ScreenRect implements Cloneable {

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Delegates to copy, which already handles CloneNotSupportedException, so this never
        // throws it.
        return copy();
    }

	private static String TAG = "ViewRect";
	
	public ScreenRect() {
		left = 0;
		top = 0;
		width = 0;
		height = 0;
	}
	
	public ScreenRect(int l, int t, int w, int h) {
		left = l;
		top = t;
		width = w;
		height = h;
	}
	
	public ScreenRect(float l, float t, float w, float h) {
		left = (int)l;
		top = (int)t;
		width = (int)w;
		height = (int)h;
	}
	
	public ScreenRect(double l, double t, double w, double h) {
		left = (int)l;
		top = (int)t;
		width = (int)w;
		height = (int)h;
	}

	public final ScreenRect copy () {
		int l = left;
		int t = top;
		int w = width;
		int h = height;
		ScreenRect ret = null;
		
		try {
			ret = (ScreenRect) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		ret.left = l;
		ret.top = t;
		ret.width = w;
		ret.height = h;
		
		return ret;
	}

	/**
	 * A new rect at the origin with this one's size; this is left unchanged.
	 */
	public final ScreenRect getContentRect() {
		return new ScreenRect(0, 0, width, height);
	}

	public final Float[] toFloatArray() {
		return new Float[]{(float)left, (float)top, (float)width, (float)height};
	}
	
	/**
	 * Arguments go top, right, bottom, left; (0,0,100,50) inset by (5,10,5,10) becomes left 10,
	 * top 5, width 80, height 40.
	 */
	public final ScreenRect inset(int t, int r, int b, int l) {
		top += t;
		height -= (t + b);
		left += l;
		width -= (l + r);
		
		return this;
	}
	
	public final ScreenRect inset(double t, double r, double b, double l) {
		return inset((int)t, (int)r, (int)b, (int)l);
	}
	
	public final ScreenRect splitBottom(int offset) {
		ScreenRect result = copy();
		
		// A negative offset takes the strip from the bottom: height 100 with offset -20 leaves
		// this 80 tall and returns a strip of 20 at top+80. A positive offset takes it from the
		// top: offset 20 returns the old top 20 rows and moves this down 20 with height 80.
		if (offset < 0) {
			result.height = -offset;
			height += offset;
			result.top += height;
		} else {
			result.height = offset;
			top += offset;
			height -= offset;
		}
		
		return result;
	}
	
	public final ScreenRect splitBottom(double offs) {
		return splitBottom((int)offs);
	}

	// Splits off a strip of 13.75% of the height.
	public final ScreenRect takeTitleStrip() {
		// A positive offset, so the strip comes off the top; a height of 800 gives floor(110.0) =
		// 110 rows.
		double offset = Math.floor(0.1375 * height);
		return splitBottom((int) offset);
	}
	
	public final UILayout.PositionLayoutParams toLayoutParams() {
		return new UILayout.PositionLayoutParams(left, top, width, height);
	}
	
	public final ScreenRect splitRight(int offset) {
		ScreenRect result = copy();
		
		// Same as splitBottom along x: width 480 with offset -86 leaves this 394 wide and returns
		// a strip 86 wide at left+394.
		if (offset < 0) {
			result.width = -offset;
			width += offset;
			result.left += width;
		} else {
			result.width = offset;
			left += offset;
			width -= offset;
		}
		
		return result;
	}
	
	// Scales from a 480x800 reference screen to the actual screen.
	public final ScreenRect scaleToScreen() {
		// x values scale by the short side and y values by the long side; on a 720x1280 screen the
		// ratios are 1.5 and 1.6, so (10,20,100,50) becomes (15,32,150,80).
		int shortSide = UiUtils.getShortSide();
		int longSide = UiUtils.getLongSide();
		float widthRatio = shortSide / 480.0f;
		float heightRatio = longSide / 800.0f;
		left = (int) Math.floor(left * widthRatio);
		
		top = (int) Math.floor(top * heightRatio);
		
		width = (int) Math.floor(widthRatio * width);
		
		this.height = (int) Math.floor(this.height * heightRatio);
		
		return this;
	}
	
	@Override
	public final String toString() {
		return "ViewRect (" + left + "," + top + "-" + width + "," + height + ")";
	}

	public int top;
	public int left;
	public int width;
	public int height;
	
	public static void applyLayouts(HashMap<View, ScreenRect> layouts) {
		Set<View> keys = layouts.keySet();
		
		for (View view : keys) {
			// scaleToScreen changes the map's own rects, so passing the same map twice scales them
			// twice.
			ScreenRect nRect = layouts.get(view).scaleToScreen();
			
			// UILayout views take the frame through applyFrame; any other view gets positional
			// layout params.
			if (view instanceof UILayout) {
				UILayout uiView = (UILayout)view;
				uiView.applyFrame(nRect);
			} else {
				view.setLayoutParams(nRect.toLayoutParams());
			}
		}
	}
}
