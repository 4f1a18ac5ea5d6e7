/*
 * An ImageButton whose background can be set from a bitmap in the package asset folder. Unlike the
 * loadImage helpers, setBackgroundImage passes IOException on to the caller instead of returning
 * null.
 */
package com.ralnevan.android.us.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

public final class UIImageButton extends ImageButton {
	private static String imagePrefix = "ralnevan/us/images/";
	private StateListDrawable stateDrawable = new StateListDrawable();
	
	public static enum State {
		Normal,
		Focused,
		Selected,
		Pressed,
		Checked,
		Custom,
		Disabled,
	}

	public UIImageButton(Context context) {
		super(context);
	}
	
	public final void setBackgroundImage(String name) throws IOException {
		// A missing asset throws here, before the background changes.
		InputStream i = getContext().getResources().getAssets().open(imagePrefix + name);
		setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeStream(i)));
		i.close();
	}

}
