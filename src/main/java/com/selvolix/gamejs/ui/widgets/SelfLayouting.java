package com.selvolix.gamejs.ui.widgets;

/**
 * Has no methods; UILayout checks it only with instanceof.
 */
public interface SelfLayouting {
	/*
	 * Marker for views that keep their own frame; UILayout lays them out
	 * at their current bounds instead of tracking them through LayoutParams.
	 */
}
