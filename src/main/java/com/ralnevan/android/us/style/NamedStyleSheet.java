/*
 * Loads a stylesheet asset chosen by name and exposes its entries as WidgetStyle objects or plain
 * numbers.
 */
package com.ralnevan.android.us.style;

import android.app.Activity;

public final class NamedStyleSheet extends StyleSheet {
    public NamedStyleSheet(Activity activity, String assetName) {
        load(activity, assetName);
    }
    public final WidgetStyle getStyle(String styleName) {
        return new WidgetStyle(styleName, json.optJSONObject(styleName));
    }
    /**
     * A missing or non-numeric key yields NaN.
     */
    public final float getNumber(String key) {
        return (float)json.optDouble(key);
    }
}
