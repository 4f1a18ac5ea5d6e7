/*
 * Creates a WebView with scroll bars hidden, JavaScript on and a default WebChromeClient, sized to
 * fill its parent through one shared match-parent layout parameter object.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class FullScreenWebView extends WebView {
    
    /**
     * One instance is shared by every FullScreenWebView, with both dimensions set to MATCH_PARENT.
     */
    static final FrameLayout.LayoutParams layoutParams
        = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    
    public FullScreenWebView(Context context) {
        super(context);
        
        /*
         * Remove scrollBar
         */
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        
        this.setWebChromeClient(new WebChromeClient());
        this.setLayoutParams(layoutParams);
    }
}
