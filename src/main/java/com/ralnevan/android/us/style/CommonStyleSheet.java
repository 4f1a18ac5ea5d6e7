/*
 * Loads the shared stylesheet asset and hands out TextBoxStyle wrappers for its entries, with a
 * new object on each call.
 */
package com.ralnevan.android.us.style;

import android.app.Activity;

public final class CommonStyleSheet extends StyleSheet {
    private static String assetName = "CommonElements";
    
    public CommonStyleSheet(Activity activity) {
        load(activity, assetName);
    }
    public final TextBoxStyle getStandardButton() {
        return new TextBoxStyle("standardButton", json.optJSONObject("standardButton"));
    }
    public final TextBoxStyle getTextBox() {
        return new TextBoxStyle("textBox", json.optJSONObject("textBox"));
    }
    /**
     * Reuses the textBox entry, so only the name differs, and TextBoxStyle checks that name to
     * draw a red outline.
     */
    public final TextBoxStyle getTextBoxError() {
        return new TextBoxStyle("textBoxError", json.optJSONObject("textBox"));
    }
}
