/*
 * Reports analytics events through one static EventReporterSession that every method shares. init
 * builds the session from the app id, the package version name, the SDK version and the configured
 * server mode; startSession then opens it for a user and sets sessionActive. Session start,
 * session end and navigation events are sent only after both steps, while startup-flow events need
 * only the session from init. Each method prints and swallows its checked exceptions, so a failure
 * leaves analytics silent and never reaches the caller.
 */
package com.ralnevan.android.usbilling;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.analytics.NavigationEvent;
import com.ralnevan.android.analytics.error.AnalyticsException;
import com.ralnevan.android.analytics.internal.EventReporterSession;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.SessionEndEvent;
import com.ralnevan.android.analytics.internal.SessionStartEvent;
import com.ralnevan.android.analytics.internal.StartupFlowEvent;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.us.screens.ScreenBase;
import com.ralnevan.android.util.Logger;

public final class AnalyticsHelper {
	private static String TAG = "AnalyticsHelper";
	
	/**
	 * Null until init maps the server mode to a target server; every report method checks it
	 * first.
	 */
	private static EventReporterSession reporter;
	/**
	 * Set by startSession and cleared by init; it gates every report except startup flow.
	 */
	private static boolean sessionActive;
	
	public static void  init(Activity activity)
	{
		try 
		{
			String clientId =  RalnevanPlatform.getInstance().getAppId();
			String appPackage = activity.getPackageName();
			String appVersion = activity.getPackageManager().getPackageInfo(appPackage,PackageManager.GET_META_DATA).versionName;
			String sdkVersion = RalnevanPlatform.getVersion();
			Ralnevan.ServerMode sm = ServerConfig.getInstance().getServerMode();
			EventReporterSessionFactory.TargetServer ts = null;
			
			// Only SANDBOX and PRODUCTION map to a target; any other mode leaves ts null, so no
			// session is created and an earlier reporter is kept.
			switch (sm) {
				case SANDBOX:
					ts = EventReporterSessionFactory.TargetServer.sandbox;
					break;
				case PRODUCTION:
					ts = EventReporterSessionFactory.TargetServer.production;
					break;
			}			
			
			if (ts != null) {	
				reporter = new EventReporterSessionFactory(ts, "US", clientId, appVersion, sdkVersion, activity).createSession();
			}
			
			// The flag is reset even when the reporter was kept, so startSession must run again
			// after each init; if an exception is thrown earlier, the flag keeps its old value.
			sessionActive = false;
		}
		catch (PackageManager.NameNotFoundException  e) 
		{
			// fail silently
			e.printStackTrace();
		}
		catch (SDKException  e)
		{
			// fail silently
			e.printStackTrace();
		}
		catch (AnalyticsException e) 
		{
			// fail silently
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the session active so session and navigation events are reported; without a reporter
	 * from init it does nothing.
	 */
	public static void startSession(long userId, String userName)
	{
		try {
			if (reporter != null) {
				reporter.start(userId,userName);
				sessionActive = true;
			}
		} catch (EventReporterSession.SessionException e) {
			// fail silently
			e.printStackTrace();
		}
	}
	
	public static void	reportSessionStart()
	{
		try {
			if (reporter != null && sessionActive) {
				Logger.debug(TAG, "report Session Start");
				reporter.report(new SessionStartEvent());
			}
		}
		catch (AnalyticsException e) {
			// fail silently
			e.printStackTrace();
		}
		
	}		
	
	public static void	reportSessionEnd()
	{
		try {
			if (reporter != null && sessionActive) {
				Logger.debug(TAG, "report Session End");
				reporter.report(new SessionEndEvent());
			}
		}
		catch (AnalyticsException  e) {
			// fail silently
			e.printStackTrace();
		}
	}
	
	public static void	reportNavigation(ScreenBase from, ScreenBase to)
	{
		try {
			if (reporter != null && sessionActive) {
				String strFrom,strTo;
				strFrom = (from == null? "" : from.title);
				strTo = (to == null? "" : to.title);
				
				// The event is skipped only when both titles are empty; for example from null and
				// to titled "Bank" reports "" to "Bank".
				if (strFrom.length() > 0 || strTo.length() > 0) {
					  Logger.debug(TAG, "report NavEvent from " + strFrom + " to " + strTo);
					  reporter.report(new NavigationEvent(strFrom,strTo, ""));
				}
			}
		}
		catch (AnalyticsException e) {
			// fail silently
			e.printStackTrace();
		}		
	}		

	public static void	reportStartupFlow(String message)
	{
		try {
			// Unlike the other reports, this one does not need startSession.
			if (reporter != null) {
				Logger.debug(TAG, "report StarupFlowEvent:" + message);
				reporter.report(new StartupFlowEvent(message));
			}
		}
		catch (AnalyticsException e) {
			// fail silently
			e.printStackTrace();
		}
	}	
}
