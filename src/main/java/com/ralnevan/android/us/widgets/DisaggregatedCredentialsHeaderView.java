/*
 * A header panel: a rounded, stroked, translucent solid background with a sunburst image stretched
 * over it. The constructor adds the image and sets the background, and layoutImage must run once
 * this view has a frame, because it sizes the image to that frame moved to the origin.
 */
package com.ralnevan.android.us.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.ralnevan.android.util.Logger;

public final class DisaggregatedCredentialsHeaderView extends GradientView {

	private static String TAG = "DisaggregatedCredentialsHeaderView";
	/**
	 * Field initializers run after super(context) returns, so getContext() already has a value
	 * here.
	 */
	private ImageView image = new ImageView(getContext());

	public DisaggregatedCredentialsHeaderView(Context context) {
		super(context);
		
		addView(image);
		image.setImageBitmap(loadImage("credentials_sunburst.png"));
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// Both gradient stops are the same color, so the fill is solid.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                new int[] { 0xe5011e4c, 0xe5011e4c });
		gd.setCornerRadius(10.0f);
		gd.setStroke(2, 0xff666666);
		
		setBackgroundDrawable(gd);
	}
	
	public final void layoutImage() {
		ScreenRect rectangle = getFrame();

		// Layout the background image
		rectangle.left = 0;
		rectangle.top = 0;
	
		Logger.verbose(TAG, "mainRect for bg=" + rectangle.toString());
		image.setLayoutParams(rectangle.toLayoutParams());
		image.setScaleType(ImageView.ScaleType.FIT_XY);
	}
}
