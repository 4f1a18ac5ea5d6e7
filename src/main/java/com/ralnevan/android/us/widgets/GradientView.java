/*
 * A base layout for this package's widgets that adds a refresh hook, which does nothing here, and
 * a loadImage helper reading bitmaps from the package asset folder and returning null on failure.
 */
package com.ralnevan.android.us.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvolix.gamejs.ui.widgets.UILayout;

import java.io.IOException;
import java.io.InputStream;

public class GradientView extends UILayout {
    private static String TAG = "UIView";
    private static String IMAGE_PATH = "ralnevan/us/images/";

    
    /**
     * Subclasses override this to position their children from their current frame;
     * ServiceHostView does so.
     */
    public void refresh() {
    	
    }
    
	/**
	 * Reads from assets under ralnevan/us/images/. Returns null when the file cannot be opened or
	 * decoded.
	 */
	protected final Bitmap loadImage(String filename) {
    	Bitmap bm = null;
    	try {
    		InputStream i;
    		i = getContext().getResources().getAssets().open(IMAGE_PATH + filename);
    		bm = BitmapFactory.decodeStream(i);
    		i.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	return bm;
	}

	
	public GradientView (Context context)
	{
	    super(context);
	 
	}
}
