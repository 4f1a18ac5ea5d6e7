/*
 * Base for style wrappers: it holds an entry name and its JSON, and offers shared parsers for
 * numbers, fonts, outlines and gradient colours that subclasses use in applyTo.
 */
package com.ralnevan.android.us.style;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.ralnevan.android.util.Logger;
import com.selvolix.gamejs.ui.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StyleElement {
    protected String name;
    protected JSONObject json;

    protected static String tag = "StyleElement";

    public StyleElement(String name, JSONObject json) {
        this.name = name;
        this.json = json;
    }

    /**
     * Maps NaN, which optDouble returns for a missing key, to zero.
     */
    protected static float toFloat(double number) {
        if (Double.isNaN(number)) {
            return 0.0f;
        } else {
            return (float)number;
        }
    }
    /**
     * Only the exact name defaultBoldFontFace gives bold, and any other name, including an empty
     * one, gives the default face. A null name throws.
     */
    protected static Typeface getTypeface(String fontName) {
        if (fontName.equals("defaultBoldFontFace")) {
            return Typeface.DEFAULT_BOLD;
        } else {
            return Typeface.DEFAULT;
        }
    }
    
    /**
     * Expects "color width", so "<color> 2.5" sets a stroke two pixels wide, with the width
     * truncated. Text without a space leaves the drawable unchanged.
     */
    protected static void applyOuterLine(GradientDrawable drawable, String outerLine) {
        if (outerLine != null) {
            if (outerLine.indexOf(" ") != -1) {
                String[] ol = outerLine.split(" ");
                drawable.setStroke((int)Float.parseFloat(ol[1]), UiUtils.parseColor(ol[0]));
            }
        }
    }
    
    /**
     * Each entry is "color position". Any position other than 0 or 1 only logs a warning (0.5
     * becomes 500), and the colours keep their array order.
     */
    protected static int[] parseGradientColors(JSONArray jsonColors) throws JSONException {
        int[] colors = new int[jsonColors.length()];
        for (int i = 0; i < jsonColors.length(); i++) {
            String g = jsonColors.getString(i);
            String[] cc = g.split(" ");
            int point = (int)(1000 * Float.parseFloat(cc[1]));
            if (point != 0 && point != 1000) {
                Logger.warn(tag, "currently supported gradient position is only 0.0 and 1.0");
            }
            colors[i] = UiUtils.parseColor(cc[0]);
        }
        return colors;
    }
}
