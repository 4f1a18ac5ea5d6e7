package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.util.Logger;

/**
 * The Public API class.
 */
public class Ralnevan {
    /**
     * The Region to connect to 
     */
    public enum Region {
        US,
        JP,
        CN;

        /**
         * String representation of the Region
         */
        @Override
        public final String toString(){
            // Each constant returns its own name, so the fallback after the switch is not reached
            // for the declared values.
            switch(this){
                case US: return "US";
                case JP: return "JP";
                case CN: return "CN";
            }
            Logger.error("Ralnevan", "unknown region:" + this);
            return "JP";
        }
        
        /**
         * Gets correct Region Object given String
         * @param region String representation of Region
         * @return The Region object
         */
        public static Region fromString(String region){
            // Matching is case-sensitive. Unmatched strings log an error and fall back to JP, and
            // a null argument throws NullPointerException.
            for(Region e : Region.values()){
                if( region.equals( e.toString() ) ){
                    return e;
                }
            }
            Logger.error("Ralnevan", "unknown region:" + region);
            return JP;
        }
    }

    /**
     * The market code.
     */
    public enum MarketCode {
      RALNEVAN,
      GOOGLE_ANDROID_MARKET;

      public static MarketCode fromString(String code){
          // Input is trimmed and lowercased, so " AMKT " maps to GOOGLE_ANDROID_MARKET. Null or
          // blank input returns RALNEVAN without a warning.
          if(code != null && code.trim().length() != 0) {
              String normalized = code.trim().toLowerCase();

              if (normalized.equals("amkt")) {
                  return GOOGLE_ANDROID_MARKET;
              }

              if (normalized.equals("mbga")) {
                  return RALNEVAN;
              }

              Logger.warn("Ralnevan", "unknown market code:" + code);
          }
          return RALNEVAN;
      }

      /**
       * String representation of the market code
       */
      @Override
      public final String toString(){
          switch(this){
              case RALNEVAN: return "mbga";
              case GOOGLE_ANDROID_MARKET: return "amkt";
          }
          return "mbga";
      }
    }

    /**
     * The server mode.
     */
    public enum ServerMode {
    	SANDBOX,
    	PRODUCTION,
    	UNKNOWN,
    	RESERVED0,
    	RESERVED1,
    	RESERVED2,
    	RESERVED3;
    	
    	/**
    	 * The reserved modes map to 2..5, one below their ordinals, because UNKNOWN holds ordinal
    	 * 2. For example, RESERVED0 has ordinal 3 and returns 2. UNKNOWN returns -1.
    	 */
    	public final int toInt(){
	        switch(this){
	            case SANDBOX: return 0;
	            case PRODUCTION: return 1;
	            case RESERVED0: return 2;
	            case RESERVED1: return 3;
	            case RESERVED2: return 4;
	            case RESERVED3: return 5;
	        }

	        return -1;
    	}
    	
    	/**
    	 * Inverse of toInt: 2 gives RESERVED0, since RESERVED0.ordinal() - 1 = 2. Any other value,
    	 * including -1, logs a warning and gives UNKNOWN.
    	 */
    	public static ServerMode fromInt(int serverMode){
            if(serverMode == SANDBOX.ordinal()){
                return SANDBOX;
            }else if(serverMode == PRODUCTION.ordinal()){
                return PRODUCTION;
            }else if(serverMode == RESERVED0.ordinal()-1){
            	return RESERVED0;
            }else if(serverMode == RESERVED1.ordinal()-1){
            	return RESERVED1;
            }else if(serverMode == RESERVED2.ordinal()-1){
            	return RESERVED2;
            }else if(serverMode == RESERVED3.ordinal()-1){
            	return RESERVED3;
            }

            Logger.warn("Ralnevan", "unknown server mode:" + Integer.toString(serverMode));
            return UNKNOWN;
    	}
    	
    }
    
    /**
    * The Ralnevan Platform Listener
    */
    public interface PlatformListener{
    	void onLoginRequired();
    	void onLoginCancel();
    	void onLoginComplete(String userId);
    	void onLoginError(Error error);
    	void onSplashComplete();
    }

    /**
     * Logout complete listener.
     */
     public interface OnLogoutComplete {
      void onSuccess();
      void onCancel();
     }
    
    /**
     * Gets Market Code
     * @return the Market Code
     */
    public static MarketCode getMarketCode() {
        return RalnevanPlatform.getInstance().getMarketCode();
    }

    /**
     * Get Ralnevan Plugin version
     * @return The plugin version.
     */
    public static String getSdkVersion() {
        return RalnevanPlatform.getInstance().getVersion();
    }

    /**
     * Login with user name and password.
     * @param username Username
     * @param password Password
     */
    public static void loginWithUsernameAndPassword(String username,  String password){
        try {
			// An SDKException is only printed, so the caller gets no result.
			LoginController.getInstance().loginWithUsernameAndPassword(username, password);
		} catch (SDKException e) {
			e.printStackTrace();
		}
    }
  
    
    /**
     * Push the Current activity onto the stack.
     * @param activity current Activity
     */
    public static void pushActivity(Activity activity){
        // Push first, then set the holder, so getCurrentActivity returns the newest activity.
        ActivityStack.getInstance().push(activity);
        CurrentActivityHolder.getInstance().setActivity(activity);
    }
    

