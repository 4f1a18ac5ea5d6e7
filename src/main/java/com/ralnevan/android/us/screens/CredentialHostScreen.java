package com.ralnevan.android.us.screens;

import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.usbilling.ServiceHostActivity;
import com.ralnevan.android.us.widgets.CredentialHostView;
import com.ralnevan.android.util.Logger;

/**
 * Top-level host whose layout holds the navigation stack and a back button.
 */
public final class CredentialHostScreen extends NavHostScreen {

	private static String logTag = "CredentialHost";
	private CredentialHostScreen(ServiceHostActivity activity) {
		super(activity);
	}

	/**
	 * Only the last created instance is kept; each create replaces it.
	 */
	private static CredentialHostScreen instance;
	
	public static CredentialHostScreen create(ServiceHostActivity activity) {
	        instance = new CredentialHostScreen(activity);
		return instance;
	}

	public final CredentialHostView getHostView() {
		return (CredentialHostView) super.getLayout();
	}
	
	@Override
	public final void loadView() {
		Logger.info(logTag, "loadView called");
		Logger.debug(logTag, "ServiceHost display size:"+this.screenWidth+":"+this.screenHeight);
		setContentView(new CredentialHostView(getContext()));
		
	    ((CredentialHostView) super.getLayout()).addView(getNavController().getHostLayout());
	    ((CredentialHostView) super.getLayout()).addView(((CredentialHostView) super.getLayout()).getBackButton());
		((CredentialHostView) super.getLayout()).post(new Runnable() {
			@Override
			public void run() {
			    getHostView().relayout();
			    getNavController().getHostLayout().relayout();
			}
		});
	    ((CredentialHostView) super.getLayout()).getBackButton().setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Logger.debug(logTag, "backbutton tapped");
    			((ServiceHostActivity) CredentialHostScreen.this.activity).finishWithResult();
    		}
    	});
	}
	
	@Override
	public final void onDidPush() {
		// Added to the activity only once; later pushes reuse the attached view.
		if (((CredentialHostView) super.getLayout()).getParent() == null) {
			activity.addContentView(((CredentialHostView) super.getLayout()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		// Host is forced to landscape each time it is pushed.
		activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onDidPush();
	}

	@Override
	public final void onWillReshow() {
		super.onWillReshow();
		((CredentialHostView) super.getLayout()).setVisibility(View.INVISIBLE);
	}

	public final void showControls() {
		((CredentialHostView) super.getLayout()).getTopControls().setVisibility(View.VISIBLE);
		((CredentialHostView) super.getLayout()).getBottomControls().setVisibility(View.VISIBLE);
	}

	public final void hideControls() {
		((CredentialHostView) super.getLayout()).getTopControls().setVisibility(View.INVISIBLE);
		((CredentialHostView) super.getLayout()).getBottomControls().setVisibility(View.INVISIBLE);
	}
}
