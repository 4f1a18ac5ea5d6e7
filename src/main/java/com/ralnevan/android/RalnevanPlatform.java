/*
 * Holds the SDK's process-wide platform state in a lazily created singleton. initialize records
 * the activity, device id, carrier and app version and creates the listener map. In the US region
 * only, it also installs the US server config, dialog service and login controller, stores the
 * OAuth credentials and starts the purchase retry. Listeners get ObjectRegistry ids that are
 * passed to native code through JNIProxy, and notifySplashComplete calls each of them. onResume
 * and onPause report session start and end through AnalyticsHelper, and markPending suppresses the
 * reports around one resume.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.usbilling.AnalyticsHelper;
import com.ralnevan.android.usbilling.Localization;
import com.ralnevan.android.usbilling.LoginController;
import com.ralnevan.android.usbilling.PurchaseManager;
import com.ralnevan.android.usbilling.SessionHandler;
import com.ralnevan.android.usbilling.UsDialogService;
import com.ralnevan.android.usbilling.UsServerConfig;
import com.ralnevan.android.us.screens.LoginScreenManager;
import com.ralnevan.android.us.style.StyleRegistry;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.ObjectRegistry;
import com.selvolix.gamejs.ui.UiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RalnevanPlatform class provides an interface to access Ralnevan domain
 * object.
 */
public final class RalnevanPlatform {
	public interface PlatformExtension {
	}

	/**
	 * Created by the first getInstance call and never cleared by this class.
	 */
	private static RalnevanPlatform instance = null;
	private PlatformExtension extension;

	private String appId;
	private String deviceId;
	private String carrierName;
	private int versionCode;
	private String versionName;
	private Activity activity;
	private int splashLayoutId, closeButtonResourceId, balanceIconResourceId, usBalanceIconResourceId;
	private String tag;

	private Ralnevan.MarketCode marketCode = Ralnevan.MarketCode.RALNEVAN;

	private boolean initialized = false;

	/**
	 * Maps each registered listener to the ObjectRegistry id that was also sent to native code.
	 */
	HashMap<Ralnevan.PlatformListener, String> listeners = null;

	/**
	 * Set by markPending and cleared by the next onResume; while it is set, onPause skips the
	 * session-end report.
	 */
	boolean pendingResume = false;
	/**
	 * Starts true and follows the latest onResume or onPause call.
	 */
	boolean resumed = true;
	boolean splashShown = false;

	public static RalnevanPlatform getInstance() {
		if (instance == null) {
			// Created on first use; every later call returns the same object.
			instance = new RalnevanPlatform();
		}
		return instance;
	}

	/**
	 * Call this before initialize. initialize passes splashLayoutId on to the login controller, and
	 * the value is still 0 if this has not run.
	 */
	public final void setResourceIds(int splashLayoutId, int closeButtonResourceId, int balanceIconResourceId, int usBalanceIconResourceId) {
		this.splashLayoutId = splashLayoutId;
		this.closeButtonResourceId = closeButtonResourceId;
		this.balanceIconResourceId = balanceIconResourceId;
		this.usBalanceIconResourceId = usBalanceIconResourceId;
	}

	public final int getSplashLayoutId() {
		return splashLayoutId;
	}

	public final int getCloseButtonResourceId() {
		return closeButtonResourceId;
	}

	public final int getUsBalanceIconResourceId() {
		return usBalanceIconResourceId;
	}

	/**
	 * The third value of Ralnevan.registerResources.
	 */
	public final int getBalanceIconResourceId() {
		return balanceIconResourceId;
	}

	/**
	 * The application's label, as the launcher shows it.
	 */
	public final String getGameName() {
		// Needs the activity stored by initialize, because activity is null before that.
		return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
	}

	public final void checkExtension() throws SDKException {
	}

	public final void verifyExtension() throws SDKException {
	}

