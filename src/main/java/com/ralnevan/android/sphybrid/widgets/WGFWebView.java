/*
 * A WebView set up for hybrid pages. JavaScript, plugins, app cache, DOM storage and databases are
 * switched on, and scroll bars overlay the content with only the vertical one enabled. invokeJS
 * runs script in the loaded page through a javascript: URL.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.utils.Log;

public class WGFWebView extends WebView {
	private static String TAG = WGFWebView.class.getSimpleName();

	public WGFWebView(Context context) {
		super(context);

		setVerticalScrollbarOverlay(true);
		setHorizontalScrollbarOverlay(true);
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(false);

		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginsEnabled(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setNeedInitialFocus(false);
		getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data folder, built from the package name.
		getSettings().setDatabasePath(
				"/data/data/" + context.getPackageName() + "/databases/");


	}

	public void invokeJS(String script) {
		Log.v(TAG, "invoking script " + script);
		// The script is passed as a URL, so it runs in the current page's context.
		loadUrl("javascript:" + script);
	}

}
