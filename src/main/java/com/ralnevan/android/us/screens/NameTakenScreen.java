/*
 * Shows a "Name Taken" message with three suggested-name buttons inside a header container.
 * Tapping a button passes that name to LoginRegistrationScreen.setUsername, which pushes the email
 * confirmation screen. loadView builds the widgets, styles them and then calls layoutViews itself.
 * Both methods read exactly three suggestions and three buttons, so the suggestions list must hold
 * at least three entries.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnevan.android.usbilling.Localization;
import com.ralnevan.android.us.style.StyleRegistry;
import com.ralnevan.android.us.widgets.DisaggregatedCredentialsHeaderView;
import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.ralnevan.android.util.Logger;
import com.selvolix.gamejs.ui.UiUtils;
import com.selvolix.gamejs.ui.widgets.UILayout;

import java.util.ArrayList;
import java.util.HashMap;

public final class NameTakenScreen extends ScreenBase {

	private static String logTag = "NameTakenScreen";
	private TextView titleView;
	private TextView messageView;
	private UILayout container;
	/**
	 * The screen that pushed this one; it receives the chosen name.
	 */
	private LoginRegistrationScreen loginScreen;
	
	private ArrayList<String> suggestions;
	private ArrayList<Button> suggestionButtons;
	
	public NameTakenScreen(Activity activity, ArrayList<String> suggestions, LoginRegistrationScreen loginScreen) {
		super(activity);
		this.suggestions = suggestions;
		this.loginScreen = loginScreen;
	}
	
	@Override
	public final void layoutViews() {
		ScreenRect navFrame = getNavigator().getView().getFrame();
		Logger.info(logTag, "LoginScreen Rect=" + navFrame.toString());
		getView().applyFrame(navFrame);

		// The inset is 1/30 of the short side; a 720 px short side gives 24.
		double xinset = 0.03333333333333333 * UiUtils.getShortSide();
		double yinset = xinset;
		double yrat = 0.45d;
		
		// 45% of the navigator frame height, passed as the third inset. A frame height of 1280
		// gives 576.
		double backgroundViewHeight = yrat * navFrame.height;
		Logger.debug(logTag, "inset" + xinset + " : " + backgroundViewHeight);
		ScreenRect backgroundViewRect = navFrame.getContentRect().inset(xinset, yinset, backgroundViewHeight, yinset);
		Logger.debug(logTag, "backgroundViewRect" + backgroundViewRect.toString());

		titleView.setGravity(Gravity.LEFT);
		messageView.setGravity(Gravity.LEFT);

		// The container frame is set before the children get their rects.
		this.container.applyFrame(backgroundViewRect);


		final double widgetX = 14;
		final double widgetWidth = 424;
		final double titleY = 75;
		final double messageY = 110;
		final double messageHeight = 120;
		final double titleHeight = 40;

		ScreenRect.applyLayouts(new HashMap<View, ScreenRect>() {
			{
				put(NameTakenScreen.this.titleView, new ScreenRect(widgetX, titleY, widgetWidth, titleHeight) );
				// 28 units narrower than the title (424 - 28 = 396).
				put(NameTakenScreen.this.messageView, new ScreenRect(widgetX, messageY, widgetWidth-28, messageHeight) );
			}
		});

		ArrayList<ScreenRect> suggestionRects = new ArrayList<ScreenRect>();
		// Three button rows at y 180, 254 and 328, each 74 apart: a height of 60 plus a gap of 14.
		// These rects are scaled with scaleToScreen rather than through applyLayouts.
		suggestionRects.add(new ScreenRect(100.0, 180.0, 252.0, 60.0));
		suggestionRects.add(new ScreenRect(100.0, 254.0, 252.0, 60.0));
		suggestionRects.add(new ScreenRect(100.0, 328.0, 252.0, 60.0));
		// The count is fixed at three to match loadView.
		for (int i = 0; i < 3; i++) {
			this.suggestionButtons.get(i).setLayoutParams(suggestionRects.get(i).scaleToScreen().toLayoutParams());
		}
	}
	
	@Override
	public final void loadView() {
		Logger.info(logTag, "loadView called");
		setView(new GradientView(getContext()));
		
		getView().setSizeAndLayout(UiUtils.getShortSide(), UiUtils.getLongSide());

		this.container = new DisaggregatedCredentialsHeaderView(getContext());
		getView().addView(this.container);
		
		// view title
		this.titleView = new TextView(getContext());
		container.addView(this.titleView);
		
		// view message
		this.messageView = new TextView(getContext());
		container.addView(this.messageView);
		
		this.suggestionButtons = new ArrayList<Button>();
		
		for (int i = 0; i < 3; i++) {
			Button suggestionButton = new Button(getContext());
			suggestionButton.setText(this.suggestions.get(i));
			// A final copy of the loop index lets each listener pick its own suggestion.
			final int index = i;
			suggestionButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					NameTakenScreen.this.loginScreen.setUsername(NameTakenScreen.this.suggestions.get(index));
				}
			});
			this.suggestionButtons.add(suggestionButton);
			this.container.addView(suggestionButton);
		}

    	titleView.setText(Localization.localize("Name Taken"));
    	messageView.setText(Localization.localize("Looks like someone beat you to it.\nHow about one of these Ralnevan names."));
    	
    	// Styles come before layout, and loadView runs the layout itself instead of waiting for
    	// onWillPush.
    	applyStyles();
    	layoutViews();
    }

    @Override
    public final void onWillHide() {
    	Logger.info(logTag, "willHide called");
    }
    
    @Override
    public final void onDidPush() {
    	Logger.info(logTag, "didPush called");
    }
    
    @Override
    public final void onWillReshow() {
    	Logger.info(logTag, "willReshow called");
    }
    
    private void applyStyles() {
    	// child views
    	for (int i = 0; i < 3; i++) {
    		StyleRegistry.getCommonStyle().getStandardButton().applyTo(suggestionButtons.get(i));
    	}

    	this.titleView.setTextColor(0xffffffff);
    	this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
    	this.titleView.setTextSize(UiUtils.scaleToScreen(20f));

    	this.messageView.setTextColor(0xffffffff);
    	this.messageView.setTextSize(UiUtils.scaleToScreen(14f));
    }
}
