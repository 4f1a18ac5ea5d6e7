/*
 * A base screen controller that owns one GradientView for an Activity. The constructor reads the
 * default display's metrics and sorts its width and height into shortSide and longSide. loadView
 * creates the view lazily at the metrics' pixel size, and getView calls it on first access, so a
 * subclass's overriding loadView runs there too. loadImage reads bitmaps from the same asset
 * folder the widgets use and gives null on failure.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class ContainerScreen {
	protected static String TAG = "ViewController";
	protected GradientView view = null;
	protected Activity activity;
	protected DisplayMetrics displayMetrics;
	protected int shortSide;
	protected int longSide;
	protected int scrollOffset;
	
	protected final Context getContext() { return activity; }

	public ContainerScreen(Activity activity) {
		this.activity = activity;
		
		displayMetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		Display display = this.activity.getWindowManager().getDefaultDisplay(); 
        // The smaller dimension becomes shortSide whatever the orientation, so a 480x800 display
        // gives shortSide 480 and longSide 800 in portrait and in landscape.
        if (display.getWidth() < display.getHeight()) {
            shortSide = display.getWidth();
            longSide = display.getHeight();
        } else {
        	longSide = display.getWidth();
            shortSide = display.getHeight();
        }
        
        scrollOffset = 0;
	}

	public void loadView() {
		// Repeated calls keep the first view; setView can replace it, and a null passed there
		// makes the next getView build a fresh one.
		if (view == null) {
			view = new GradientView(activity);
			view.setSizeAndLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);

			Logger.verbose(TAG, "set default view size " + displayMetrics.widthPixels + ":" + displayMetrics.heightPixels);
		}
	}

	public void onShow() {
	}

	/**
	 * Places the subviews; screens override it and run it from their loadView and push hooks.
	 */
	public void layoutViews() {
	}

	/**
	 * Get the contained view.
	 */
	public GradientView getView() {
		if (view == null)
			loadView();
		return view;
	}
	
	public final void setView(GradientView view) {
		this.view = view;
	}
	
	/**
	 * Reads from assets under ralnevan/us/images/. Returns null if the file cannot be opened or
	 * decoded, so callers must handle null.
	 */
	public final Bitmap loadImage(String filename) {
		Bitmap bm = null;
		try {
			InputStream i;
			i = activity.getResources().getAssets().open("ralnevan/us/images/" + filename);
			// decodeStream gives null for data it cannot decode, so a readable but invalid file
			// also yields null without an exception.
			bm = BitmapFactory.decodeStream(i);
			i.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
}
