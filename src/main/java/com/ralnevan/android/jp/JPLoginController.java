/*
 * Drives a web-based OAuth login: it builds signed or plain auth URLs, sets the SDK cookies they
 * rely on, loads them into one LoginDialog and then reacts to the callback URLs that come back.
 * Results such as the user id, credentials info and new tokens are passed to native code as JSON
 * carrying a method ordinal through JNIProxy. credentials holds the session's token pair;
 * setAuthToken stores it and arms a timer that re-requests a token at three quarters of its
 * lifetime, and logout clears it, stops the timer and erases cookies. Deep-link commands and
 * can-launch checks are answered by resolving intents against installed packages.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.LoginFlags;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.OAuthCredentials;
import com.ralnevan.android.util.OAuthQuerySigner;
import com.ralnevan.android.util.StringEncoder;
import com.ralnevan.android.util.UrlParams;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

public final class JPLoginController extends LoginController {
	/**
	 * Enum values specifying the type of state that is requesting an auth token.
	 */
	private static enum State {
		/**
		 * DEFAULT sets none of the four flags in buildStateParams; the periodic token refresh
		 * sends it.
		 */
		DEFAULT,
		ON_LOGIN,
		ON_LAUNCH,
		ON_RESUME,
		ON_INIT
	}
	
	/**
	 * Cleared while native code parses credentials info in handleLoginCallback, so
	 * startTokenUpdater returns early if it is invoked in that window.
	 */
	boolean tokenUpdateEnabled = true;
	// handler for access token updating
	Handler tokenUpdateHandler = null;
	// timer thread for access token updating
	Timer tokenUpdateTimer = null;
	
	// credentials management
	// credentials for current session
	private OAuthCredentials credentials;
	
	// dialogs and views
	// login dialog
	private LoginDialog loginDialog;
	/**
	 * Inflated splash layout; it stays null until showSplashScreen runs, and hideSplashScreen
	 * checks it before hiding.
	 */
	View splashView = null;
	/**
	 * Posts the splash-complete notice two seconds after the splash is shown.
	 */
	Handler splashHandler;
	
	/**
	 * Stays false until the first resumeLogin finishes, so the session re-check runs only on later
	 * resumes.
	 */
	boolean resumed = false;
	
	public JPLoginController() throws SDKException {
		super();
		Logger.verbose("JPLoginController", "constructor of JPLoginController called");
		// The login dialog is created once per controller from the activity current at
		// construction, and every loadUrl in this class goes through it.
		loginDialog = new LoginDialog(CurrentActivityHolder.getInstance().getActivity());
		credentials = new OAuthCredentials();
	}
	
	/**
	 * Set the consumer key and secret for the current session.
	 */
	public final void setConsumerInfo(String consumerKey, String consumerSecret) {
		Logger.verbose("JPLoginController", "on setConsumerInfo(" + consumerKey + ")");
		// The key and secret are read through credentials when the auth URLs are signed, so they
		// must be set before checkLoginStatus, requestAccessToken or a resume re-check.
		credentials.setConsumerKey(consumerKey);
		credentials.setConsumerSecret(consumerSecret);
	}
	
	/**
	 * Clear the auth token from memory
	 */
	private void clearAuthToken() {
		Logger.debug("JPLoginController", "on clearAuthToken()");
		// Empty strings, not null, mark "no token"; handleLoginCallback tests getToken().length()
		// == 0 against this.
		credentials.setToken("");
		credentials.setTokenSecret("");
	}
	
	/**
	 * Sets the current auth token.
	 *
	 * @param token auth token to use
	 * @param tokenSecret secret for the auth token
	 * @param expiresIn seconds until expiration
	 */
	@Override
	public final void setAuthToken(String token, String tokenSecret, int expiresIn) {
		Logger.debug("JPLoginController", "on setAuthToken(" + token + ")");
		credentials.setToken(token);
		credentials.setTokenSecret(tokenSecret);
		// Restarts the refresh timer from this token's lifetime, unless tokenUpdateEnabled is
		// false at that moment.
		startTokenUpdater(expiresIn);
	}
	
	/**
	 * Called when SDK is freshly opened to check the login status.
	 * Overwrites everything as if a new user just logged in
	 *
	 * @throws SDKException on failure
	 */
	@Override
	public final void checkLoginStatus() throws SDKException {
		Logger.verbose("JPLoginController", "checking login status");
		// clear out old credentials
		clearAuthToken();
		// Cookies are set before the URL is loaded, so the web view sends the device and app
		// identity with the request.
		setupSessionCookies();
		String encodedNgcoreVersion = "";
		String encodedPackageName = "";
		// If encoding fails, both values stay empty strings; Java requires UTF-8 support, so this
		// catch is not expected to run.
		try {
			encodedNgcoreVersion = URLEncoder.encode("native-android", "UTF-8");
			encodedPackageName =
					URLEncoder.encode(CurrentActivityHolder.getInstance().getActivity().getComponentName().getPackageName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		String urlCheck = ServerConfig.getInstance().getAuthUrl() + "/_sdk_chk_and_auth";
		OAuthQuerySigner oauthManager = new OAuthQuerySigner();
		// ON_LAUNCH gives on_launch=1 and empty values for the other three flags; the bundle
		// identifier and SDK type go into the same map, so they are signed together with the
		// flags.
		TreeMap<String, String> params = buildStateParams(State.ON_LAUNCH);
		params.put("SP_SDK_BUNDLE_IDENTIFIER", encodedPackageName);
		params.put("SP_SDK_TYPE", encodedNgcoreVersion);
		oauthManager.setCredentials(credentials);
		oauthManager.sign("GET", urlCheck, params);
		String url = urlCheck + "?" + oauthManager.toQueryString();
		
		// The check loads invisibly with no progress indicator and with timeout and delayNextLoad
		// both on, unlike the token request below, where both are off.
		LoginFlags option = new LoginFlags();
		option.visible = false;
		option.progressEnabled = false;
		option.timeoutEnabled = true;
		option.delayNextLoad = true;
		loadUrl(url, option);
	}
	
	/**
	 * Sends the access token request based on the current state.
	 *
	 * @param state the state that is responsible for the request.
	 *
	 * @throws SDKException on failure
	 */
	public final void requestAccessToken(final State state) throws SDKException {
		// The token pair is cleared before signing, so the signer sees empty token fields rather
		// than the old token.
		Logger.debug("JPLoginController", "getting access token");
		// clear out old credentials
		clearAuthToken();
		setupSessionCookies();
		String urlAuth = ServerConfig.getInstance().getAuthUrl() + "/_sdk_auth";
		OAuthQuerySigner oauthManager = new OAuthQuerySigner();
		TreeMap<String, String> params = buildStateParams(state);
		// oauth_callback is added to the map before signing, so it is covered by the signature
		// like the state flags.
		params.put("oauth_callback", "ngcore:///oauth_callback");
		oauthManager.setCredentials(credentials);
		oauthManager.sign("GET", urlAuth, params);
		String url = urlAuth + "?" + oauthManager.toQueryString();
		
		LoginFlags option = new LoginFlags();
		option.visible = false;
		option.progressEnabled = false;
		option.timeoutEnabled = false;
		option.delayNextLoad = false;
		loadUrl(url, option);
	}
	
	/**
	 * Every state writes all four keys, with "1" for the matching one and empty strings for the
	 * rest; for example, ON_RESUME gives on_login='', on_launch='', on_resume='1',
	 * on_game_init=''.
	 */
	private static TreeMap<String, String> buildStateParams(final State state) {
		TreeMap<String, String> result = new TreeMap<String, String>();
		result.put("on_login", state == State.ON_LOGIN ? "1" : "");
		result.put("on_launch", state == State.ON_LAUNCH ? "1" : "");
		result.put("on_resume", state == State.ON_RESUME ? "1" : "");
		result.put("on_game_init", state == State.ON_INIT ? "1" : "");
		return result;
	}
	
	/**
	 * Set up session cookies for web view rendering.
	 */
	@Override
	public final void setupSessionCookies() {
		// The device id is passed through StringEncoder before it goes into a cookie value; the
		// app id and package name are written unchanged.
		String encodedDeviceId = StringEncoder.encode(RalnevanPlatform.getInstance().getDeviceId());
		String gameConsumerKey = RalnevanPlatform.getInstance().getAppId();
		int versionCode = RalnevanPlatform.getInstance().getVersionCode();
		
		String urlBase;
		String domain;
		// If ServerConfig throws, no cookie is set at all and the method returns quietly, leaving
		// whatever cookies already exist.
		try {
			urlBase = ServerConfig.getInstance().getAuthUrl() + "/";
			domain = "." + ServerConfig.getInstance().getHostUrl();
		} catch (SDKException e) {
			Logger.info("JPLoginController", "ServerConfig is not initialized:", e);
			return;
		}
		
		// All cookies are set against the auth URL but scoped to the host with a leading dot; for
		// example, host a.b gives domain=.a.b, so subdomains of the host receive them too.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(urlBase, "SP_SDK_DEVICE_ID=" + encodedDeviceId + ";domain=" + domain);
		cookieManager.setCookie(urlBase, "SP_SDK_TYPE=native-android;domain=" + domain);
		cookieManager.setCookie(urlBase, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + domain);
		cookieManager.setCookie(urlBase, "SP_SDK_GAME_ID=" + gameConsumerKey + ";domain=" + domain);
		String packageName = CurrentActivityHolder.getInstance().getActivity().getComponentName().getPackageName();
		cookieManager.setCookie(urlBase, "SP_SDK_ANDROID_PACKAGE=" + packageName + ";domain=" + domain);
		cookieManager.setCookie(urlBase, "SP_SDK_BUNDLE_IDENTIFIER=" + packageName + ";domain=" + domain);
		cookieManager.setCookie(urlBase, "SP_SDK_APP_IDENTIFIER=android:" + packageName + ";domain=" + domain);
		// SP_SDK_A_ID carries the literal text android_id, not a device value.
		cookieManager.setCookie(urlBase, "SP_SDK_A_ID=android_id;domain=" + domain);
		cookieManager.setCookie(urlBase, "SP_SDK_VERSION_CODE=" + versionCode + ";domain=" + domain);
		
		Logger.debug(urlBase, cookieManager.getCookie(urlBase));
	}
	
	/**
	 * Log the user in, or reauthenticate after an access token refresh.
	 *
	 * @throws SDKException on failure
	 */
	@Override
	public final synchronized void showLoginDialog() throws SDKException {
		// remove dialog if open
		if (loginDialog != null) {
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
		}
		
		// sso=begin starts the single-sign-on flow; resumeLogin later loads sso=end with the token
		// taken from the returning intent.
		setupSessionCookies();
		String startUrl = ServerConfig.getInstance().getAuthUrl() + "/_lg?sso=begin";
		
		LoginFlags option = new LoginFlags();
		// Unlike the background requests, this load is visible and shows progress.
		option.visible = true;
		option.progressEnabled = true;
		option.timeoutEnabled = true;
		option.delayNextLoad = false;
		loadUrl(startUrl, option);
	}
	
	/**
	 * Synchronized like showLoginDialog, so a dismiss and a reopen of the shared dialog do not
	 * interleave.
	 */
	private synchronized void dismissLoginDialog() {
		if (loginDialog != null) {
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
		}
	}
	
	/**
	 * Called when login has completed; requests an access token.
	 */
	@Override
	public final void onLoginComplete() {
		dismissLoginDialog();
		
		try {
			// A successful login leads straight into a token request flagged on_login=1; a config
			// failure is only logged, and the session is left without a token.
			requestAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			Logger.info("JPLoginController", "getAccessToken error:", e);
		}
	}
	
	/**
	 * Handles a login callback URL.
	 *
	 * @param url url string to process
	 */
	@Override
	public final void handleLoginCallback(String url) throws SDKException {
		// The branch depends on keys in the bundle, tested in the order please_login,
		// login_complete, credentialsInfo, already_login; a URL with none of them only records
		// user_id.
		Bundle urlBundle = UrlParams.parseUrl(url);
		Logger.verbose("JPLoginController", "urlBundle=" + urlBundle);
		
		String userId = urlBundle.getString("user_id");
		// user_id is stored before the branching, whichever branch runs next.
		if (userId != null) {
			storeUserId(userId);
		}
		
		if (urlBundle.containsKey("please_login")) {
			Logger.verbose("JPLoginController", "please_login received");
			// other_user restarts the sso=begin flow in the visible dialog; without it, native
			// code is told that login is required and nothing is loaded.
			if (urlBundle.containsKey("other_user")) {
				String startUrl = ServerConfig.getInstance().getAuthUrl() + "/_lg?sso=begin";
				
				LoginFlags option = new LoginFlags();
				option.visible = true;
				option.progressEnabled = true;
				option.timeoutEnabled = true;
				option.delayNextLoad = false;
				loadUrl(startUrl, option);
			} else {
				try {
					JSONObject methodJson = new JSONObject();
					// The method is sent as the enum's ordinal number, so the value depends on the
					// declaration order of JPLoginFunctions.
					methodJson.put("method", JNIProxy.JPLoginFunctions.ON_LOGIN_REQUIRED.ordinal());
					String jsonResult = JNIProxy.callNativeJPLogin(methodJson.toString());
					Logger.verbose("JPLoginController", "onLoginRequired returns " + jsonResult);
				} catch (Exception e) {
					Logger.info("JPLoginController", "json serialize error:", e);
				}
			}
		} else if (urlBundle.containsKey("login_complete")) {
			Logger.verbose("JPLoginController", "login_complete: user_id=[" + userId + "]");
			onLoginComplete();
		} else if (urlBundle.containsKey("credentialsInfo")) {
			Logger.verbose("JPLoginController", "updating credentials info...");
			String credentialsInfo = urlBundle.getString("credentialsInfo");
			String appInfo = urlBundle.getString("appInfo");
			
			// clear out old credentials
			credentials.setToken("");
			credentials.setTokenSecret("");
			
			// The refresh timer is disabled only around the native credentials parse and is
			// re-enabled right after, even if that call throws, because the catch does not
			// rethrow.
			tokenUpdateEnabled = false;
			try {
				JSONObject methodJson = new JSONObject();
				methodJson.put("method", JNIProxy.JPLoginFunctions.PARSE_CREDENTIALS_INFO.ordinal());
				methodJson.put("credentials_info", credentialsInfo);
				JNIProxy.callNativeJPLogin(methodJson.toString());
			} catch (Exception e) {
				Logger.info("JPLoginController", "json serialize error:", e);
			}
			tokenUpdateEnabled = true;
			
			try {
				JSONObject methodJson = new JSONObject();
				methodJson.put("method", JNIProxy.JPLoginFunctions.PARSE_APP_INFO.ordinal());
				methodJson.put("app_info", appInfo);
				String jsonResult = JNIProxy.callNativeJPLogin(methodJson.toString());
				Logger.verbose("JPLoginController", "parseAppInfo returns " + jsonResult);
			} catch (Exception e) {
				Logger.info("JPLoginController", "json serialize error:", e);
			}
			
			dismissLoginDialog();
			
			// If the token is still empty, nothing set one during the native parse; otherwise
			// native code is notified with a fixed lifetime of 3600 seconds and empty app info.
			if (credentials.getToken().length() == 0) {
				Logger.error("JPLoginController", "No valid credential tokens.");
			} else {
				notifyTokenUpdated(credentials.getToken(), credentials.getTokenSecret(), 3600, "");
			}
		} else if (urlBundle.containsKey("already_login")) {
			Logger.verbose("JPLoginController", "already_login: user_id=[" + userId + "]");
			// Has the same outcome as login_complete: the dialog is closed and a token is
			// requested with on_login=1.
			dismissLoginDialog();
			Logger.verbose("JPLoginController", "already_login received");
			dismissLoginDialog();
			try {
				requestAccessToken(State.ON_LOGIN);
			} catch (SDKException e) {
				Logger.info("JPLoginController", "getAccessToken error:", e);
			}
		}
	}
	
	/**
	 * Called when a token is received.
	 *
	 * @param url url string to process
	 */
	@Override
	public final void handleTokenUpdateResponse(String url) {
		// The dialog is dismissed before parsing, so it closes even if the parsing below throws.
		dismissLoginDialog();
		
		Bundle urlBundle = UrlParams.parseUrl(url);
		
		String userId = urlBundle.getString("user_id");
		if (userId != null) {
			storeUserId(userId);
		}
		
		String token = urlBundle.getString("oauth_token");
		String tokenSecret = urlBundle.getString("oauth_token_secret");
		// oauth_expires_in must be present and numeric; otherwise Integer.parseInt throws
		// NumberFormatException, and nothing in this method catches it.
		int expiresIn = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
		String appInfo = urlBundle.getString("app_info");
		Logger.verbose("JPLoginController", "at handleTokenUpdateResponse:token"
				+ token + ":appInfo:" + appInfo);
		// The token is only handed to native code here; credentials and the refresh timer change
		// only if setAuthToken is called.
		notifyTokenUpdated(token, tokenSecret, expiresIn, appInfo);
	}
	
	/**
	 * Assists in URL handling
	 */
	@Override
	public final void handleLoginRedirect(String url) throws SDKException {
		// Redirects are processed exactly like callbacks.
		handleLoginCallback(url);
	}
	
	@Override
	public final void closeDialog() throws SDKException {
		dismissLoginDialog();
	}
	
	/**
	 * Assists in URL handling
	 */
	@Override
	public final void handleCanLaunch(String url) {
		Bundle urlBundle = UrlParams.parseUrl(url);
		Logger.debug("JPLoginController", "urlBundle=" + urlBundle);
		
		// Without a url parameter nothing is loaded, so the page's can_launch function is never
		// called.
		if (urlBundle.containsKey("url")) {
			Uri uri = Uri.parse(urlBundle.getString("url"));
			
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
			// Collects the packages of installed activities that can view the URL, with no match
			// flags.
			List<ResolveInfo> installAppList =
					CurrentActivityHolder.getInstance().getActivity().getPackageManager().queryIntentActivities(intent, 0);
			Logger.debug("JPLoginController", "installAppList" + installAppList);
			List<String> packageNameList = new ArrayList<String>();
			for (ResolveInfo info : installAppList) {
				packageNameList.add(info.activityInfo.packageName);
			}
			String packageName = null;
			String packages;
			String packageNameDict[] = null;
			
			if (urlBundle.containsKey("packages")) {
				packages = urlBundle.getString("packages");
				if (packages != null && packages.length() > 0) {
					// packages is a colon-separated list, for example "a.one:b.two".
					packageNameDict = packages.split(":");
				}
			}
			
			int callbackValue = 0;
			if (packageNameDict != null) {
				// packages given by the browser: report the 1-based index of the first installed one
				for (int i = 0; i < packageNameDict.length; i++) {
					packageName = packageNameDict[i];
					Logger.debug("JPLoginController", "packageName=" + packageName);
					if (packageNameList.contains(packageName)) {
						// For example, packages "x:y:z" with only y installed gives 2; if none is
						// installed, the value stays 0.
						callbackValue = i + 1;
						break;
					}
				}
			} else if (packageNameList.size() > 0) {
				// no packages given: any installed app handling the URL will do
				callbackValue = 1;
			}
			
			// The answer goes back to the page by loading a javascript: URL that calls can_launch
			// with the number.
			String javascriptCallback = "javascript:can_launch(" + callbackValue + ");";
			LoginFlags option = new LoginFlags();
			option.visible = false;
			option.progressEnabled = true;
			option.timeoutEnabled = true;
			option.delayNextLoad = false;
			loadUrl(javascriptCallback, option);
		}
	}
	
	/**
	 * Assists in URL handling
	 */
	@Override
	public final void handleNgcoreCommand(String url) {
		Bundle urlBundle = UrlParams.parseUrl(url);
		Logger.debug("JPLoginController", "urlBundle=" + urlBundle);
		
		if (urlBundle.containsKey("url")) {
			final Activity activity = CurrentActivityHolder.getInstance().getActivity();
			
			String commandURL = urlBundle.getString("url");
			
			Uri uri = Uri.parse(commandURL);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
			String appId = RalnevanPlatform.getInstance().getAppId();
			// A URL using this app's own scheme, "ralnevan-jp-" plus the app id, means control
			// returned here: the platform is told, and login completion runs, which requests a
			// token.
			if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
				try {
					LoginController hc = LoginController.getInstance();
					RalnevanPlatform.getInstance().onAppSchemeLaunched();
					hc.onLoginComplete();
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else {
				// generate out url and intent
				if (intent.getScheme().equals("ralnevan-jp")) {
					// add this app's packageName
					commandURL = commandURL + "&packageName=" + activity.getPackageName();
					// The intent is rebuilt because the URI changed; for example, a URL ending in
					// "?a=1" becomes "?a=1&packageName=" followed by this app's package name.
					uri = Uri.parse(commandURL);
					intent = new Intent(Intent.ACTION_VIEW, uri);
				}
				Logger.debug("JPLoginController", "handleNgcoreCommand out uri=" + uri);
				Logger.debug("JPLoginController", "handleNgcoreCommand out intent=" + intent);
				
				// if the packagename of apps having the intent is in packages,
				// -> change intent.packagename and start it.
				List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(intent, 0);
				Logger.debug("JPLoginController", "installAppList" + installAppList);
				List<String> packageNameList = new ArrayList<String>();
				for (ResolveInfo info : installAppList) {
					packageNameList.add(info.activityInfo.packageName);
					Logger.debug("JPLoginController", " packageNameList.add(" + info.activityInfo.packageName);
				}
				String packages;
				String packageNameDict[] = null;
				if (urlBundle.containsKey("packages")) {
					packages = urlBundle.getString("packages");
					if (packages != null && packages.length() > 0) {
						packageNameDict = packages.split(":");
					}
				}
				// With packages given, the first listed package that is also installed gets the
				// intent pinned to it and started, and if none match, nothing starts; without
				// packages, the intent starts only when some installed app resolves it.
				if (packageNameDict != null) {
					for (int i = 0; i < packageNameDict.length; i++) {
						String packageName = packageNameDict[i];
						Logger.debug("JPLoginController", "startActivity packageName=" + packageName);
						if (packageNameList.contains(packageName)) {
							Logger.debug("JPLoginController", "startActivity packageName found");
							intent.setPackage(packageName);
							activity.startActivity(intent);
							break;
						}
					}
				} else {
					if (packageNameList.size() > 0) {
						activity.startActivity(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Sends the user id to native code and also sets it as the platform tag; the tag is set even
	 * when the native call fails.
	 */
	private static void storeUserId(final String userId) {
		try {
			JSONObject methodJson = new JSONObject();
			methodJson.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
			methodJson.put("user_id", userId);
			String jsonResult = JNIProxy.callNativeJPLogin(methodJson.toString());
			Logger.verbose("JPLoginController", "setUserId returns " + jsonResult);
		} catch (Exception e) {
			Logger.info("JPLoginController", "json serialize error:", e);
		}
		RalnevanPlatform.getInstance().setTag(userId);
	}
	
	/**
	 * Only notifies native code; it touches neither credentials nor the timer.
	 */
	private static void notifyTokenUpdated(final String token, final String tokenSecret,
			final int expiresIn, final String appInfo) {
		try {
			JSONObject methodJson = new JSONObject();
			methodJson.put("method", JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED.ordinal());
			methodJson.put("token", token);
			methodJson.put("token_secret", tokenSecret);
			methodJson.put("expires_in", expiresIn);
			methodJson.put("app_info", appInfo);
			String jsonResult = JNIProxy.callNativeJPLogin(methodJson.toString());
			Logger.verbose("JPLoginController", "onTokenUpdated returns " + jsonResult);
		} catch (Exception e) {
			Logger.info("JPLoginController", "json serialize error:", e);
		}
	}
	
	/**
	 * Start updating tokens for keep it valid.<br>
	 * If the current token updater has been started and not stopped, it will be stopped.<br>
	 * Interval of token update is three quarters of the expiration time.
	 *
	 * @param expiresIn seconds until expiration
	 */
	private synchronized void startTokenUpdater(final int expiresIn) {
		// Returns without touching an existing timer, so a running refresh keeps its old interval.
		if (!tokenUpdateEnabled) {
			Logger.warn("JPLoginController", "kickTokenUpdater() called, but this is disabled.");
			return;
		}
		
		// Only one timer runs at a time: any earlier one is cancelled before a new one is made.
		if (tokenUpdateTimer != null) {
			stopTokenUpdater();
		}
		
		// A Handler built with no arguments binds to the calling thread's looper, so the refresh
		// request runs on that thread rather than on the timer thread.
		tokenUpdateHandler = new Handler();
		final Handler updateHandler = tokenUpdateHandler;
		// false makes the timer thread a non-daemon thread.
		tokenUpdateTimer = new Timer(false);
		// Three quarters of the lifetime in milliseconds; for example, expiresIn 3600 gives
		// 1000*3600*0.75 = 2,700,000 ms, or 45 minutes, and the first run waits that long, with
		// later runs repeating at the same fixed rate.
		long interval = (long) (1000 * expiresIn * 0.75);
		
		final TimerTask updateTask = new TimerTask() {
			@Override
			public void run() {
				updateHandler.post(new Runnable() {
					public void run() {
						try {
							Logger.debug("JPLoginController", "The access token updating now...");
							// Each refresh clears the stored token before its request goes out and
							// sends no state flag.
							requestAccessToken(State.DEFAULT);
						} catch (SDKException e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		
		tokenUpdateTimer.scheduleAtFixedRate(updateTask, interval, interval);
	}
	
	/**
	 * cancel ends the timer thread and its scheduled task; both fields are nulled, so a later
	 * startTokenUpdater creates fresh ones.
	 */
	private synchronized void stopTokenUpdater() {
		if (tokenUpdateTimer != null) {
			Logger.debug("JPLoginController", "Stop tokenUpdater.");
			tokenUpdateTimer.cancel();
			tokenUpdateTimer.purge();
			tokenUpdateHandler = null;
			tokenUpdateTimer = null;
		}
	}
	
	/*
	 * splash screen section
	 */
	
	public final void showSplashScreen(int layoutId) {
		Logger.verbose("JPLoginController", "showing splash screen");
		Activity activity = CurrentActivityHolder.getInstance().getActivity();
		// The layout is added over the current content and fills the parent; hideSplashScreen only
		// makes it invisible and never removes it.
		splashView = activity.getLayoutInflater().inflate(layoutId, null);
		activity.addContentView(splashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		splashHandler = new Handler();
		// The splash-complete notice fires after a fixed 2000 ms, whatever the state of the login.
		splashHandler.postDelayed(new Runnable() {
			public void run() {
				RalnevanPlatform.getInstance().notifySplashComplete();
			}
		}, 2000L);
	}
	
	@Override
	public final void hideSplashScreen() {
		Logger.verbose("JPLoginController", "hides splash screen");
		if (splashView != null) {
			splashView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Splits "a=1; b=2; c" into a=1, b=2 and c=''; a cookie whose value contains '=' splits into
	 * more than two parts and is left out of the map.
	 */
	private static HashMap<String, String> parseCookies(final String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieString = cookieManager.getCookie(url);
		HashMap<String, String> result = new HashMap<String, String>();
		if (cookieString != null) {
			String[] cookies = cookieString.split(";");
			for (String cookie : cookies) {
				String[] nameValue = cookie.split("=");
				if (nameValue.length == 1) {
					result.put(nameValue[0].trim(), "");
				}
				if (nameValue.length == 2) {
					result.put(nameValue[0].trim(), nameValue[1].trim());
				}
			}
		}
		return result;
	}
	
	private static void eraseSdkCookie() {
		String urlBase;
		String domain;
		try {
			urlBase = "http://" + ServerConfig.getInstance().getHostUrl() + "/";
			domain = "." + ServerConfig.getInstance().getHostUrl();
		} catch (SDKException e) {
			Logger.info("JPLoginController", "eraseSdkCookie error:", e);
			return;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		Logger.debug("JPLoginController", "cookies pre:" + cookieManager.getCookie(urlBase));
		HashMap<String, String> parsedCookie = parseCookies(urlBase);
		// Each cookie is overwritten with an expiry date in 1970 on the host domain, and
		// removeExpiredCookie then drops them.
		for (String key : parsedCookie.keySet()) {
			Logger.verbose("JPLoginController", "removing:" + key);
			cookieManager.setCookie(urlBase, key + "=null;"
					+ "expires=Thu, 01 Jan 1970 00:00:00 GMT;"
					+ "domain=" + domain);
		}
		cookieManager.removeExpiredCookie();
		Logger.debug("JPLoginController", "cookies post:" + cookieManager.getCookie(urlBase));
	}
	
	@Override
	public final void logout() {
		// clear out old credentials
		credentials.setToken("");
		credentials.setTokenSecret("");
		
		// The token is cleared and the refresh stopped first, so no timed request runs during
		// logout.
		stopTokenUpdater();
		
		// clear user id
		RalnevanPlatform.getInstance().setTag("");
		
		// delete user session
		try {
			JSONObject methodJson = new JSONObject();
			methodJson.put("method", JNIProxy.JPLoginFunctions.DELETE_USER_SESSION.ordinal());
			JNIProxy.callNativeJPLogin(methodJson.toString());
		} catch (Exception e) {
			Logger.info("JPLoginController", "json serialize error:", e);
		}
		
		// remove the SDK cookies
		eraseSdkCookie();
		
		Logger.verbose("JPLoginController", "logouting...");
		// The SDK identity cookies are set again right after being erased, so the logout request
		// still carries the device and app identity.
		setupSessionCookies();
		
		String logoutUrl;
		try {
			// If the auth URL cannot be built, local state is already cleared but no server logout
			// is loaded.
			logoutUrl = ServerConfig.getInstance().getAuthUrl() + "/_logout";
		} catch (SDKException e) {
			e.printStackTrace();
			return;
		}
		
		LoginFlags option = new LoginFlags();
		option.visible = false;
		option.progressEnabled = true;
		option.timeoutEnabled = true;
		option.delayNextLoad = false;
		loadUrl(logoutUrl, option);
	}
	
	@Override
	public final void resumeLogin() {
		Intent intent = CurrentActivityHolder.getInstance().getActivity().getIntent();
		Logger.debug("JPLoginController", "onResume() intent=" + intent);
		Logger.debug("JPLoginController", "onResume() data=" + intent.getDataString());
		Bundle extras = intent.getExtras();
		
		Logger.debug("JPLoginController", "Invoking intent=" + intent.toString());
		Logger.debug("JPLoginController", "Intent data=" + intent.getDataString());
		Logger.debug("JPLoginController", "Intent extras=" + intent.getExtras());
		if (extras != null) {
			for (String key : intent.getExtras().keySet()) {
				Logger.debug("JPLoginController", key + ":" + intent.getExtras().get(key).toString());
			}
		}
		
		if (extras != null) {
			Logger.debug("JPLoginController", "onResume() uri=" + extras.getString("uri"));
			try {
				// A uri extra carries the sso token back; for example, a query of token=abc&x=1
				// loads the auth URL plus "/_lg?sso=end&token=abc" visibly, and the method returns
				// without the resume re-check.
				if (extras.getString("uri") != null) {
					// A uri with no query makes getQuery return null, so parseQuery throws; the
					// outer catch logs this, and the resume continues below.
					String token = parseQuery(new URI(extras.getString("uri")).getQuery()).get("token");
					
					String url;
					try {
						url = ServerConfig.getInstance().getAuthUrl() + "/_lg?sso=end&token=" + token;
					} catch (SDKException e) {
						e.printStackTrace();
						return;
					}
					
					LoginFlags option = new LoginFlags();
					option.visible = true;
					option.progressEnabled = true;
					option.timeoutEnabled = true;
					option.delayNextLoad = false;
					loadUrl(url, option);
					return;
				}
			} catch (Exception e) {
				Logger.info("JPLoginController", "failed to get token", e);
			}
		}
		
		// An API-call bundle is only logged and then removed from the intent, so the next resume
		// does not see it again.
		Bundle bundle = intent.getBundleExtra("RALNEVAN_API_CALL");
		if (bundle != null) {
			Logger.warn("JPLoginController", "NOT IMPLEMENTED YET!  onResume() bundle=" + bundle.toString());
			intent.removeExtra("RALNEVAN_API_CALL");
		}
		
		// on every resume after the first one, re-check the session
		if (resumed) {
			// Signed like checkLoginStatus but sent to _sdk_chk2 with on_resume=1, and without
			// clearing the current token first, so it is signed with the token held now.
			try {
				Logger.debug("JPLoginController", "getting access token");
				setupSessionCookies();
				String urlAuth = ServerConfig.getInstance().getAuthUrl() + "/_sdk_chk2";
				OAuthQuerySigner oauthManager = new OAuthQuerySigner();
				TreeMap<String, String> params = buildStateParams(State.ON_RESUME);
				oauthManager.setCredentials(credentials);
				oauthManager.sign("GET", urlAuth, params);
				String url = urlAuth + "?" + oauthManager.toQueryString();
				
				LoginFlags option = new LoginFlags();
				option.visible = false;
				option.progressEnabled = false;
				option.timeoutEnabled = true;
				option.delayNextLoad = true;
				loadUrl(url, option);
			} catch (SDKException e) {
				Logger.debug("JPLoginController", "updateAccessToken() failed.", e);
			}
		}
		// Set after the first pass, so the first resume skips the re-check.
		resumed = true;
	}
	
	/**
	 * Splits "a=1&b&c=2" into a=1, b='' and c=2; values are not URL-decoded, and a later duplicate
	 * key replaces an earlier one.
	 */
	private static Map<String, String> parseQuery(final String query) {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			map.put(param.split("=")[0], param.split("=").length > 1 ? param.split("=")[1] : "");
		}
		
		return map;
	}
	
	private void loadUrl(String url, final LoginFlags option) {
		Logger.debug("JPLoginController", "loading url:" + url);
		// Every load in this class goes through the single dialog made in the constructor, with
		// flags that say how the page is shown.
		loginDialog.loadUrl(url, option);
	}
	
	@Override
	public final void loginWithUsernameAndPassword(final String userName, final String password) {
		try {
			JSONObject methodJson = new JSONObject();
			// Uses the general callNative channel with NativeFunctions, not the JP login channel
			// used everywhere else in this class.
			methodJson.put("method", JNIProxy.NativeFunctions.LOGIN_WITH_USERNAME_AND_PASSWORD.ordinal());
			methodJson.put("username", userName);
			methodJson.put("password", password);
			JNIProxy.callNative(methodJson.toString());
		} catch (Exception e) {
			Logger.info("JPLoginController", "json serialize error:", e);
		}
	}
}
