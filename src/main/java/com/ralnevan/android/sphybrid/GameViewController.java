/*
 * Builds and runs the game screen: a full-screen absolute layout holding a WebView, a corner image
 * button, an optional header and footer, and a centered progress overlay, plus a touch-blocking
 * mask and a balance button added on demand. The constructor creates and stacks the children, then
 * posts layoutWidgets, which places each one by hand for a portrait screen using the display size
 * minus the status bar. Callers use show to make the layout the activity's content, the load
 * methods to drive the WebView, and the show/hide and add/remove pairs to toggle overlays.
 * Subclasses can replace the WebView client, header, footer and WebView height through the
 * protected factory and height methods. onDestroy releases the WebView and nulls the field, so no
 * load may follow it.
 */
package com.ralnevan.android.sphybrid;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.sphybrid.command.JavaScriptInterface;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.io.IOException;
import java.util.HashMap;

public class GameViewController
{
    // ----------------------------------------------------------------------
    // CONSTANTS AND ENUMS
    // ----------------------------------------------------------------------
    
    // Tag for logging
    private static String TAG = "DashboardViewController";
    
    // ----------------------------------------------------------------------
    // MEMBER VARIABLES
    // ----------------------------------------------------------------------

    // reference to activity
    protected WebGameFrameworkActivity activity;

    // main layout view and widgets
    private final WGFAbsoluteLayout frameView;
    private       WGFWebView        webView;
    private final WGFWebViewClient  webViewClient;
    private final WGFImageButton    logoButton;
    private       GameHeaderView       headerView;
    private       GameFooterView       footerView;

    // Balance and Community Button
	private BalanceButton balanceButton;
    
    // progress overlay
    private final WGFAbsoluteLayout progressView;
    private final ProgressBar       progressBar;
    
    // mask overlay
    private WGFAbsoluteLayout maskView;
    
    /**
     * constructor
     */
    public GameViewController(final WebGameFrameworkActivity activity) {
    	
        // keep reference to activity
        this.activity = activity;
    	    	
    	// create main frame layout
    	this.frameView = new WGFAbsoluteLayout(activity);
    	
        // create webview
        this.webView = new WGFWebView(activity);
        // A plain WebChromeClient is set first; the client from createWebViewClient is also kept
        // in a field, so getWebViewClient returns the same instance the WebView uses.
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webViewClient = createWebViewClient();
        // The cookie calls that follow use CookieSyncManager.getInstance, which the platform
        // allows only after CookieSyncManager.createInstance has run, as LoginSessionHandler's
        // constructor does; building this controller before that would throw.
        this.webView.setWebViewClient(this.webViewClient);
        // set cookie preferences
        CookieManager.getInstance().setAcceptCookie(true);
        // remove expired cookies
        CookieManager.getInstance().removeExpiredCookie();
        // start syncing cookies to persistent storage
        CookieSyncManager.getInstance().startSync();
        // add to main view
        this.frameView.addView(this.webView);
        
        // add community button
        this.logoButton = new WGFImageButton(activity);
        // Both the normal and pressed states load the same image, so pressing shows no change. If
        // a load fails, the stack trace is printed and construction carries on, and the button is
        // still added below.
        try {
            this.logoButton.loadImage("community_icon.png", WGFImageButton.State.Normal);
            this.logoButton.loadImage("community_icon.png", WGFImageButton.State.Pressed);
        } catch (WGFImageButton.UnsupportedStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The 50 by 50 rectangle at the top-left corner is converted to the current screen size
        // through utils.ScreenUtils before its layout params are taken; the key must match between
        // put and get or rects.get returns null.
        final HashMap<String, WGFViewRect> LAYOUT_RECTS = new HashMap<String, WGFViewRect>() {{
            put("logoButton",     new WGFViewRect(    0,    0,  50,  50));
        }};
        final HashMap<String, WGFViewRect> rects = com.ralnevan.android.sphybrid.utils.ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);
        this.logoButton.setLayoutParams(rects.get("logoButton").getLayoutParams());
        this.frameView.addView(this.logoButton);
        
        // create header view
        if (AppConfig.isHeaderVisible()) {
            // Header and footer exist only when AppConfig enables them. When disabled their fields
            // stay null, which layoutWidgets treats as zero height and setEnterButtonEnabled
            // ignores.
            this.headerView = createHeaderView();
            this.frameView.addView(this.headerView);
        }
        
        // create footer view
        if (AppConfig.isFooterVisible()) {
            this.footerView = createFooterView();
            this.frameView.addView(this.footerView);
            // The footer's enter button is added to the frame as a sibling of the footer rather
            // than inside it, and only when the footer provides one.
            if (this.footerView.getEnterButton() != null) {
            	this.frameView.addView(this.footerView.getEnterButton());
            }
        }
        
        // create progress bar view
        this.progressView = new WGFAbsoluteLayout(activity);
        // Added after the web view, corner button, header and footer, so the overlay draws above
        // them.
        this.frameView.addView(this.progressView);
        this.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLargeInverse);
        this.progressView.addView(this.progressBar);
        // Both gradient stops are the same grey, giving a flat rounded background; alpha 210 of
        // 255 keeps it slightly see-through.
        final GradientDrawable gradient = new GradientDrawable(
        		GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[] {0xffcccccc, 0xffcccccc}); 
        gradient.setCornerRadius(4.f);
        gradient.setAlpha(210);
        this.progressView.setBackgroundDrawable(gradient);
        
