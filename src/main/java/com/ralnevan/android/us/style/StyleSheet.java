/*
 * Base for stylesheets: load reads a JSON asset by name into the json field, which subclasses then
 * query.
 */
package com.ralnevan.android.us.style;

import android.app.Activity;
import android.content.res.AssetManager;

import com.ralnevan.android.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class StyleSheet {
    protected JSONObject json;

    protected static String tag = "BaseStyleSheet";

    /**
     * Must be called before any lookup on json. On an I/O or parse error only the stack trace is
     * printed, and json keeps its prior value, which is null for a new sheet.
     */
    public final void load(Activity activity, String styleName) {
        AssetManager assetManager = activity.getResources().getAssets();
        String jsonString;
        try {
            // Assets live under ralnevan/us/stylesheets/<styleName>.json.
            jsonString = readStream(assetManager.open("ralnevan/us/stylesheets/" + styleName + ".json"));
            Logger.debug(tag, "stylesheet loaded=" + styleName);
            // The newlines that readStream adds between lines are plain whitespace to the JSON
            // parser.
            json = new JSONObject(jsonString);
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
   
    /**
     * Reads the whole stream as UTF-8 and ends every line with "\n", then closes it.
     */
    private static String readStream(InputStream is) throws IOException {
        // Decoding as UTF-8 explicitly makes non-ASCII text independent of the device's default
        // charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }
}
