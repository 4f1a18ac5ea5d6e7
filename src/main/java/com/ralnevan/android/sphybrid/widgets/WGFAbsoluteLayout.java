/*
 * A ViewGroup that places children at absolute positions and keeps a set of the children that
 * receive layout and measure passes. It registers itself as its own hierarchy listener, so adding
 * or removing a child updates that set. A nested instance also registers itself in its parent
 * layout's set, so passes reach every level. In onLayout each tracked child is placed from its
 * WGFAbsoluteLayout.LayoutParams, kept at its current bounds if it is a nested layout, or
 * stretched over this view otherwise. Nested layouts get their bounds from setOrigin and setSize.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashSet;

/**
 * AbsoluteLayout that provides an easy way to propagate layout/measure
 * requests to children. Standard behavior is to use
 * LayoutParams(left,top,width,height)
 */
public class WGFAbsoluteLayout extends ViewGroup implements
		ViewGroup.OnHierarchyChangeListener {
	private static String TAG = WGFAbsoluteLayout.class.getSimpleName();

	/**
	 * left and top are offsets in the parent's coordinates; width and height are held by the base
	 * class, and onLayout uses them as the child's size.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int left = 0;
		public int top = 0;

		public LayoutParams(int l, int t, int w, int h) {
			super(w, h);
			left = l;
			top = t;
		}
	}

	public WGFAbsoluteLayout(Context context) {
		super(context);
		// Listening to its own hierarchy is what fills mLayoutChildren, so setting another
		// hierarchy listener on this view would stop children from being tracked.
		setOnHierarchyChangeListener(this);
	}

	public WGFAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnHierarchyChangeListener(this);
	}

	public void setOriginAndSize(int l, int t, int w, int h) {
		Log.v(TAG, "setFrame " + l + ":" + t + ":" + w + ":" + h);
		setOrigin(l, t);
		setSize(w, h);
	}

	public void setSize(int w, int h) {
		// Sets the measured size directly, without a measure pass from the parent.
		setMeasuredDimension(w, h);
		// Lays out from the stored origin, so setOrigin must run first when both change;
		// setOriginAndSize keeps that order.
		layout(mX, mY, mX + w, mY + h);
		Log.v(TAG, "setSize layout " + mX + ":" + mY + ":" + (mX + w) + ":"
				+ (mY + h));
	}

	/**
	 * Origin last given to setOrigin. It starts at 0,0 and is not updated when a parent calls
	 * layout on this view.
	 */
	protected int mX;
	protected int mY;

	public void setOrigin(int x, int y) {
		// Shifts the current bounds by the difference from the stored origin. Moving from x 10 to
		// x 30 offsets left and right by 20 without a new layout pass.
		if (mX != x)
			offsetLeftAndRight(x - mX);
		if (mY != y)
			offsetTopAndBottom(y - mY);
		mX = x;
		mY = y;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!mLayoutChildren.isEmpty()) {
			for (View v : mLayoutChildren) {
				if (v instanceof WGFAbsoluteLayout) { //forward layout to nested layout so he can reposition/layout his own children
					v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				} else if ( v.getLayoutParams() instanceof WGFAbsoluteLayout.LayoutParams) {
					WGFAbsoluteLayout.LayoutParams lp = (WGFAbsoluteLayout.LayoutParams) v
							.getLayoutParams();
					v.layout(lp.left, lp.top, lp.left + lp.width, lp.top
							+ lp.height);
				} else {
					// Children without absolute params fill this view, from 0,0 to width r - l and
					// height b - t. For bounds 0,0,480,800 that is 480 by 800.
					v.layout(0, 0, r - l, b - t);
				}
			}
		}
	}

	/**
	 * A HashSet, so placement order is not defined, and adding the same view twice keeps one
	 * entry.
	 */
	private final HashSet<View> mLayoutChildren = new HashSet<View>();

	public void addLayoutChild(View view) {
		// Only a first-time add propagates upward, so a parent registers this layout once, however
		// many children it has.
		if (mLayoutChildren.add(view)) {
			if (getParent() instanceof WGFAbsoluteLayout) {
				((WGFAbsoluteLayout) getParent()).addLayoutChild(this);
			}
		}
	}

	public void removeLayoutChild(View view) {
		mLayoutChildren.remove(view);
		// This layout leaves its parent's set only when its last tracked child is gone.
		if (mLayoutChildren.isEmpty()) {
			if (getParent() instanceof WGFAbsoluteLayout) {
				((WGFAbsoluteLayout) getParent()).removeLayoutChild(this);
			}
		}
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		addLayoutChild(child);
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		removeLayoutChild(child);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Accepting every params type lets children keep any ViewGroup.LayoutParams; onLayout then
		// picks the placement by the params' runtime type.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mLayoutChildren.isEmpty()) {
			for (View v : mLayoutChildren) {
				measureChild(v, widthMeasureSpec, heightMeasureSpec);
			}
		}
		// Children are measured first; the base View.onMeasure then sets this view's size from its
		// suggested minimum and the given specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
