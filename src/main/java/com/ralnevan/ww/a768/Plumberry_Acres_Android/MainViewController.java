/*
 * Game view controller that installs this package's WebViewClient and shrinks the footer's share
 * of the screen when sizing the game WebView.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WGFWebViewClient;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

public class MainViewController extends GameViewController {

	public MainViewController(WebGameFrameworkActivity activity) {
		super(activity);
	}

	@Override
	protected WGFWebViewClient createWebViewClient() {
		return new WebViewClient(this.activity);
	}	
	
	@Override
	protected int getWebViewHeight(int H, int statusBarHeight, int headerHeight, int footerHeight) {
		// The compound assignment truncates to int. With H 800, status bar 25, header 50 and
		// footer 100, the footer counts as 70 and the height is 655.
		footerHeight *= 0.7;
		return H - statusBarHeight - headerHeight - footerHeight;
	}
}
