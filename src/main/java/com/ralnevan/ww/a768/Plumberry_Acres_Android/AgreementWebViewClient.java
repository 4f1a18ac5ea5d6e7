/*
 * Shows a centered spinner over a WebView while each page loads. The overlay layout is built once
 * in the constructor, added to the WebView on onPageStarted and removed on onPageFinished. The
 * parent checks stop an unmatched start or finish from adding the overlay twice or removing it
 * when it is absent.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class AgreementWebViewClient extends android.webkit.WebViewClient{
	
	private final ProgressBar progressBar;
	private final LinearLayout progressView;
	
	public AgreementWebViewClient(final Context context){
		
		this.progressView = new LinearLayout(context);
		
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		
		this.progressView.setLayoutParams(containerParams);
		this.progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleLargeInverse);
		this.progressView.addView(this.progressBar);
		
		this.progressView.setGravity(Gravity.CENTER);
		
		// This size is in pixels, since LayoutParams sizes are pixel values. The bar is 60 by 60
		// inside a container that fills the WebView.
		int progressBarLength = 60;
		LinearLayout.LayoutParams centerViewParams = new LinearLayout.LayoutParams(progressBarLength,progressBarLength);
        this.progressBar.setLayoutParams(centerViewParams);
	}
	
	
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// A view that already has a parent cannot be added again, so a second start reuses the
		// attached overlay.
		if(this.progressView.getParent() == null){
			view.addView(this.progressView);
		}
		super.onPageStarted(view, url, favicon);
	}
	
	public void onPageFinished(WebView view, String url) {
		
		if(this.progressView.getParent() != null){
			view.removeView(this.progressView);
		}
		
		super.onPageFinished(view, url);
	}
    
}
