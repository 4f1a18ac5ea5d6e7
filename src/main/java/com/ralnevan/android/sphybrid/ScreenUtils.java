/*
 * Caches the default display's metrics and a status bar height picked from the density bucket, and
 * scales maps of named view rectangles to the screen. init must run before the width, height and
 * density getters, which read the cached metrics; until then getStatusBarHeight returns 0.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;
import java.util.Iterator;

public class ScreenUtils {
	
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

	private static DisplayMetrics sDisplayMetrics;
	private static int statusBarHeight;

	public static void init(final Activity activity) {
		sDisplayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);
		// Each density bucket has a fixed status bar height. Any density other than low, medium or
		// high, such as extra-high, falls back to the medium value of 25.
		switch(sDisplayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
		default:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		}
	}

	public static int getScreenWidth() {
		return sDisplayMetrics.widthPixels;
	}

	public static int getScreenHeight() {
		return sDisplayMetrics.heightPixels;
	}

	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	public static float getDensity() {
		return sDisplayMetrics.density;
	}

	public static int getDensityDpi() {
		return sDisplayMetrics.densityDpi;
	}
    
    /**
     * Returns a new map with the same keys, each rectangle replaced by its convertWVGAtoScreenSize
     * result; an empty input gives an empty map.
     */
    public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rects) {
        HashMap<String, WGFViewRect> newRects = new HashMap<String, WGFViewRect>();

        Iterator<String> it = rects.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            WGFViewRect rect = rects.get(key);
            WGFViewRect newRect = rect.convertWVGAtoScreenSize();
            newRects.put(key, newRect);
        }
        
        return newRects;
    }
}
