package com.ralnevan.android.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the ad-tracking client (an outside SDK that is not rebuilt here). It reports to no
 * ad network: it only logs the calls the game makes, so that the game's own code runs.
 */
public class TrackingReceiver {
	private static final String TAG = "TrackingReceiver";

	public static void configure(Context context) {
		Log.i(TAG, "configure " + context.getPackageName());
	}

	public void sendTrackingOnLaunch(Context context, Intent intent) {
		Log.i(TAG, "launch tracked");
	}

	public void startSession(Context context, Intent intent) {
		Log.i(TAG, "session started");
	}

	public void stopSession(Context context) {
		Log.i(TAG, "session stopped");
	}
}
