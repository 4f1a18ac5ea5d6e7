/*
 * A title-bar host: a dark background holding a half-transparent content layer with a logo button,
 * a spinner and title text, plus a thin divider line under the bar. The constructor builds and
 * styles the children and prescales the back-arrow bitmap to the screen. refresh must run once
 * this view has a frame, because every child position is derived from it as a fraction of the
 * frame's size. The getters expose the spinner, title and back button to callers.
 */
package com.ralnevan.android.us.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.android.usbilling.Localization;
import com.ralnevan.android.us.style.NamedStyleSheet;
import com.ralnevan.android.us.style.StyleRegistry;
import com.ralnevan.android.util.Logger;
import com.selvolix.gamejs.ui.UiUtils;

public final class ServiceHostView extends GradientView {

	/**
	 * Initialized after super(context), so getContext() is available.
	 */
	private GradientView contentLayer = new GradientView(getContext());
	private GradientView dividerView;
	private ImageButton logoButton;
	private Button backButton;
	private LoadingSpinner spinner;
    private TextView titleView;
	
	private static String TAG = "ServiceHostView";
	
	public ServiceHostView(Context context) {
		super(context);
		
		addView(contentLayer);
		
		dividerView = new GradientView(getContext());
		addView(dividerView);
		
		logoButton = new ImageButton(getContext());
		contentLayer.addView(logoButton);
		
		backButton = new Button(getContext());
		
		spinner = new LoadingSpinner(getContext(), false);
		contentLayer.addView(spinner);
		
    	titleView = new TextView(getContext());
    	contentLayer.addView(titleView);
    	titleView.setText("loading...");
    	
    	logoButton.setBackgroundDrawable(new BitmapDrawable(loadImage("mobagelogotm.png")));
    	logoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	
    	// Localization.localize supplies the label text from this key.
    	backButton.setText(Localization.localize("Back To\nGame"));
    	final NamedStyleSheet styleSheet = StyleRegistry.getNamedStyle("ServiceHostStyle");
        setBackgroundColor(0xff061b3d);
    	styleSheet.getStyle("activeGameButton").applyTo(backButton);
    	 
    	// Black at alpha 0x80, so the title strip dims what lies under it by about half.
    	contentLayer.setBackgroundColor(0x80000000);

    	// Divider line below the title bar
    	GradientDrawable gd = new GradientDrawable();

    	// A 1 px stroke and no fill; on the 2 px high divider set in refresh it shows as a line.
    	gd.setStroke(1, 0x2ea3d9ff);
    	dividerView.setBackgroundDrawable(gd);

    	int shortEdge = UiUtils.getShortSide();
    	int longEdge = UiUtils.getLongSide();
    	
    	// Scale the back arrow relative to a 480x800 screen
    	{
    		float arrowWidth;

    		// Target arrow size from a 30x36 base on 480x800; a 720x1280 screen gives 45 by 57.6.
    		arrowWidth = shortEdge / 480.0f;
    		arrowWidth *= 30.0f;
    		
    		float arrowHeight;
    		
    		arrowHeight = longEdge / 800.0f;
    		arrowHeight *= 36.0f;
    		
    		Matrix m = new Matrix ( ) ; 
    		Bitmap origImg = loadImage("backtogamearrow.png");
    		// The matrix scales by target over source size, so the bitmap created below comes out
    		// near the target size whatever the asset's resolution.
    		m.postScale(arrowWidth/origImg.getWidth(), arrowHeight/origImg.getHeight());
    		
    		Bitmap scaledArrow = Bitmap.createBitmap(origImg, 0, 0,
    		  origImg.getWidth(), origImg.getHeight(), m, true);
    		backButton.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(scaledArrow), null);
    		backButton.setCompoundDrawablePadding(0);
    		// 20 px of right padding keeps the arrow off the button's right edge; the compound
    		// padding of 0 puts the text right against the arrow.
    		backButton.setPadding(0, 0, 20, 0);
    		backButton.setTextSize(UiUtils.scaleToScreen(10.0f));
    		backButton.setTypeface(Typeface.DEFAULT_BOLD);
    	}
	}

	@Override
	public final void refresh() {
		ScreenRect cmr = getFrame();
		// takeTitleStrip below shrinks cmr, so mr keeps the full frame size that the percentage
		// layouts after it rely on.
		ScreenRect mr = cmr.copy();
		ScreenRect bf;

		Logger.debug(TAG, "mainRect=" + cmr.toString());
		Logger.debug(TAG, "navRect="+cmr.toString());
		
		// The top 13.75% of the frame; a frame 800 high gives a strip 110 high at the frame's top.
		ScreenRect titleRect = cmr.takeTitleStrip();
		
		contentLayer.applyFrame(titleRect);

		ScreenRect titleDividerRect = new ScreenRect();
		
		// Starting 1 px left and 2 px wider pushes the stroke's side edges outside the view; a
		// (0,0,480,110) strip gives a divider at (-1,110,482,2).
		titleDividerRect.left = -1;
		titleDividerRect.top = (titleRect.top + titleRect.height);
		titleDividerRect.width = (titleRect.width + 2);
		titleDividerRect.height = (2);
		
		dividerView.applyFrame(titleDividerRect);

		Logger.debug(TAG, "titleRect=" + titleRect.toString());
		Logger.debug(TAG, "titleBarLineRect=" + titleDividerRect.toString());

		// Sizes as fractions of the full frame; on 480x800 this gives left 4, top 10, width 114,
		// height 90.
		ScreenRect mbFrame = new ScreenRect(
			mr.width * 0.01, mr.height * 0.0125,
			mr.width * 0.2375, mr.height * 0.1125
		) ;

		Logger.debug(TAG, "mbFrame=" + mbFrame.toString());
		
		logoButton.setLayoutParams(mbFrame.toLayoutParams());

		// Back button on the right of the title bar
		{
			double
				padding,
				width
			;

			// padding first holds 18% of the width, which is copied into width, then is reused for
			// 10% of the strip height. On a 480-wide frame with a 110-high strip: the rightmost 86
			// px is split off and inset 11 on each side, giving (405,11,64,88). This runs after
			// the divider rect is built because splitRight narrows titleRect.
			padding = 0.18 * mr.width;
			width = padding;
			padding = 0.1 * titleRect.height;
			bf = titleRect.splitRight((int)-width);
			bf.inset((int)padding, (int)padding, (int)padding, (int)padding);
		}

		Logger.debug(TAG, "bbRect=" + bf.toString());
		backButton.setLayoutParams(bf.toLayoutParams());

        {
            // On 480x800 the text box is left 224, top 24, width 86, height 56, and the spinner,
            // just left of it, is a 40 px square sized from the height only.
            ScreenRect mainTextFrame = new ScreenRect(
                    (mr.width * 0.45) + (mr.width * 0.018),
                    mr.height * 0.03,
                    mr.width * 0.18, mr.height * 0.07
            );
            
            ScreenRect spinnerFrame = new ScreenRect(
        		    (mr.width * 0.41) + (mr.width * 0.018),
                    mr.height * 0.04,
                    mr.height * 0.05, mr.height * 0.05
            );

            titleView.setLayoutParams(mainTextFrame.toLayoutParams());
            // 2.9% of the frame height, 23 for a height of 800; TextView reads the value in scaled
            // pixels.
            titleView.setTextSize((int)(mr.height * 0.029));
            spinner.setLayoutParams(spinnerFrame.toLayoutParams());
        }
	}
	
	public final LoadingSpinner getSpinner() {
		return spinner;
	}
	
	public final TextView getTitleView() {
		return titleView;
	}
	
	public final Button getBackButton() {
		return backButton;
	}
}
