/*
 * ViewGroup that positions itself by offsetting and laying itself out rather than waiting for its
 * parent. It positions only the children it tracks in a set: self-laying-out children keep their
 * current frame, children with PositionLayoutParams get that absolute rectangle, and any other
 * child fills the layout. The hierarchy listener maintains the set and propagates it upward, so an
 * ancestor UILayout tracks a nested UILayout once that layout has tracked children. A partial
 * opacity is applied by drawing into an alpha layer.
 */
package com.selvolix.gamejs.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.util.Logger;
import com.ralnevan.android.us.widgets.ScreenRect;

import java.util.HashSet;

public class UILayout extends ViewGroup implements ViewGroup.OnHierarchyChangeListener, SelfLayouting {
	/**
	 * Holds the origin last applied through setOriginAndSize; later moves are computed as offsets
	 * from it.
	 */
	protected int translateX;
	protected int translateY;
	public UILayout(Context context) {
		super(context);
		setOnHierarchyChangeListener(this);
		// Only this constructor installs a RoundRectDrawable background.
		this.setBackgroundDrawable(new RoundRectDrawable(this));
	}
	public UILayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnHierarchyChangeListener(this);
	}
	
	public final void applyFrame(ScreenRect r) {
		setOriginAndSize(r.left, r.top, r.width, r.height);
	}
	
	public final ScreenRect getFrame() {
		return new ScreenRect(getLeft(), getTop(), getWidth(), getHeight());
	}
	
	public final void setOriginAndSize(int left, int top, int width, int height) {
		// Moving from x 10 to 30 offsets the view by 20; setSizeAndLayout then lays it out at the
		// stored origin.
		if (translateX != left) offsetLeftAndRight(left-translateX);
		if (translateY != top) offsetTopAndBottom(top-translateY);
		translateX = left; translateY = top;
		this.setSizeAndLayout(width, height);
	}

	private boolean touchEnabled = true;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While touchEnabled is false, children never see the event, and false is returned so the
		// event goes back to the parent unhandled.
		if (touchEnabled) super.dispatchTouchEvent(ev);
		return touchEnabled;
	}
	
	private int alpha = 255;
	public final void setOpacity(int opacity) {
		alpha = opacity;
		invalidate();
	}

	@Override
	public boolean isOpaque() {
		// A partly transparent view must not report itself opaque, or whatever is behind it could
		// be skipped when drawing.
		return alpha == 0xFF && super.isOpaque();
	}

	@Override
	public void draw(Canvas c) {
		// Alpha 0 skips drawing entirely, 255 draws directly, and any other value draws into an
		// offscreen layer the size of the clip, composited at that alpha.
		if (alpha != 0) {
			int saved = 0;
			if (alpha != 0xFF) {
				saved = c.saveLayerAlpha(new RectF(c.getClipBounds()), alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			}
			super.draw(c);
			if (saved > 0) c.restoreToCount(saved);
		}
	}
	
	private HashSet<View> children = new HashSet<View>();
	
	@Override
	public void onChildViewAdded(View parent, View child) {
		// Plain views are tracked, and so is a nested UILayout that already tracks children; other
		// self-laying-out views are not. The walk then climbs, adding each layout to its parent's
		// set, and stops at a set that already held the entry or at a parent that is not a
		// UILayout.
		if (!(child instanceof SelfLayouting) || 
				(child instanceof UILayout && !(((UILayout) child).children.isEmpty()))) {
			UILayout n = this;
			View c = child;
			while (n.children.add(c) && n.getParent() instanceof UILayout) {
				UILayout nn = (UILayout) n.getParent();
				c = n; n = nn;
			}
		}
	}
	
	@Override
	public void onChildViewRemoved(View parent, View child) {
		// Mirrors adding: after the entry is removed, a layout whose set became empty is removed
		// from its parent's set, and so on upward.
		if ((child instanceof SelfLayouting) && !(child instanceof UILayout)) return;
		UILayout n = this;
		View c = child;
		while (true) {
			n.children.remove(c);
			if (!n.children.isEmpty() || !(n.getParent() instanceof UILayout)) return;
			UILayout nn = (UILayout) n.getParent();
			c = n; n = nn;
		}
	}
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Every LayoutParams type is accepted, and onLayout handles each kind separately.
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children outside the tracking set, such as self-laying-out views that are not UILayouts,
		// are neither measured nor laid out here.
		if (!children.isEmpty()) for (View child: children) {
			String x = child.getClass().getName();
			if (child instanceof SelfLayouting) {
				child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			} else if (child.getLayoutParams() instanceof PositionLayoutParams) {
				UILayout.PositionLayoutParams p = (UILayout.PositionLayoutParams) child.getLayoutParams();
				// Width and height are used as pixel sizes, so they must be real sizes, not the
				// MATCH_PARENT or WRAP_CONTENT constants.
				child.layout(p.left,p.top,p.left+p.width,p.top+p.height);
			} else {
				Logger.debug("UILayout", "no LayoutParams found/"+x);
				// The child gets the layout's full size, in the layout's own coordinates.
				child.layout(0,0,r-l,b-t);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!children.isEmpty()) for (View child: children) {
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public final void setSizeAndLayout(int width, int height) {
		// Sets the size directly and lays out at the stored origin, without going through the
		// parent's measure pass.
		setMeasuredDimension(width, height);
		layout(translateX, translateY, translateX+width, translateY+height);
	}

	public static final class PositionLayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Left and top are relative to the parent UILayout; width and height go into the base
		 * LayoutParams fields.
		 */
		public int left = 0; public int top = 0;
		public PositionLayoutParams(int l, int t, int w, int h) {
			super(w,h);
			left = l; top = t;
		}
	}
	
	public static class Root extends UILayout {
		public Root(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean isOpaque() { return true; }
		
		// Before API level 8 addView does not report the new child through onChildViewAdded.
		@Override
		public void addView(View child, int index,
				LayoutParams params) {
			super.addView(child, index, params);
			if (Build.VERSION.SDK_INT < 8) onChildViewAdded(this, child);
		}

		private UILayout.Root.RootCallback callback;

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			Logger.debug("UILayout","onSizeChanged "+w+":"+h+":"+oldw+":"+oldh);
			super.onSizeChanged(w, h, oldw, oldh);
		}

		public interface RootCallback {
		}
	}
}
