/*
 * Hosts a navigation controller's view inside a ServiceHostView, together with a back button that
 * finishes the ServiceHostActivity with a result. loadView builds this view tree. onDidPush
 * attaches it to the activity's content when it is not yet attached, locks the screen to
 * landscape, then runs the base push handling. create overwrites the static instance on every
 * call, so it always holds the most recently created screen.
 */
package com.ralnevan.android.us.screens;

import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.usbilling.ServiceHostActivity;
import com.ralnevan.android.us.widgets.ServiceHostView;
import com.ralnevan.android.util.Logger;

public final class CredentialHostScreen extends NavHostScreen {

	private static String logTag = "CredentialHost";
	private CredentialHostScreen(ServiceHostActivity activity) {
		super(activity);
	}

	private static CredentialHostScreen instance;
	
	public static CredentialHostScreen create(ServiceHostActivity activity) {
	        instance = new CredentialHostScreen(activity);
		return instance;
	}

	public final ServiceHostView getHostView() {
		// The cast holds only after loadView has called setView with a ServiceHostView; before
		// that, getView is whatever the base class holds.
		return (ServiceHostView) super.getView();
	}
	
	@Override
	public final void loadView() {
		Logger.info(logTag, "loadView called");
		Logger.debug(logTag, "ServiceHost display size:"+this.longSide+":"+this.shortSide);
		setView(new ServiceHostView(getContext()));
		
	    getHostView().addView(getNavController().getView());
	    getHostView().addView(getHostView().getBackButton());
		// Posting puts the refresh on the view's message queue, so it runs after loadView has
		// returned, not while the children are still being added.
		getHostView().post(new Runnable() {
			@Override
			public void run() {
			    getHostView().refresh();
			    getNavController().getView().refresh();
			}
		});
	    getHostView().getBackButton().setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Logger.debug(logTag, "backbutton tapped");
    			((ServiceHostActivity) CredentialHostScreen.this.activity).finishWithResult();
    		}
    	});
	}
	
	@Override
	public final void onDidPush() {
		// A screen that is pushed again keeps its view attached; the parent check stops the same
		// view from being added a second time, which Android rejects for a view that already has a
		// parent.
		if (getHostView().getParent() == null) {
			activity.addContentView(getHostView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onDidPush();
	}

	@Override
	public final void onWillReshow() {
		super.onWillReshow();
		// INVISIBLE hides the host view but keeps its place in the layout, unlike GONE.
		getHostView().setVisibility(View.INVISIBLE);
	}

	public final void showControls() {
		getHostView().getSpinner().setVisibility(View.VISIBLE);
		getHostView().getTitleView().setVisibility(View.VISIBLE);
	}

	public final void hideControls() {
		getHostView().getSpinner().setVisibility(View.INVISIBLE);
		getHostView().getTitleView().setVisibility(View.INVISIBLE);
	}
}
