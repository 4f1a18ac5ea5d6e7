/*
 * Screen and styling helpers shared by the widgets. init must run first: it stores the display
 * metrics and the long and short screen sides, which getStatusBarHeight and scaleToScreen read.
 * The other helpers parse hex color strings and reduce drawable state attributes to a bit mask
 * that styles are keyed by.
 */
package com.selvolix.gamejs.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;

import com.ralnevan.android.util.Logger;

public final class UiUtils {
	
	private static DisplayMetrics metrics;
	private static int shortSide; // width portrait, height landscape
	private static int longSide; // height portrait , width landscape
	
	
	// view utils
	private static Activity activity = null;
	
	static public void init(Activity act) {
		metrics = new DisplayMetrics();
		activity = act;
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Display display = act.getWindowManager().getDefaultDisplay();
		// Sorting the two sides makes the stored values independent of the orientation at init
		// time. For example, an 800x480 landscape display stores long side 800 and short side 480.
		if (display.getHeight() < display.getWidth()) {
		  longSide = display.getWidth();
		  shortSide = display.getHeight();
		} else {
		  shortSide = display.getWidth();
		  longSide = display.getHeight();
		}
		// The logged ratio compares the screen with a 480x800 reference size.
		Logger.info("com.selvolix.gamejs.ui.Utils", "screen ratio : "+shortSide/480f+":"+longSide/800f);
	}
	
	final static public  int getStatusBarHeight(Activity a) {
		Rect rect = new Rect();
		Window window = a.getWindow();
		int statusBarHeight = 0;
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The visible frame excludes the status bar, so subtracting its height from the full side
		// along the current vertical axis gives the bar height. For example, in portrait a long
		// side of 800 and a visible height of 762 give 38.
		if (a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Logger.debug("com.selvolix.gamejs.ui.Utils", "calc status bar Landscape"+shortSide+":"+longSide+":"+rect.height());
			statusBarHeight = (shortSide - rect.height());
		} else {
			Logger.debug("com.selvolix.gamejs.ui.Utils", "calc status bar portrait"+shortSide+":"+longSide+":"+rect.height());
			statusBarHeight = (longSide - rect.height());
		}
		return statusBarHeight;
	}
	final static public int getShortSide() {
		return shortSide;
	}
	final static public int getLongSide() {
		return longSide;
	}

	/**
	 * Takes hex digits without '#'. Two digits become "FF" plus those digits, and that four-digit
	 * form is then widened by repeating its last two digits: "80" gives FF808080 and "AB12" gives
	 * AB121212. Color.parseColor throws for lengths it cannot read.
	 */
	final static public int parseColor(String hex) {
		if (hex.length() == 2) {
			// alpha only
			hex = "FF"+hex;
		}
		if (hex.length() == 4) {
			// expand rgb short notation
			String a = hex.substring(2);
			hex = hex + a + a;
		}
		return Color.parseColor("#" + hex);
	}

	// State flag utils
	public static int getStateFlags(int[] bitmap) {
		// Any attribute not listed is ignored. An array without state_enabled, including an empty
		// one, sets the disabled bit.
		int os = 0;
		boolean enabled = false;
		for (int c : bitmap) {
			switch (c) {
				case android.R.attr.state_focused:
					os |= 1; // focused
					break;
				case android.R.attr.state_enabled:
					enabled = true;
					break;
				case android.R.attr.state_checked:
					os |= 8; // checked
					break;
				case android.R.attr.state_selected:
					os |= 2; // selected
					break;
				case android.R.attr.state_pressed:
					os |= 4; // pressed
					break;
			}
		}
		if (!enabled) {
			os |= 0x40000000; // disabled
		}
		return os;
	}
	
	public static float scaleToScreen(float i) {
		// Requires init, since metrics is otherwise null. For example, short side 720, density 2.0
		// and input 10 give 1.5 * 10 / 1.333 = 11.25.
		return (float) (shortSide / 480.0 * i / (metrics.density / 1.5));
	}
}
