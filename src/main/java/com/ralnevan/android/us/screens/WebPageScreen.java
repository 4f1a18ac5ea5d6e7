/*
 * Shows one URL in a WebView sized to the display, on a gradient root. The view is built on the
 * first push, and the page starts loading straight away.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.webkit.WebView;

import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.ralnevan.android.util.Logger;

public final class WebPageScreen extends ScreenBase {
	
	private WebView webView;
	private String url;
	
	public WebPageScreen(Activity activity, String url) {
		super(activity);
		this.url = url;
	}
	
	@Override
	public final void onWillPush() {
		// The view is built only when none exists, so pushing the screen again keeps the page
		// already loaded.
		if (this.view == null) {
			this.loadView();
		}
	}
	
	@Override
	public final void loadView() {
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
		
		setView(new GradientView(getContext()));
		// The size comes from the display metrics filled just above.
		int width = this.displayMetrics.widthPixels;
		int height = this.displayMetrics.heightPixels;
		ScreenRect mainRect = new ScreenRect(0, 0, width, height);
		Logger.debug(this.TAG, "mainRect = " + mainRect.toString());
		this.webView = new WebView(getContext());
		this.webView.setLayoutParams(mainRect.toLayoutParams());
		getView().addView(webView);
		webView.loadUrl(this.url);
	}
}
