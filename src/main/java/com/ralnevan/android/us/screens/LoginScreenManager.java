/*
 * Hosts a navigation controller's view inside a root view added to the activity's content. A
 * static instance holds it, and each call to create replaces that instance. show attaches the root
 * only while it has no parent, so repeated shows don't add it twice, and sets the shown flag. hide
 * calls the base hide, makes the view invisible and clears the flag, which isVisible reports.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.util.Logger;

public final class LoginScreenManager extends NavHostScreen {

	private static LoginScreenManager instance;
	private static String logTag = "CredentialHost";
	
	private boolean shown = false;
	
	private LoginScreenManager(Activity activity){
		super(activity);
	}
	
	public static LoginScreenManager create(Activity activity){
		
		instance = new LoginScreenManager(activity);
		
		return instance;
	}
	
	/**
	 * Returns null until create has been called.
	 */
	public static LoginScreenManager getInstance(){
		return instance;
	}

	@Override
	public final void loadView() {
		Logger.verbose(logTag, "loadView called");
		
		this.setView(new GradientView(getContext()));
		
		getView().addView(this.getNavController().getView());
		
	}
	
	@Override
	public final void show() {
		if(getView().getParent() == null){
		   activity.addContentView(this.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		super.show();
		shown = true;
	}
	
	@Override
	public final void hide() {
		
		super.hide();
		getView().setVisibility(View.INVISIBLE);
		shown = false;
	}
	
	public final boolean isVisible(){
		return this.shown;
	}

}