    /**
     * Remove activity from the stack.
     * This function removes the Activity from the ActivityStack.  
     * If the activity is at the top, pop it.  Normally, this will be the top Activity.
     * @param activity Activity
     */
    public static void popActivity(Activity activity){
        // The holder is set to the new top, which is null once the stack is empty.
        ActivityStack.getInstance().removeActivity(activity);
        CurrentActivityHolder.getInstance().setActivity(ActivityStack.getInstance().topActivity()); 
    }

    /**
     * Get the current Activity.
     * @return Activity
     */
    public static Context getCurrentActivity(){
        return CurrentActivityHolder.getInstance().getActivity();
    }
    
    
    
    /**
     * Set current Activity
     * @param activity Activity
     */
	public static void setCurrentActivity(Activity activity){
            CurrentActivityHolder.getInstance().setActivity(activity);
    }



    /**
     * Register resources
     * Sets the splash layout and the close button and balance icon drawables.
     */

    public static void registerResources(int splashLayoutId, int closeButtonResourceId, int balanceIconResourceId, int usBalanceIconResourceId){
        RalnevanPlatform.getInstance().setResourceIds(splashLayoutId, closeButtonResourceId, balanceIconResourceId, usBalanceIconResourceId);
    }



    
    /**
     * Initialize the Ralnevan SDK.
     * @param region The game's region {@link Ralnevan.Region}.
     * @param serverMode The server mode to run on {@link Ralnevan.ServerMode} 
     * @param consumerKey The Consumer Key
     * @param consumerSecret The Consumer Secret
     * @param consumerSignature The Consumer Signature
     * @param currentActivity The current Activity
     */
    public static void initialize(Region region, ServerMode serverMode, String consumerKey, String consumerSecret, String consumerSignature, Activity currentActivity) {

        // The activity is pushed before platform initialization so it is already current during
        // that call.
        pushActivity(currentActivity);
        RalnevanPlatform.getInstance().initialize(currentActivity, consumerSignature, serverMode, consumerKey, consumerSecret, region);
    }

    /**
     * Tick
     */
    public static void tick() {
        /*
         * NO-OP on Android
         */
    }
    
    /**
     * Marks the splash screen as shown
     */
    public static void registerTick() {
        RalnevanPlatform.getInstance().markSplashShown();
    }


    /**
     * Public Service API
     * ------------------
     */

    /**
     * Add Ralnevan Platform Listener
     * Call this to set the {@link Ralnevan.PlatformListener} which the app uses to wait for events.
     * @param listener {@link Ralnevan.PlatformListener}
     */
    public static void addPlatformListener(final PlatformListener listener){
        RalnevanPlatform.getInstance().addListener(listener);
    }

    /**
     * Remove Platform Listener
     * Call this to remove a previously set {@link Ralnevan.PlatformListener}
     * @param listener {@link Ralnevan.PlatformListener}
     */
    public static void removePlatformListener(final PlatformListener listener ){
        RalnevanPlatform.getInstance().removeListener(listener);
    }
    
    /**
     * Check login status
     */
    public static void checkLoginStatus() {
    	try{
    		LoginController.getInstance().checkLoginStatus();
    	}catch(Exception e){
    		// Catches every Exception, including the SDKException thrown when no login controller
    		// is set.
    		Logger.error("Ralnevan", "json serialize error:", e);
    	}
        
    }  

    /**
     * Show the Login Dialog
     * Call this to bring up the login dialog.
     * 
     */
    public static void showLoginDialog() {
    	try{
    		LoginController.getInstance().showLoginDialog();
    	}catch(Exception e){
    		Logger.error("Ralnevan", "json serialize error:", e);
    	}
    }
    
    /**
     * Show the Logout dialog 
     * On Android, this is not supported currently.
     * @param onLogoutComplete {@link Ralnevan.OnLogoutComplete}
     */
    public static void showLogoutDialog(final OnLogoutComplete onLogoutComplete) {
    	// The onLogoutComplete listener is never called by this method.
    	Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Hide Splash Screen
     * Call this to hide the splash screen.
     */
    public static void hideSplashScreen() {
    	try {
			LoginController.getInstance().hideSplashScreen();
		} catch (SDKException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Lifecycle Events
     */
    
    
    /**
     * Called when the activity is paused.
     */
    public static void onPause() {
        RalnevanPlatform.getInstance().onPause();
    }

    /**
     * Called when the activity is resumed.
     */
    public static void onResume() {
        RalnevanPlatform.getInstance().onResume();
    }
    
    /**
     * Called when the activity has been stopped.
     */
    public static void onStop() {
    	RalnevanPlatform.getInstance().onStopHook();
    }
    
    /**
     * Called when the activity has been destroyed.
     */
    public static void onDestroy() {
        RalnevanPlatform.getInstance().resetState();
    }
    
    /**
     * Called when the activity is restarted.
     */
    public static void onRestart() {
        RalnevanPlatform.getInstance().resetHook();
    }
    
    /**
     * Dismiss Screen on back button press.  
     * @return the result of the platform's screen dismissal.
     */
    public static boolean onBackPressed() {
        // Returns whatever the platform reports from dismissScreen.
        return RalnevanPlatform.getInstance().dismissScreen();
    }
    
    /**
     * Check to see if RalnevanPlatform is initialized.
     */
    public static boolean isReady() {
        return RalnevanPlatform.getInstance().isInitialized();
    }
}
