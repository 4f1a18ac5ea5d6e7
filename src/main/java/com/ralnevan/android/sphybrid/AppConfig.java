/*
 * Loads the app's settings from Android string, boolean and string-array resources into static
 * fields through init, then hands them out through static getters. Every getter reads those static
 * fields, so init must have run before any of them, and nothing else fills the map. The URL
 * getters join a scheme, the game server value and a path entry. getServerType turns the
 * server-type text into a Ralnevan.ServerMode.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app configuration read from the resources.
 */
public class AppConfig {
    /**
     * Config keys
     */
    public static enum ConfigKey {
        APPID,

        CONSUMER_KEY,
        CONSUMER_SECRET,

        SERVER_TYPE,
        REGION,
        GAME_SERVER,

        AUTHORIZE_API_PATH,
        SESSION_API_PATH,
        TOP_PAGE_PATH,

        CREATE_TRANSACTION_API_PATH,
        CLOSE_TRANSACTION_API_PATH,

        AGREEMENT_PATH,
        AGREEMENT_VERSION_API_PATH,
    };

    private static String TAG = "ApaConfig";
    
    /**
     * Keyed by ConfigKey. Each init call replaces it with a fresh HashMap, and it holds an entry
     * only for keys that init put before any resource lookup failed.
     */
    private static Map<ConfigKey, String> sConfigMap;

    private static boolean headerVisible;
    private static boolean footerVisible;
    /**
     * Text searched for inside the appId resource to tell whether the app id is still unset.
     */
    private static String APPKEY_PLACE_HOLDER = "Place Your";

    private static String[] customButtonURLs;

    private AppConfig() {
    }

    /**
     * Returns false when the appId string contains the placeholder text anywhere, and true
     * otherwise; it reads the resource directly, so it works before init.
     */
    public static boolean hasAppConfigured(Activity activity) {

        if (activity.getResources().getString(R.string.appId).indexOf(APPKEY_PLACE_HOLDER) != -1) {
            return false;
        }
        return true;
    }

    /**
     * Reads every config resource in a fixed order. If one is missing, the NotFoundException stops
     * the remaining reads, the stack trace is printed and the activity is finished. Values read so
     * far stay in place, and later ones keep their defaults: missing map entries, false flags and
     * a null array.
     */
    public static void init(Activity activity) {

        try {
            sConfigMap = new HashMap<ConfigKey, String>();
            sConfigMap.put(ConfigKey.APPID, activity.getResources().getString(R.string.appId));
            sConfigMap.put(ConfigKey.SERVER_TYPE, activity.getResources().getString(R.string.serverType));
            sConfigMap.put(ConfigKey.REGION, activity.getResources().getString(R.string.region));
            sConfigMap.put(ConfigKey.CONSUMER_KEY, activity.getResources().getString(R.string.consumerKey));
            sConfigMap.put(ConfigKey.CONSUMER_SECRET, activity.getResources().getString(R.string.consumerSecret));
            sConfigMap.put(ConfigKey.GAME_SERVER, activity.getResources().getString(R.string.gameServer));

            sConfigMap.put(ConfigKey.AUTHORIZE_API_PATH, activity.getResources().getString(R.string.authorizeAPIPath));
            sConfigMap.put(ConfigKey.SESSION_API_PATH, activity.getResources().getString(R.string.sessionAPIPath));
            sConfigMap.put(ConfigKey.TOP_PAGE_PATH, activity.getResources().getString(R.string.topPagePath));

            sConfigMap.put(ConfigKey.CREATE_TRANSACTION_API_PATH, activity.getResources().getString(R.string.createTransactionAPIAPath));
            sConfigMap.put(ConfigKey.CLOSE_TRANSACTION_API_PATH, activity.getResources().getString(R.string.closeTransactionAPIPath));
            sConfigMap.put(ConfigKey.AGREEMENT_PATH, activity.getResources().getString(R.string.agreementPath));
            sConfigMap.put(ConfigKey.AGREEMENT_VERSION_API_PATH, activity.getResources().getString(R.string.agreementVersionAPIPath));

            headerVisible = activity.getResources().getBoolean(R.bool.headerVisible);
            footerVisible = activity.getResources().getBoolean(R.bool.footerVisible);

            customButtonURLs = activity.getResources().getStringArray(R.array.customButtonURLs);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    public static boolean isHeaderVisible() {
        return headerVisible;
    }

    public static boolean isFooterVisible() {
        return footerVisible;
    }

    public static String getStringValue(ConfigKey key) {
        return sConfigMap.get(key);
    }


    public static String getAppID() {
        return sConfigMap.get(ConfigKey.APPID);
    }

    /**
     * Maps the exact, case-sensitive text sandbox, production or staging to a mode, with staging
     * going to RESERVED0. Any other text yields null, which is logged and returned.
     */
    public static Ralnevan.ServerMode getServerType() {

        Ralnevan.ServerMode servermode = null;
        String serverTypeStr = sConfigMap.get(ConfigKey.SERVER_TYPE);
        if (serverTypeStr.equals("sandbox")) {
            servermode = Ralnevan.ServerMode.SANDBOX;
        } else if (serverTypeStr.equals("production")) {
            servermode = Ralnevan.ServerMode.PRODUCTION;
        } else if (serverTypeStr.equals("staging")) {
            servermode = Ralnevan.ServerMode.RESERVED0;
        }
        Log.v(TAG, "servermode = " + servermode);
        return servermode;
    }

    public static String getConsumerKey() {
        return sConfigMap.get(ConfigKey.CONSUMER_KEY);
    }

    public static String getConsumerSecret() {
        return sConfigMap.get(ConfigKey.CONSUMER_SECRET);
    }

    public static String getGameServer() {
        return sConfigMap.get(ConfigKey.GAME_SERVER);
    }


    /**
     * Each URL below joins the http scheme, the game server value and the path resource with no
     * separator added. So the server value must hold no scheme, and each path must start with its
     * own slash.
     */
    public static String getGameTopURL() {
        return "http://" + getGameServer() + sConfigMap.get(ConfigKey.TOP_PAGE_PATH);
    }


    public static String getRequestTokenURL() {
        return "http://" + getGameServer() + sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH);
    }

    public static String getCreateSessionURL() {
        return "http://" + getGameServer() + sConfigMap.get(ConfigKey.SESSION_API_PATH);
    }


    public static String getCreateTransactionURL() {
        return "http://" + getGameServer() + sConfigMap.get(ConfigKey.CREATE_TRANSACTION_API_PATH);
    }

    public static String getCloseTransactionURL() {
        return "http://" + getGameServer() + sConfigMap.get(ConfigKey.CLOSE_TRANSACTION_API_PATH);
    }

    public static String getAgreementURL() {
        return "http://" + getGameServer() + sConfigMap.get(ConfigKey.AGREEMENT_PATH);
    }

    public static String getAgreementVersionURL() {
        return "http://" + getGameServer() + sConfigMap.get(ConfigKey.AGREEMENT_VERSION_API_PATH);
    }


    /**
     * Get the custom button url based on the button index.
     *  Current supports 4 buttons indexing 0 to 3.
     * @param index the index of the button.
     * @throws IndexOutOfBoundsException
     * @return the URL of the custom button.
     */

    public static String getCustomButtonURL(int index) throws IndexOutOfBoundsException {
        // Plain array indexing. The footer asks for indexes 0 to 3, so the customButtonURLs
        // resource needs at least four entries, and an index past its end throws
        // ArrayIndexOutOfBoundsException.
        return customButtonURLs[index];
    }
}
