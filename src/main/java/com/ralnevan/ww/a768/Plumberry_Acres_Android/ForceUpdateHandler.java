/*
 * Checks the installed app version against a required minimum and can show a blocking dialog that
 * points the user to the store. isUpdateNeeded compares the package versionCode with the given
 * minimum. showForceUpdateView puts a tappable store search link for this package inside a dialog
 * that cannot be cancelled and whose only button finishes the activity.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.widget.TextView;

public class ForceUpdateHandler {
	
	private final Activity activity;
	
	public ForceUpdateHandler(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Returns true only when the installed versionCode is strictly lower: installed 12 with a
	 * minimum of 13 needs an update, but 13 with 13 does not. If package info cannot be read, it
	 * returns false.
	 */
	public boolean isUpdateNeeded(int minClientVersionCode){
		
		boolean isUpdateNeeded = false;
		
		try {
			PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(
					this.activity.getPackageName(), PackageManager.GET_META_DATA);
			
			int versionCode = packageInfo.versionCode;
			
			if(versionCode < minClientVersionCode) {
				// update is needed
				isUpdateNeeded = true;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	          
		
		return isUpdateNeeded;
		
	}
	
	public void showForceUpdateView(){
		
		
		TextView tv = new TextView(this.activity);

		tv.setPadding(10,10,10,10);
		// Makes the store address in the text tappable.
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		
		StringBuilder sb = new StringBuilder();
		sb.append("Download the latest version of the app from the link below.");
		sb.append(" \n\n");
		sb.append("http://market.android.com/search?q=pname:");
		sb.append(this.activity.getPackageName());

		
		tv.setText(sb.toString());
		
		
		new AlertDialog.Builder(this.activity)
	        .setTitle("Download Update")
	        .setView(tv)
	        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	ForceUpdateHandler.this.activity.finish();
	            }
	           
	        })
			.setCancelable(false)
	        .show();
	}

}
