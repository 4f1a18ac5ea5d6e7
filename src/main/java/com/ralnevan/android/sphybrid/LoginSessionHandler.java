/*
 * Creates a login session with the game server in three steps: a GET for a request token,
 * authorization of that token through Auth.authorizeToken, and a POST that sends the resulting
 * verifier with device details. Each HTTP step records its stage in state and arms a shared
 * 30-second timeout task; if the task fires while a request is pending, it cancels the requests
 * and shows a dialog that finishes the activity. The async client writes into a persistent cookie
 * store shared with this class, and after the POST its cookies are copied into the WebView's
 * CookieManager so page loads carry the session. Results reach the caller through
 * OnCreateSessionComplete, and isSessionExpired measures from the time recorded on success.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.MainActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionHandler {

    private static String TAG = LoginSessionHandler.class.getSimpleName();
    /**
     * 30000 ms, that is 30 seconds, passes before checkNetworkTimeoutTask checks whether a request
     * is still pending.
     */
    private static int NETWORK_TIMEOUT_MSEC = 30000;
    /**
     * 3000000 ms is 50 minutes; isSessionExpired compares the session's age against it.
     */
    private final int SESSION_UPDATE_TIME = 3000000;
    
    /**
     * NONE is the idle state. createSession and sendVerifier set the other two, and only
     * cancelRequests sets NONE again; state is read only by the timeout task.
     */
    public enum ConnectionState {
        NONE,
        AUTHORIZING,
        SENDING_VERIFIER
    }
  
    /**
     * Receives the outcome of createSession. Failures created here carry code 500, while errors
     * from Auth are passed through as given.
     */
    public interface OnCreateSessionComplete {
        void onSuccess();
        void onError(com.ralnevan.android.Error error);
    }
    
    private final WebGameFrameworkActivity activity;
    private Date lastCreateDate;
    private ConnectionState state;
    private final AsyncHttpClient client;
    private final PersistentCookieStore cookieStore;
    
    public LoginSessionHandler(final AsyncHttpClient client, final WebGameFrameworkActivity activity) {
        this.activity = activity;
        this.client = client;
        
        // The same store is given to the HTTP client, so cookies set by the token and session
        // responses persist and can later be copied into the WebView.
        cookieStore = new PersistentCookieStore(activity);
        
        this.client.setCookieStore(cookieStore);
        
        this.state = ConnectionState.NONE;
        
        // createInstance must come before any CookieSyncManager.getInstance call, including the
        // one in GameViewController's constructor.
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
    }

    public Date getLastCreateDate() {
        return this.lastCreateDate;
    }

    public void cancelRequests() {
        // Cancels the requests tied to this activity and resets state to NONE, so a later run of
        // the timeout task does nothing.
        this.client.cancelRequests(this.activity, true);
        this.state = ConnectionState.NONE;
    }

    public PersistentCookieStore getCookieStore() { return this.cookieStore; } 
    
    /* 
     *  Session is expired when current time exceeds 50 minutes from the time of last make session
     */
    public boolean isSessionExpired() {
        // Precondition: a session must first have been created successfully, because
        // lastCreateDate is null until then and this line would throw. Example: a session created
        // 51 minutes ago is 3060000 ms old, above 3000000, so it counts as expired.
        Log.i(TAG, "** Last session created: " + this.lastCreateDate.toString());
        
        boolean result = false;
        long millis = new Date().getTime() - this.lastCreateDate.getTime();
        if (millis > SESSION_UPDATE_TIME) {
            result = true;
        }
        Log.i(TAG, "** isSessionExpired = " + result + " (current time: " + new Date().toString() + ")");
        return result;
    }
    
    public void createSession(final OnCreateSessionComplete onComplete) {
        
        Log.v(TAG, "begin authorizeToken");
        
        // handler used for timeout timer
        final Handler handler = new Handler();
        // The timeout task is armed before the request goes out and removed from this handler in
        // both response callbacks. new Handler() binds to the calling thread's looper, so
        // createSession must be called from a thread that has one.
        handler.postDelayed(checkNetworkTimeoutTask, NETWORK_TIMEOUT_MSEC);
        
        this.state =  ConnectionState.AUTHORIZING;
        this.client.get(AppConfig.getRequestTokenURL(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String content) {
                Log.d(TAG, "request token success");
                
                LoginSessionHandler.this.activity.getTimingLogger().addSplit("requestToken onSuccess");
                
                // remove timeout container
                handler.removeCallbacks(checkNetworkTimeoutTask);
                
                try {
                    final JSONObject json = new JSONObject(content);
                    // optString returns an empty string when oauth_token is absent, so a response
                    // without it still goes on to Auth.authorizeToken.
                    final String oauth_token = json.optString("oauth_token");
                    
                    Auth.authorizeToken(oauth_token, new Auth.OnAuthorizeTokenComplete() {
                        @Override
                        public void onSuccess(final String verifier) {
                            Log.i(TAG, "authorizeToken Success:"+verifier);
                            
                            LoginSessionHandler.this.activity.getTimingLogger().addSplit("authorizeToken onSuccess");
                            
                            // A successful authorization starts the second request, passing on the
                            // same token and the caller's callback.
                            sendVerifier(verifier, oauth_token, onComplete);
                        }
                        
                        @Override
                        public void onError(final com.ralnevan.android.Error error) {
                            Log.e(TAG, "authorizeToken Error:"+error.toJson().toString());
                            onComplete.onError(error);
                        }
                    });
                    
                } catch (final JSONException e) {
                    Log.e(TAG, content);
                    // A malformed body is routed through onFailure; JSONException is not an
                    // IOException, so the caller receives "unknown error occured".
                    onFailure(e, content);
                }
            }
            
            @Override
            public void onFailure(final Throwable error, final String content) {
                
                // remove timeout container
                handler.removeCallbacks(checkNetworkTimeoutTask);
                
                final String description;
                // ConnectException is itself an IOException, so it is excluded here to reach the
                // second branch. Any other IOException means the network is unavailable, and every
                // other throwable is reported as unknown.
                if (error instanceof IOException && !(error instanceof ConnectException)) {
                    description = "network connection is unavailable";
                }
                else if (error instanceof ConnectException) {
                    description = "game server is unavailable temporary";
                }
                else {
                    description = "unknown error occured";
                }
                
                // call error callback
                onComplete.onError(new com.ralnevan.android.Error(500, description));
            }
        });
    }
    
    private void sendVerifier(final String verifier, final String oauth_token, final OnCreateSessionComplete onComplete) {

        Log.v(TAG, "begin createSession");
        
        // handler used for timeout timer
        final Handler handler = new Handler();
        // A fresh Handler arms the shared timeout task again for this request, and state moves to
        // SENDING_VERIFIER so the task still treats the login as pending.
        handler.postDelayed(checkNetworkTimeoutTask, NETWORK_TIMEOUT_MSEC);
        
        this.state = ConnectionState.SENDING_VERIFIER;
        
        final String SDK_VERSION = Ralnevan.getSdkVersion();

        final String deviceId = getDeviceID(this.activity);        
        final int deviceWidthInPixelUnits = com.ralnevan.android.sphybrid.utils.ScreenUtils.getScreenWidth();
        final float density = com.ralnevan.android.sphybrid.utils.ScreenUtils.getDensity();
        // The width is sent in density-independent units: 720 pixels at density 2.0 gives the
        // string 360.0.
        final String deviceWidthInDipUnits = String.valueOf(deviceWidthInPixelUnits/density);
        android.util.Log.d(TAG, "debug_dev deviceWidth:" + deviceWidthInPixelUnits);
        android.util.Log.d(TAG, "debug_dev density:"+density);
        android.util.Log.d(TAG, "debug_dev physicalDeviceWidth:"+deviceWidthInDipUnits);

        final RequestParams params = new RequestParams();
        params.put("verifier", verifier);
        params.put( "device_id", deviceId );
        params.put("sdk_version", SDK_VERSION);
        params.put("oauth_token", oauth_token);
        params.put("device_width", deviceWidthInDipUnits);

        Log.v(TAG, "Postbody" + params.toString());

        client.post(AppConfig.getCreateSessionURL(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String content) {
                
                // remove timeout container
                handler.removeCallbacks(checkNetworkTimeoutTask);
                
                try {
                    // parsing result of createSession request
                    final JSONObject json = new JSONObject(content);
                    final boolean success = json.optBoolean("success");
                    final int revision = json.optInt("app_version");
                    // The cast requires the activity to be a MainActivity. The app version check
                    // runs before success is examined, so the force update view can appear even
                    // when login fails.
                    final MainActivity activity = (MainActivity)LoginSessionHandler.this.activity;
                    if (activity.getForceUpdateHandler().isUpdateNeeded(revision)) {
                        activity.getForceUpdateHandler().showForceUpdateView();
                    }

                    
                    // sync sessionId with WebView
                    Cookie sessionId = null;
                    // The loop leaves sessionId holding the last cookie in the store's list. Only
                    // that cookie is copied to the WebView here, with its domain written as
                    // stored.
                    final List<Cookie> cookieList = cookieStore.getCookies();
                    if(!cookieList.isEmpty()) {
                        for (int i = 0; i < cookieList.size(); i++) {
                            sessionId = cookieList.get(i);
                        }
                    }
                    
                    if (sessionId != null)
                    {
                        String cookieText = sessionId.getName() + "=" + sessionId.getValue() + "; domain=" + sessionId.getDomain() + "; path=/";
                        CookieManager.getInstance().setCookie(sessionId.getDomain(), cookieText);
                        CookieSyncManager.getInstance().sync();
                    }
                    
                    // lastCreateDate is set only on success, which is what makes isSessionExpired
                    // usable afterwards.
                    if (success) {
                        // keep session creation date
                        lastCreateDate = new Date();
                        
                        // call success callback
                        onComplete.onSuccess();
                    }
                    else {
                        // call error callback
                        onComplete.onError(
                                new com.ralnevan.android.Error(500, "Login failure"));
                    }
                    
                } catch (final JSONException e) {
                    Log.e(TAG, content);
                    // Routed the same way as in createSession: parse errors reach the caller as
                    // "unknown error occured" through onFailure.
                    onFailure(e, content);
                }
            }
            
            @Override
            public void onFailure(final Throwable error, final String content) {
                
                // remove timeout container
                handler.removeCallbacks(checkNetworkTimeoutTask);
                
                final String description;
                // Same classification as in createSession; ConnectException has to be separated
                // from other IOExceptions because it is one of them.
                if (error instanceof IOException && !(error instanceof ConnectException)) {
                    description = "network connection is unavailable";
                }
                else if (error instanceof ConnectException) {
                    description = "game server is unavailable temporary";
                }
                else {
                    description = "unknown error occured";
                }
                
                // call error callback
                onComplete.onError(new com.ralnevan.android.Error(500, description));
            }
        });
    }
    
    public static String getDeviceID(final Activity activity) {
        final TelephonyManager tMgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId;
        // Tries the telephony device ID first, then the Wi-Fi MAC address, and finally a fixed
        // literal, logging an error in that last case, so a returned value is never null.
        deviceId = tMgr.getDeviceId();
        if(deviceId == null) {
            final WifiManager wMgr = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
            deviceId = wMgr.getConnectionInfo().getMacAddress();

            if(deviceId == null) {
                Log.e(TAG, "device has no Telephony or Wifi id");

                deviceId = "DEAD-BEEF";
            }
        }
        return deviceId;
    }

    // Erases all cookies of CookieManager and copies them again from the cookie store.
        public void syncCookiesWithWebview() {
        Log.v(TAG, "syncCookiesWithWebview");
        // Everything in the WebView's cookie store is removed first, so afterwards it holds only
        // this store's cookies. An empty store returns early, leaving the WebView with no cookies
        // and skipping sync.
        CookieManager.getInstance().removeAllCookie();

        final List<Cookie> cookieList = getCookieStore().getCookies();
        if (cookieList.isEmpty()) { return; }

        for (int i = 0; i < cookieList.size(); i++) {
            final Cookie cookie = cookieList.get(i);
            // Unlike the single-cookie copy in sendVerifier, this writes the domain attribute with
            // a leading dot, while setCookie still receives the bare domain.
            final String cookieText = cookie.getName() + "=" + cookie.getValue() + "; domain=." + cookie.getDomain() + "; path=/";
            Log.v(TAG, "cookie: " + cookieText);
            CookieManager.getInstance().setCookie(cookie.getDomain(), cookieText);
            Log.v(TAG, "cookie domain: " + cookie.getDomain());
        }
        CookieSyncManager.getInstance().sync();
    }
    
    /**
     * Shared by both requests. When it fires while state is still AUTHORIZING or SENDING_VERIFIER,
     * it cancels this activity's requests and shows a dialog that can only be closed with Exit,
     * which finishes the activity. A finished login does not reset state, so this relies on each
     * response callback removing the task from its handler first.
     */
    private final Runnable checkNetworkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // If connection has not been established, close app
            if (LoginSessionHandler.this.state == ConnectionState.AUTHORIZING || LoginSessionHandler.this.state == ConnectionState.SENDING_VERIFIER) {
                
                LoginSessionHandler.this.client.cancelRequests(LoginSessionHandler.this.activity, true);
                
                final AlertDialog.Builder builder = new AlertDialog.Builder(LoginSessionHandler.this.activity);
                builder
                .setMessage("Unable to connect to service. Please check your network connection settings.")
                .setCancelable(false)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        LoginSessionHandler.this.activity.finish();
                    }
                })
                .show();
            }
        }
    };
    
};
