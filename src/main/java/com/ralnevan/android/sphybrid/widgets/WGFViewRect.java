/*
 * A mutable integer rectangle that is cut into screen areas and turned into
 * WGFAbsoluteLayout.LayoutParams. inset, the two slice methods and convertWVGAtoScreenSize change
 * this object in place and return a rectangle, so calls can be chained. Each slice splits a new
 * rectangle off one edge and shrinks this one. Coordinates are taken as 480 by 800 design units
 * until convertWVGAtoScreenSize scales them by the screen size from ScreenUtils, which needs
 * ScreenUtils.init first.
 */
package com.ralnevan.android.sphybrid.widgets;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;

public class WGFViewRect implements java.lang.Cloneable {
	public int left;
	public int top;
	public int width;
	public int height;

	public WGFViewRect() {
		this.left = 0;
		this.top = 0;
		this.width = 0;
		this.height = 0;
	}

	public WGFViewRect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Casting drops fractions toward zero, so 10.9 becomes 10 and -10.9 becomes -10.
	 */
	public WGFViewRect(float left, float top, float width, float height) {
		this.left = (int) left;
		this.top = (int) top;
		this.width = (int) width;
		this.height = (int) height;
	}

	@Override
	public WGFViewRect clone() {
		WGFViewRect r = null;
		try {
			// The class implements Cloneable, so super.clone does not throw here and copies all
			// four fields.
			r = (WGFViewRect) super.clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		r.setFrame(left, top, width, height);
		return r;
	}

	public void setFrame(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public Float[] getRectWithFloatArray() {
		return new Float[] { (float) this.left, (float) this.top,
				(float) this.width, (float) this.height };
	}

	/**
	 * Compound assignment narrows the float results back to int. With top 10 and an inset of 2.5,
	 * top becomes 12; width 100 with left and right of 2.5 each becomes 95.
	 */
	public WGFViewRect inset(float top, float right, float bottom, float left) {

		this.top += top;
		this.height -= (top + bottom);

		this.left += left;
		this.width -= (left + right);

		return this;
	}

	public WGFViewRect sliceVertical(int height) {
		WGFViewRect newRect = this.clone();
		// A negative height cuts from the bottom. For top 0 and height 100, -30 returns top 70 and
		// height 30 and leaves this at height 70; a positive 30 returns top 0 and height 30 and
		// leaves this at top 30 and height 70.
		if (height < 0) {
			newRect.height = -height;
			this.height += height;

			// This must follow the shrink above, because it uses this rectangle's new height.
			newRect.top += this.height;
		} else {
			newRect.height = height;
			this.top += height;
			this.height -= height;
		}
		return newRect;
	}

	public WGFAbsoluteLayout.LayoutParams getLayoutParams() {
		return new WGFAbsoluteLayout.LayoutParams(left, top, width, height);
	}

	public WGFViewRect sliceHorizontal(int width) {
		WGFViewRect newRect = this.clone();
		// Follows the same rules as sliceVertical, along the x axis.
		if (width < 0) {
			newRect.width = -width;
			this.width += width;

			newRect.left += this.width;
		} else {
			newRect.width = width;
			this.left += width;
			this.width -= width;
		}
		return newRect;
	}

	public WGFViewRect convertWVGAtoScreenSize() {

		int W = ScreenUtils.getScreenWidth();
		int H = ScreenUtils.getScreenHeight();

		// Scale factors from the 480 by 800 design size. On a 720 by 1280 screen WS is 1.5 and HS
		// is 1.6, so left 100 becomes 150 and top 100 becomes 160.
		float WS = W / 480.0f;
		float HS = H / 800.0f;

		this.left = (int) Math.floor(this.left * WS);
		this.top = (int) Math.floor(this.top * HS);

		this.width = (int) Math.floor(this.width * WS);
		this.height = (int) Math.floor(this.height * HS);

		return this;
	}

	@Override
	public String toString() {
		return "WGFViewRect (" + this.left + "," + this.top + "-" + this.width
				+ "," + this.height + ")";
	}
}
