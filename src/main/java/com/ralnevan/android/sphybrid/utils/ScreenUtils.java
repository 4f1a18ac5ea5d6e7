/*
 * Caches the metrics of an activity's default display in static state and picks a fixed status bar
 * height from the display's density bucket. init must run before any getter or
 * convertRectsToScreenSize, because sDisplayMetrics stays null until then and the getters read it
 * directly. WGFViewRect.convertWVGAtoScreenSize reads the screen width and height from here. The
 * state is shared process-wide and replaced on each init call.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;
import java.util.Iterator;

public class ScreenUtils {

    private static DisplayMetrics sDisplayMetrics;

    /* Status bar heights for
     * 120 dpi (low), 160 dpi (medium), 240 dpi (high)
     */
    
    private static int statusBarHeight;

    private final static int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private final static int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private final static int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

    public static void init(Activity activity) {
        sDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);

        // Only the low, medium and high buckets have their own height; any other density value
        // falls back to the medium height of 25 pixels.
        switch (sDisplayMetrics.densityDpi) {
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
     * The keys go into a new map, but convertWVGAtoScreenSize scales each rectangle in place and
     * returns that same object, so the input map's rectangles change too and both maps share them.
     */
    public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rects) {
        HashMap<String, WGFViewRect> newRects = new HashMap<String, WGFViewRect>();

        Iterator<String> it = rects.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();

            // A key mapped to null makes rc null, and the call below then throws
            // NullPointerException.
            WGFViewRect rc = rects.get(key);
            WGFViewRect convertedRect = rc.convertWVGAtoScreenSize();
            newRects.put(key, convertedRect);
        }

        return newRects;
    }
}
