/*
 * Loads one JSON file of UI strings from the app assets into a static map, chosen by the device
 * language, and looks strings up by key. load must run before localize, because the map is created
 * only in load.
 */
package com.ralnevan.android.usbilling;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class Localization {
	public static void load(Activity activity){
		String locale = activity.getResources().getConfiguration().locale.getLanguage();
		strings = new HashMap<String,String>();
		// Only these six language codes have files; any other language logs a warning and falls
		// back to en.
		if (locale.equals("en") || locale.equals("de") || locale.equals("es") || 
			locale.equals("fr") || locale.equals("it") || locale.equals("ko")){
			loadStrings(activity, locale);
		} else {
			Log.w("Localization", "unsupported locale");
			loadStrings(activity, "en");
		}
	}
	
	private static void loadStrings(Activity activity, String locale){		
		try {
			// The asset must be one flat JSON object of string values; on a read or parse error
			// the map stays empty, and localize then returns every key unchanged.
			String json = readStream(activity.getResources().getAssets().open("ralnevan/us/localizations/" + locale + ".json"));
			JSONObject file = new JSONObject(json);
			Iterator<String> it = file.keys();
			strings.clear();
			while(it.hasNext()){
				String key = it.next();
				strings.put(key, file.getString(key));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuffer buff = new StringBuffer();
		String str;
		// readLine drops line endings, so each line is joined back with a newline.
		while((str = reader.readLine()) != null){
			buff.append(str);
			buff.append("\n");
		}
		reader.close();
		return buff.toString();
	}

	private static HashMap<String, String> strings;

	public static String localize(String key){
		// A missing key is returned as its own text, so localize("x") gives "x".
		if (!strings.containsKey(key)){
			Log.w("Localization", "not localized:" + key);
			return key;
		} else {
			return strings.get(key);
		}
	}
}
