/*
 * Holds app-wide stylesheets in static fields. init loads the common sheet and three named sheets,
 * and it must run before either getter: until then getCommonStyle returns null and getNamedStyle
 * throws.
 */
package com.ralnevan.android.us.style;

import android.app.Activity;

import java.util.HashMap;

public final class StyleRegistry {
    private static CommonStyleSheet commonStyle;
    private static HashMap<String,NamedStyleSheet> namedStyles;

    public static void init(Activity activity) {
        commonStyle = new CommonStyleSheet(activity);
        namedStyles = new HashMap<String,NamedStyleSheet>();
        String[] allStyles = new String[]{"FriendPickerStyle", "BankStyle", "ServiceHostStyle"};
        for (int i=0; i<allStyles.length; i++) {
            NamedStyleSheet ss = new NamedStyleSheet(activity, allStyles[i]);
            namedStyles.put(allStyles[i], ss);
        }
    }
    public static CommonStyleSheet getCommonStyle() {
        return commonStyle;
    }
    /**
     * An unknown name returns null, and the only keys are the three names listed in init.
     */
    public static NamedStyleSheet getNamedStyle(String name) {
        return namedStyles.get(name);
    }
}
