/*
 * Static helpers. One turns an "a=b&c=d" string into a map of decoded keys and values. The other
 * shows a dialog that cannot be cancelled and has a single Close button.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CommonUtil {
    private CommonUtil() {}
    
    public static Map<String, String> parseUriParameter(String frag) {
        final Map<String, String> hash = new HashMap<String, String>();
        // Null or empty input yields an empty map. Pieces that do not split into exactly two
        // parts, such as "flag", "a=" or "a=b=c", are dropped, and a repeated key keeps its last
        // value.
        if (frag != null && frag.length() > 0) {
            String[] pairStrings = frag.split("&");
            for (String pairString : pairStrings) {
                String[] array = pairString.split("=");
                if (array.length == 2) {
                    // Decoding happens after splitting, so encoded '&' and '=' inside names or
                    // values survive intact.
                    hash.put(Uri.decode(array[0]), Uri.decode(array[1]));
                }
            }
        }
        return hash;
    }
    
    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                // The listener does nothing; pressing the button still closes the dialog.
                public void onClick(DialogInterface dialog, int id) {
                    
                }
            })
            .show();
    }
}
