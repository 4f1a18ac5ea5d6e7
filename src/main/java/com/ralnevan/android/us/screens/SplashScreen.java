/*
 * Inflates a layout over the current activity's content and tells RalnevanPlatform one second
 * later that the splash is complete. hide only makes the view invisible and leaves it attached.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.util.Logger;

public final class SplashScreen {

	private static View splashView = null;
	private static Handler handler;
	public static void show(int layoutId) {
		Logger.info("SplashScreen", "showing splash screen" + layoutId);
		Activity activity = CurrentActivityHolder.getInstance().getActivity();
		// Each call replaces splashView, so hide affects only the most recently shown splash.
		splashView = activity.getLayoutInflater().inflate(layoutId, null);
		activity.addContentView(
				splashView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// notify the core once the splash has been shown for a second
		handler = new Handler();
	    handler.postDelayed(new Runnable(){
	    	public void run(){  	
	    		RalnevanPlatform.getInstance().notifySplashComplete();
	    	}
	    }, 1000);
	}
	
	// hides the splash view
	public static void hide() {
		Logger.info("SplashScreen", "hides splash screen");
		if (splashView != null) {
			// Does nothing if show was never called.
			splashView.setVisibility(View.INVISIBLE);
		}
	}
}
