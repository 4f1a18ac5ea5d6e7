/*
 * Abstract image button that region-specific subclasses fill in; Service.getBalanceButton creates
 * one and calls initialize with the requested width and height before handing it back.
 */
package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageButton;

public abstract class BalanceButton extends ImageButton {

    public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BalanceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BalanceButton(Context context) {
        super(context);
    }
    
    public abstract Bitmap getImage();
    /**
     * Service.getBalanceButton calls this right after constructing the button, so subclasses can
     * size their image here.
     */
    public abstract void initialize(int width, int height);
    public abstract void update();

}
