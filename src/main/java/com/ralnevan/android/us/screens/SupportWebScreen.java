/*
 * Shows a support page in a WebView below a title strip, with a loading spinner centred over it.
 * The constructor builds the page URL from the session user's gamertag and email, the game name
 * and app version, the device id and model, and the SDK version. loadView creates the web view,
 * starts loading that URL, adds the spinner and lays both out. SupportWebViewClient shows the
 * spinner when a page starts loading and hides it when the page finishes.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.usbilling.SessionHandler;
import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.us.widgets.LoadingSpinner;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.ralnevan.android.util.Logger;
import com.selvolix.gamejs.ui.UiUtils;

import java.net.URLEncoder;

public final class SupportWebScreen extends ScreenBase {
    private WebView webView;
    private LoadingSpinner loadingIndicator;
    private String url;
    
    public SupportWebScreen(Activity activity) {
        super(activity);
        // The URL is built at construction, so SessionHandler must already have user info at that
        // point.
        this.url = buildSupportUrl();
        Logger.info("SupportWebScreen", "url = " + url);
    }
    
	/**
	 * The callbacks fire for every page load in the web view, including links followed inside it,
	 * so the spinner tracks each navigation.
	 */
	public final class SupportWebViewClient extends WebViewClient {
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        	showLoading();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
        	hideLoading();
        }
    }
	
    public final void showLoading() {
        this.loadingIndicator.setVisibility(View.VISIBLE);
    }

    public final void hideLoading() {
    	this.loadingIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void loadView() {
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        setView(new GradientView(getContext()));
        this.webView = new WebView(getContext());
        this.webView.setWebViewClient(new SupportWebViewClient());
        this.webView.setVerticalScrollbarOverlay(true);
        this.webView.setHorizontalScrollbarOverlay(true);
        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        getView().addView(this.webView);
        this.webView.loadUrl(this.url);
        this.loadingIndicator = new LoadingSpinner(getContext(), true);
        getView().addView(this.loadingIndicator);
        layoutViews();
    }

    @Override
    public final void layoutViews() {
      // The long side is taken as the width, which assumes landscape layout.
      int clientWidth = UiUtils.getLongSide();
      int clientHeight = UiUtils.getShortSide();
      ScreenRect mainRect = new ScreenRect(0, 0, clientWidth, clientHeight);
      ScreenRect relRect = mainRect.takeTitleStrip();
      // Web view starts below the height given by takeTitleStrip and fills the rest.
      ScreenRect mainRelRect = new ScreenRect(0, relRect.height, clientWidth, clientHeight-relRect.height);
      
      this.webView.setLayoutParams(mainRelRect.toLayoutParams());
      // The spinner is 40/800 of the width; 1280 px gives 64.
      double loadingIndicatorWidth = 40.0 * (clientWidth/800.0);
      double loadingIndicatorHeight = loadingIndicatorWidth;
      double loadingInsetX = (mainRelRect.width - loadingIndicatorWidth) / 2.0;
      // For 1280x720 with an 80 px title strip, the web area is 640 high. The spinner then sits at
      // x (1280-64)/2 = 608 and y 80 + (640-64)/2 = 368.
      double loadingInsetY = relRect.height + (mainRelRect.height - loadingIndicatorHeight) / 2.0;
      ScreenRect mainRelRectInsets = new ScreenRect(loadingInsetX, loadingInsetY, loadingIndicatorWidth, loadingIndicatorHeight);
      this.loadingIndicator.setLayoutParams(mainRelRectInsets.toLayoutParams());
    }

    private String buildSupportUrl() {
        String gamertag = SessionHandler.getInstance().getUserInfo().gamertag;
        String email = SessionHandler.getInstance().getUserInfo().email;
        String gameName = RalnevanPlatform.getInstance().getGameName();
        String packageName = this.activity.getPackageName();
        // Stays empty if the package lookup fails, and the empty value is still sent as
        // game_version.
        String gameVersion = "";
        try {
          gameVersion = activity.getPackageManager().getPackageInfo(packageName,
              PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
          e1.printStackTrace();
        }
        String sdkVersion = RalnevanPlatform.getVersion();
        String deviceId = RalnevanPlatform.getInstance().getDeviceId();
        String deviceType = Build.MODEL;
        String deviceOs = "Android";
        String baseUrl = "https://support.example/home_mob";
        // Each value goes through the single-argument URLEncoder.encode, which uses the platform
        // default charset.
        return baseUrl + "?"
          + "gamertag=" + URLEncoder.encode(gamertag) + "&"
          + "email=" + URLEncoder.encode(email) + "&"
          + "game=" + URLEncoder.encode(gameName) + "&"
          + "game_version=" + URLEncoder.encode(gameVersion) + "&"
          + "device_id=" + URLEncoder.encode(deviceId) + "&"
          + "device_type=" + URLEncoder.encode(deviceType) + "&"
          + "device_os=" + URLEncoder.encode(deviceOs) + "&"
          + "sdk_version=" + URLEncoder.encode(sdkVersion);
    }
}