	/**
	 * Must run before addListener, removeListener or notifySplashComplete, since listeners stays
	 * null until this method sets it. A failure during controller or purchase setup is only
	 * logged, and initialized still ends up true. Outside the US region only the device and app
	 * details and the listeners are set here: the engine's INITIALIZE_JAVA sets up the region and
	 * marks the platform initialized.
	 */
	public final void initialize(Activity act, final String appId, Ralnevan.ServerMode serverMode,
			String oAuthConsumerKey, String oAuthConsumerSecret, Ralnevan.Region region) {
		this.activity = act;
		this.appId = appId;

		// The parsed config is only logged below; a missing or invalid file gives null.
		JSONObject config = readDebugConfig();

		// The presence of this file alone, whatever it contains, turns on debug logging.
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug";
		if (new File(filePath).exists()) {
			Logger.enableDebug();
		}

		Logger.verbose("Platform", "developmentConfig:" + config);

		TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The id falls back from the telephony device id to the Wi-Fi MAC address, and to a fixed
		// literal when both are null, so every device in that last case reports the same id.
		String tid = tMgr.getDeviceId();
		if (tid != null) {
			this.deviceId = tid;
		} else {
			WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String macAddress = wifiInfo.getMacAddress();
			if (macAddress != null) {
				this.deviceId = macAddress;
			} else {
				Logger.error("Platform", "device has no Telephony or Wifi id");
				this.deviceId = "DEAD-BEEF";
			}
		}
		String name = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		// A null or empty operator name is recorded as unknown.
		if (name != null && name.length() > 0) {
			this.carrierName = name;
		} else {
			this.carrierName = "unknown";
		}

		String callerPackage = activity.getPackageName();
		Logger.debug("Platform", "calcAppVersion:Application's package name="
				+ callerPackage);

		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(callerPackage,
					PackageManager.GET_META_DATA);
			this.versionCode = pInfo.versionCode;
			this.versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Platform", "AppVersion error:" + callerPackage, e);
		}

		Logger.debug("Platform", "calcAppVersion:Application version=" + this.versionCode);

		// The map is created before the region check, so the listener methods work in every
		// region.
		listeners = new HashMap<Ralnevan.PlatformListener, String>();
		if (region != Ralnevan.Region.US) {
			return;
		}

		// This only checks that the US asset exists; if it is missing, a toast is shown and setup
		// continues.
		Activity currentActivity = CurrentActivityHolder.getInstance().getActivity();
		try {
			currentActivity.getResources().getAssets().open(
					"ralnevan/us/images/mobagelogotm.png").close();
		} catch (IOException e) {
			Toast.makeText(currentActivity, "resource files for US is missing! ", Toast.LENGTH_LONG)
					.show();
		}

		UsServerConfig conf = new UsServerConfig();
		conf.setServerMode(serverMode);
		// Installed process-wide through ServerConfig, which isRegionUS reads.
		ServerConfig.setInstance(conf);

		UiUtils.init(act);
		StyleRegistry.init(act);
		Localization.load(act);
		AnalyticsHelper.init(act);

		try {
			ConfirmDialogController.setInstance(new UsDialogService());
			LoginController loginController = new LoginController();
			// When initialize runs on the singleton, getInstance() returns this object, so the
			// value is the one setResourceIds stored. The splash is requested before the
			// controller is installed as the package-level LoginController.
			LoginController.showScreen(getInstance().splashLayoutId);
			com.ralnevan.android.LoginController.setInstance(loginController);
			SessionHandler.getInstance().getCredentials().setConsumerKey(oAuthConsumerKey);
			SessionHandler.getInstance().getCredentials().setConsumerSecret(oAuthConsumerSecret);

			PurchaseManager purchaseManager = PurchaseManager.getInstance(act);
			purchaseManager.retryOrphanedPurchases();
		} catch (SDKException e) {
			Logger.error("Platform", "initialize error:", e);
		} catch (Exception e) {
			e.printStackTrace();
		}

