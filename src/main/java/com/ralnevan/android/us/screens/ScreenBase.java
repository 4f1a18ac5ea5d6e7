/*
 * Base screen that stores the NavController from each navigation event and routes the event type
 * to an empty hook that subclasses override.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;

public class ScreenBase extends ContainerScreen {
	
	public String title = "";
	
	public ScreenBase(Activity activity) {
		super(activity);
	}
	
	private NavController navigator;
	
	public final NavController getNavigator() {
		return navigator;
	}
	
	public void onWillPush() {
	}
	
	public void onDidPush() {
	}
	
	public void onWillReshow() {
		
	}
	
	public void onWillHide() {
		
	}
	
	public final void onNavEvent(NavEvent ev) {
		// The navigator is updated before any hook runs, so hooks can use getNavigator(). It is
		// null until the first event arrives.
		this.navigator = ev.detail;
        switch (ev.type) {
            case WILL_PUSH:
                onWillPush();
                break;
            case DID_PUSH:
                onDidPush();
                break;
            case WILL_RESHOW:
                onWillReshow();
                break;
            case WILL_HIDE:
                onWillHide();
                break;
            // Other event types only update the navigator.
            default:
                break;
        }
    }

}
