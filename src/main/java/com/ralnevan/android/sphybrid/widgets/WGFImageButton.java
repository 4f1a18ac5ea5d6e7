/*
 * An ImageButton whose background is a state list built from bitmaps in the app's assets. Each
 * loadImage call decodes one image from the sphybrid/us/images/ folder, adds it under the state
 * set for the given State and reapplies the shared StateListDrawable as the background. Only
 * Normal, Pressed and Disabled are handled; any other State throws UnsupportedStateException.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

public class WGFImageButton extends ImageButton {

	public WGFImageButton(Context context) {
		super(context);
	}

	public enum State {
		Normal, Focused, Selected, Pressed, Checked, Custom, Disabled
	}
	
	private final StateListDrawable stateList = new StateListDrawable();

	public void loadImage(String imageName, State state)
			throws UnsupportedStateException, IOException {

		InputStream is = this.getContext().getResources().getAssets()
				.open("sphybrid/us/images/" + imageName);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(
				BitmapFactory.decodeStream(is));
		// The image is read and decoded before the state is checked, so an unsupported state still
		// opens the asset before throwing.
		is.close();
		int[] controlState;
		switch (state) {
		case Normal:
			// Normal matches enabled and not pressed. StateListDrawable uses the first added entry
			// that matches, so the order of calls decides which image wins when sets overlap.
			controlState = new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed };
			break;
		case Pressed:
			controlState = new int[] { android.R.attr.state_pressed };
			break;
		case Disabled:
			controlState = new int[] { -android.R.attr.state_enabled };
			break;
		default:
			throw new UnsupportedStateException("unsupported control state"
					+ state);

		}
		this.stateList.addState(controlState, bitmapDrawable);

		this.setBackgroundDrawable(stateList);

	}

	/**
	 * An inner, non-static class, so each instance is tied to a WGFImageButton; loadImage supplies
	 * that instance implicitly.
	 */
	public class UnsupportedStateException extends Exception {
		
		public UnsupportedStateException(String s) {
			super(s);
		}

		private static final long serialVersionUID = 273433377901363739L;

	}

}