		initialized = true;
	}

	public final void markPending() {
		pendingResume = true;
	}

	public final void markInitialized() {
		initialized = true;

	}

	public final boolean isInitialized() {
		return initialized;
	}

	public final String getAppId() {
		return appId;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	/**
	 * A fixed SDK version string, separate from the app's versionName read in initialize.
	 */
	public static String getVersion() {
		return "1.0";
	}

	public final int getVersionCode() {
		return versionCode;
	}

	public final String getVersionName() {
		return versionName;
	}

	/**
	 * Adds a listener to receive Ralnevan platform events.
	 * 
	 * @param listener <code>PlatformListener</code> for callbacks.
	 */
	public final void addListener(Ralnevan.PlatformListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null.");
		}

		// The registry assigns the id, and its decimal string is both the map value and what
		// native code receives, so removeListener can send the same id back.
		String id = Integer.toString(ObjectRegistry.getInstance().add(listener));
		listeners.put(listener, id);
		JNIProxy.sendListenerId(JNIProxy.NativeFunctions.ADD_PLATFORM_LISTENER, id);
	}

	public final void removeListener(Ralnevan.PlatformListener listener) {
		// The id is looked up before the entry is removed, and that one id releases both the
		// registry entry and the native-side listener.
		ObjectRegistry.getInstance().remove(listeners.get(listener));
		JNIProxy.sendListenerId(JNIProxy.NativeFunctions.REMOVE_PLATFORM_LISTENER, listeners.remove(listener));
	}

	public final void notifySplashComplete() {
		// Listeners are called in HashMap key order, which is not the order they were registered.
		Iterator<Ralnevan.PlatformListener> iter = listeners.keySet().iterator();

		while (iter.hasNext()) {
			Ralnevan.PlatformListener listener = iter.next();
			listener.onSplashComplete();
		}
	}

	public static boolean isRegionUS() {
		// Any SDKException from ServerConfig is printed, and the answer falls back to false.
		boolean ret = false;
		try {
			ret = (ServerConfig.getInstance().getRegion() == Ralnevan.Region.US);
		} catch (SDKException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	public final String getTag() {
		return tag;
	}

	public final Ralnevan.MarketCode getMarketCode() {
		return marketCode;
	}

	public final void setMarketCode(Ralnevan.MarketCode marketCode) {
		this.marketCode = marketCode;
	}

	public final void syncMarket() {
		if (extension == null) {
			return;
		}
	}

	/**
	 * Called when the application activity gets resumed.
	 */
	public final void onResume() {
		resumed = true;
		// A pending mark suppresses exactly one session-start report and is cleared here, so each
		// markPending call affects a single resume.
		if (pendingResume) {
			pendingResume = false;
		} else {
			AnalyticsHelper.reportSessionStart();
		}
	}

	/**
	 * Called when the application activity gets paused.
	 */
	public final void onPause() {
		resumed = false;

		// Skipped while a pending mark is set; the mark survives the pause, and the next onResume
		// clears it, also without a report.
		if (!pendingResume) {
			AnalyticsHelper.reportSessionEnd();
		}
	}

	public static void onStopHook() {
	}
	
	public static void resetState() {
		// getExistingInstance is checked first, so destroy runs only when an instance is already
		// present.
		if (PurchaseManager.getExistingInstance() != null) {
			PurchaseManager.destroy();
		}
	}
	
	public static void resetHook() {
	}

	/**
	 * The JP login page opened a URL with this app's own scheme; the login controller closes.
	 */
	public final void onAppSchemeLaunched() {
		Logger.debug("Platform", "app scheme launched");
	}

	public final void markSplashShown() {
		splashShown = true;
	}

	public final void dropExtension() {
		if (extension != null) {
		}

	}

	public static boolean isLongPressMenuSuppressed(KeyEvent event) {
		// Returns true only for one device model when the event is the menu key and carries
		// FLAG_LONG_PRESS; every other event returns false.
		String model = Build.MODEL;
		if (model.equals("SC-03D")) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
					Logger.debug("Platform", model + ":Suppressing LONG PRESS MENU key event.");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads development-mode environment overrides from a .json file in the
	 * external storage "root".
	 *
	 * @return The parsed JSON object, or null if the file is missing or invalid
	 */
	public static JSONObject readDebugConfig() {
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug.internal.json";
		if (!new File(filePath).exists()) {
			Logger.verbose("Platform", "internal config file not found");
			return null;
		}

		// Lines are appended without separators, so the parsed text is the file's lines joined end
		// to end.
		StringBuffer json = new StringBuffer();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(filePath));

			// ready() ends the loop once no more input is buffered or available.
			while (input.ready()) {
				json.append(input.readLine());
			}

		} catch (FileNotFoundException e) {
			Logger.verbose("Platform", "file read error:", e);
		} catch (IOException e) {
			Logger.verbose("Platform", "file read error:", e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Logger.verbose("Platform", "file read error:", e);
				}
			}
		}

		// A read error is only logged, so parsing still runs on whatever text was read; a
		// JSONException leaves null as the result.
		JSONObject configObj = null;
		try {
			configObj = new JSONObject(json.toString());
		} catch (JSONException e) {
			Logger.error("Platform", "json serialize error:", e);
		}

		return configObj;
	}

	public final HashMap<Ralnevan.PlatformListener, String> getListeners() {
		return listeners;
	}

	public static boolean dismissScreen() {
		LoginScreenManager screenManager = LoginScreenManager.getInstance();
		// A screen is popped only when the login screens are visible and more than one is stacked,
		// so the first screen is never popped; true means a screen was removed.
		if (screenManager != null && screenManager.isVisible() && screenManager.getNavController().size() > 1) {
			screenManager.getNavController().pop();
			return true;
		}
		return false;
	}

}
