/*
 * Holds the signed-in user's session in a lazily created singleton: OAuth credentials, an OAuth2
 * token and profile info, plus an auth token saved in LocalCache under a key built from the server
 * mode and app id. login posts a gamertag and password, and resumeSession posts the saved auth
 * token. Both pass a successful response to handleLoginResponse, which stores the tokens, reports
 * the user id and then starts analytics. clearSession deletes the saved token, and
 * buildRequestParams supplies the device fields sent with each session request.
 */
package com.ralnevan.android.usbilling;

import android.os.Build;

import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.OAuthCredentials;
import com.ralnevan.android.util.LocalCache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionHandler {

    public final class UserInfo {
        public String userId;
        public String gamertag;
        public String email;
    }

    public interface SessionCallback {
        void onSuccess(String userId);
        void onError(Error error);
        void onNoSession();
    }

    private static String TAG = "USSessionHandler";
    /**
     * A saved token's key is this prefix, then the server mode, a dot and the app id, so each mode
     * and app keeps its own token.
     */
    private static String AUTH_TOKEN_PREFIX = "com.selvolix.plus.session.auth_token.";

    private static SessionHandler instance;

    private OAuthCredentials credentials;
    private String oauth2Token;
    /**
     * Null until a login response carrying a profile has been handled.
     */
    private UserInfo userInfo;

    private SessionHandler() {
        credentials = new OAuthCredentials();
    }

    /**
     * Creates the single instance on the first call.
     */
    public static SessionHandler getInstance() {
        if (instance == null) {
            instance = new SessionHandler();
        }
        return instance;
    }

    public OAuthCredentials getCredentials() {
        return credentials;
    }

    public String getOauth2Token() {
        return oauth2Token;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Removes only the saved auth token; in-memory credentials and user info are left as they are.
     */
    public static void clearSession() {
        try {
            Ralnevan.ServerMode serverMode = ServerConfig.getInstance().getServerMode();
            String appId = RalnevanPlatform.getInstance().getAppId();
            String tokenKey = SessionHandler.AUTH_TOKEN_PREFIX + serverMode + "." + appId;
            Logger.debug(TAG, tokenKey);
            LocalCache.remove(tokenKey);
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new map on each call. The timezone is a fixed string rather than read from the
     * device, and the locale comes from Locale.getDefault, for example "en_US".
     */
    public static Map<String, String> buildRequestParams() {
        String osVersion = "Android/" + Build.VERSION.RELEASE;
        String deviceId = RalnevanPlatform.getInstance().getDeviceId();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("timezone", "US/Pacific (PDT) offset -25200 (Daylight)");
        params.put("device_type", "Android");
        params.put("os_version", osVersion);
        params.put("id", deviceId);
        params.put("locale", Locale.getDefault().toString());

        return params;
    }

    /**
     * Signs in with a gamertag and password. A false "success" reaches the callback as an Error
     * carrying the server's code and message.
     */
    public void login(final String gamertag, final String password, final SessionCallback callback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gamertag", gamertag);
        params.put("password", password);
        params.putAll(buildRequestParams());

        USSocialPFRequest request = new USSocialPFRequest();
        request.setMethod("POST")
        .setPath("session")
        .setParams(params)
        .execute(new RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    boolean success = json.getBoolean("success");

                    if (!success) {
                        int errorCode = json.optInt("error");
                        String errorMessage = json.optString("error_msg");
                        callback.onError(new com.ralnevan.android.Error(errorCode, errorMessage));
                    } else {
                        handleLoginResponse(json, callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Error error) {
                Logger.error(TAG, "login request failure" + error.getCode() + error.getDescription());
                callback.onError(error);
            }
        });
    }

    public void resumeSession(final SessionCallback callback)  {

        try {
            Ralnevan.ServerMode serverMode = ServerConfig.getInstance().getServerMode();
            String appId = RalnevanPlatform.getInstance().getAppId();
            String tokenKey = SessionHandler.AUTH_TOKEN_PREFIX + serverMode + "." + appId;
            Logger.debug(TAG, tokenKey);

            String authToken = LocalCache.get(tokenKey);

            // A missing or empty saved token means no request is made and onNoSession is called.
            if (authToken != null && !authToken.equals("")) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("auth_token", authToken);
                params.putAll(buildRequestParams());

                USSocialPFRequest request = new USSocialPFRequest();
                request.setMethod("POST")
                        .setPath("session")
                        .setParams(params)
                        .execute(new RequestCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                try {
                                    boolean success = json.getBoolean("success");

                                    if (!success) {
                                        int errorCode = json.optInt("error");
                                        String errorMessage = json.optString("error_msg");
                                        // Error code 100 deletes the saved token and reports no
                                        // session; any other failure is passed on as an error.
                                        if (errorCode == 100) {
                                            SessionHandler.clearSession();
                                            callback.onNoSession();
                                        } else {
                                            callback.onError(new com.ralnevan.android.Error(errorCode, errorMessage));
                                        }
                                    } else {
                                        handleLoginResponse(json, callback);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A malformed response is reported as error 500.
                                    callback.onError(new com.ralnevan.android.Error(500, "error parsing json response"));
                                }
                            }

                            @Override
                            public void onError(Error error) {
                                Logger.error(TAG, "login request failure" + error.getCode() + error.getDescription());
                                callback.onError(error);
                            }
                        });
            } else {
                callback.onNoSession();
            }

        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by login, resumeSession and registration. user_id and auth_token are required, while
     * the OAuth fields fall back to empty strings when absent.
     */
    public void handleLoginResponse(final JSONObject json, final SessionCallback callback) {
        try {
            String userId = json.getString("user_id");
            this.credentials.setToken(json.optString("oauth_token"));
            this.credentials.setTokenSecret(json.optString("oauth_secret"));
            this.oauth2Token = json.optString("oauth2_token");
            String authToken = json.getString("auth_token");

            String appId = RalnevanPlatform.getInstance().getAppId();
            Ralnevan.ServerMode mode = ServerConfig.getInstance().getServerMode();
            String tokenKey = SessionHandler.AUTH_TOKEN_PREFIX + mode + "." + appId;

            // The token is saved before onSuccess, so a resume started from the callback finds it.
            LocalCache.put(tokenKey, authToken);
            // onSuccess fires before the profile is read, so the caller may still see null or
            // earlier user info, and a missing profile later does not undo the success.
            callback.onSuccess(userId);

            JSONObject profile = json.getJSONObject("profile");
            this.userInfo = new UserInfo();
            userInfo.userId = userId;
            userInfo.gamertag = profile.optString("gamertag");
            userInfo.email = profile.optString("email");

            // The user id is parsed as a long for the analytics session.
            AnalyticsHelper.startSession(Long.parseLong(userId), userInfo.gamertag);
            AnalyticsHelper.reportSessionStart();
        } catch (SDKException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            // without the user id or the auth token no one is signed in
            if (!json.has("user_id") || !json.has("auth_token")) {
                // When both keys are present, the failure came after onSuccess had already run, so
                // no error is sent.
                callback.onError(new com.ralnevan.android.Error(500, "invalid server response."));
            }
        }
    }
}