        // do manual layout
        this.frameView.post(new Runnable() {
            // layoutWidgets is posted to the frame's queue rather than called directly, so it runs
            // on the UI thread after the constructor has finished.
            @Override
            public void run() {
                layoutWidgets();
            }
        });
        
        // create mask view
        this.maskView = new WGFAbsoluteLayout(activity);
        // The mask is not added here; addMaskView places it over the other children. The 0x99
        // alpha darkens what lies beneath, and the listener below consumes every touch so nothing
        // under the mask receives it.
        this.maskView.setBackgroundColor(0x99000000);
        this.maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // blocks all event delivery below the mask view
                return true;
            }
        });
    }
    
    /**
     * Create WebViewClient(and override in the subclass if needed).
     */
    protected WGFWebViewClient createWebViewClient() {
        return new WGFWebViewClient(activity);
    }
    
    /**
     * Create HeaderView(and override in the subclass if needed).
     */
    protected GameHeaderView createHeaderView() {
        return new GameHeaderView(activity, this);
    }
    
    /**
     * Create FooterView(and override in the subclass if needed).
     */
    protected GameFooterView createFooterView() {
        return new GameFooterView(activity, this);
    }
    
    /**
     * Perform manual layout of elements
     */
    @SuppressWarnings("deprecation")
	public void layoutWidgets() {
        // Width and height are swapped when the display is landscape, so every position below is
        // computed for a portrait screen.
        final Display display = activity.getWindowManager().getDefaultDisplay();
        int W, H;
        // always lay out in portrait: the longer side is used as the height
        if (display.getHeight() < display.getWidth()) {
            H = display.getWidth();
            W = display.getHeight();
        } else {
            W = display.getWidth();
            H = display.getHeight();
        }
        
        final Rect mainFrameRect = new Rect();
        final Window window = this.activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(mainFrameRect);
        // The status bar height is taken as the part of the display height that the window's
        // visible frame does not cover.
        int statusBarHeight = H - mainFrameRect.height();

        Log.v(TAG, "statusBarHeight " + statusBarHeight);
        // heights are scaled relative to an 800 pixel high screen
        final float HS = H / 800f;
        // Example: a 720 by 1280 display whose visible frame is 1230 high gives statusBarHeight 50
        // and HS 1.6, so a header height of 50 becomes 80 and, with no footer, the web view spans
        // from 80 to 1230 with height 1150.
        int headerHeight = this.headerView == null ? 0 : (int)(this.headerView.getHeaderHeight()*HS);
        int footerHeight = this.footerView == null ? 0 : (int)(this.footerView.getFooterHeight()*HS);
        // Routed through the overridable getWebViewHeight so a subclass can change only the web
        // view's height; its top always stays at headerHeight.
        final int webViewHeight = getWebViewHeight(H, statusBarHeight, headerHeight, footerHeight);
        Log.v(TAG, "webViewHeight " + webViewHeight);

        // The frame covers the whole area below the status bar, and the child coordinates below
        // are relative to it.
        this.frameView.setOriginAndSize(0, 0, W, H-statusBarHeight);

        this.webView.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(0, headerHeight, W, webViewHeight));

        if (this.headerView != null) {
            this.headerView.setOriginAndSize(0, 0, W, headerHeight);
            this.headerView.layoutSubviews();
        }
        // set progress view position to center of screen
        final int progressViewSize = 60;
        // Example: with W 720, H 1280 and a 50 pixel status bar, the 60 pixel box sits at left 330
        // and top 585, and the progress bar inside it is 52 by 52 at offset 4, 4.
        final int progressViewLeft = (W-progressViewSize) / 2;
        final int progressViewTop = (H-statusBarHeight-progressViewSize) / 2;
        this.progressView.setOriginAndSize(progressViewLeft, progressViewTop, progressViewSize, progressViewSize);
        final int inset = 4;
        this.progressBar.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(inset, inset, progressViewSize-2*inset, progressViewSize-2*inset));

        if (this.footerView != null) {
            // The footer's top is the frame height minus the footer height, which pins it to the
            // frame's bottom edge.
            this.footerView.setOriginAndSize(0, H-footerHeight-statusBarHeight, W, footerHeight);
            this.footerView.layoutSubviews();
        }
    }
    
    /**
     * Gets the WebView
     */
    public WGFWebView getWebView() {
        return this.webView;
    }
    
    /**
     * Gets the Height of WebView(override in the subclass if needed).
     */
    protected int getWebViewHeight(final int H, final int statusBarHeight, final int headerHeight,
    		final int footerHeight) {
    	return H - statusBarHeight - headerHeight - footerHeight;
    }
    
    /**
     * Brings the view on-screen
     */
    public void show() {
    	// set view as content of activity
    	if (this.frameView.getParent() == null) {
    		// setContentView runs only while the frame has no parent, so repeated calls just make
    		// it visible again instead of re-attaching it.
    		this.activity.setContentView(this.frameView);
    	}
    	// make layout visible
    	this.frameView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Displays the overlay
     */
    public void showProgressView() {
    	// The bar and its container are toggled together; views start visible, so the overlay
    	// shows from construction until hideProgressView is called.
    	progressBar.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides the overlay
     */
    public void hideProgressView() {
        progressBar.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
    }
    
    public GameViewController loadGameTop() {
        this.loadURL(AppConfig.getGameTopURL());
        return this;
    }
    
    public GameViewController loadGameTopWithSessionID(final String sessionID) {
    	// Example: a top URL of base becomes base?bgm=1, and because it now holds a '?',
    	// loadURLWithSessionID appends &session_id= followed by the ID.
    	this.loadURLWithSessionID(AppConfig.getGameTopURL() + "?bgm=" + 1, sessionID);
        return this;
    }
    
    public void setEnterButtonEnabled(final boolean enabled) {
    	// No-op when AppConfig disabled the footer.
    	if(this.footerView != null) {
    		this.footerView.setEnterButtonEnabled(enabled);
    	}
    }
    
    public void loadURL(final String url) {
        // Unlike loadURLWithSessionID, this also moves focus to the web view.
        webView.loadUrl(url);
        webView.requestFocus();
    }

    public void loadURLWithSessionID(final String url, final String sessionID) {
    	
    	String myUrl = url;
    	
    	// append session ID to URL
		myUrl += url.indexOf('?') != -1 ? '&' : '?';
		myUrl += "session_id=";
		myUrl += sessionID;
		
        Log.e(TAG, "*** sessionId appended");
		
		// load URL
        webView.loadUrl(myUrl);
    }
    
    public JavaScriptInterface newJavaScriptInterface() {
        return new JavaScriptInterface(activity);
    }
    
    /**
     * Gets the WebViewClient
     */
    public WGFWebViewClient getWebViewClient() {
        return webViewClient;
    }
    
    /**
     * Gets the FrameView
     */
    public WGFAbsoluteLayout getFrameView() {
		return frameView;
	}
    
    /**
     * Show the Balance and Community Button
     */
	public void showBalanceButton(WGFViewRect viewRect) {
		// The first call creates the button from Service at the rect's width and height and adds
		// it above the current children; later calls only re-show it and apply the new rect's
		// layout params.
		if(this.balanceButton == null) {
			this.balanceButton = Service.getBalanceButton(viewRect.width, viewRect.height);
			this.balanceButton.setLayoutParams(viewRect.getLayoutParams());
			this.frameView.addView(this.balanceButton);
		}
		else {
			this.balanceButton.setVisibility(View.VISIBLE);
			this.balanceButton.setLayoutParams(viewRect.getLayoutParams());
		}
	}

	/**
	 * Hide the Balance and Community Button
	 */
	public void hideBalanceButton() {
		if(this.balanceButton != null) {
			// INVISIBLE keeps the button in the layout, so the next showBalanceButton reuses it
			// instead of creating another.
			this.balanceButton.setVisibility(View.INVISIBLE);
		}
	}
	
	public void updateBalanceButton() {
		// Does nothing until showBalanceButton has created the button.
		if(this.balanceButton != null) {
			this.balanceButton.update();
		}
	}
    
    /**
     * Add mask view to block webview
     */
    public void addMaskView() {
    	// indexOfChild stops the mask from being added twice; because it is added last, it covers
    	// the children present at that moment.
    	if(frameView.indexOfChild(maskView) == -1) {
    		frameView.addView(maskView);
    	}
    }
    
    /**
     * Remove mask view to unblock webview
     */
    public void removeMaskView() {
    	// The mask object stays in its field after removal, so the next addMaskView re-adds the
    	// same view.
    	if(frameView.indexOfChild(maskView) != -1) {
    		frameView.removeView(maskView);
    	}
    }
    
    /**
     * Stops and releases the webview
     */
    public void onDestroy() {
        // Loading is stopped and both clients are detached before destroy. The field is then
        // nulled, so getWebView returns null and the load methods can no longer be used; any
        // exception is logged and swallowed.
        try {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        catch (Exception e) {
            Log.e("GameViewController", "failed in setting progress: " + e.getMessage());
        }
    }
};
