package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewClient that handles ngcore:// commands.
 */
public abstract class NgcoreWebViewClient extends WebViewClient {

    /**
     * Has no members; the constructor registers an instance of it under the name jsi.
     */
    public final class PlaceholderClass {
        
    }
    
	/**
	 * Title and message for the alert that showConnectionAlert displays, both on a timeout and on
	 * a failed loadUrl.
	 */
	private static String connectionErrorTitle = "サーバー接続エラー";
	private static String connectionErrorMessage = "インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。";
	
	/**
	 * Host used to build the four accepted hosts and the /_sdk_out URL; it comes from
	 * ServerConfig's host URL.
	 */
	private final String baseDomain;
    private ProgressDialog progressDialog;
    private WebView webView;
    private String userAgent;
    private boolean progressEnabled;
    private JSONObject cachedConfig = null;
    /**
     * Delay in ms for the next page start; 0 turns the timer off. Any error or expiry sets it back
     * to 0, so callers must set it again before each timed load.
     */
    private int timeout = 0;
    private OkCallback retryCallback = null;
    
    /**
     * handler and timeoutTimer are both non-null only while a timeout is armed. cancelTimeout
     * clears both, which is how an expiry already posted learns that it is stale.
     */
    Handler handler = null;
    Timer timeoutTimer = null;
    
    /**
     * One-shot flag: when set, the next onPageFinished arms a 3000 ms timer instead of ending the
     * timing.
     */
    private boolean delayNextLoad = false;

    // Interface for callback with OK clicked on the connection alert
    public static interface OkCallback {
    	public void onOk();
    };
    
    /**
     * Constructor
     * 
     * @throws SDKException
     */
    public NgcoreWebViewClient(WebView webView) throws SDKException {
        super();
        this.webView = webView;
        this.baseDomain = ServerConfig.getInstance().getHostUrl();

        // Get UserAgent
        userAgent = webView.getSettings().getUserAgentString();

        Logger.verbose("JPWebViewClient", "mUserAgent=" + userAgent);

        Activity mainActivity = CurrentActivityHolder.getInstance().getActivity();

        // Not cancelable, so it stays up until a page finishes, a load error arrives or loadUrl
        // fails.
        progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("読み込み中\nしばらくお待ちください");
        progressDialog.setCancelable(false);
        progressEnabled = true;
        
        // Before Android 4.4 a page can reach any public method of the object, getClass too, and
        // through it run code in the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.addJavascriptInterface(new PlaceholderClass(), "jsi");
        }
        
        timeout = 0;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Logger.verbose("JPWebViewClient", "onReceivedHttpAuthRequest:" + host + ":" + realm);

        // use registered Http Auth credentials, comes from HTTP Basic Auth
        String[] credentials = view.getHttpAuthUsernamePassword(host, realm);

        if (credentials == null) {
        	Logger.info("JPWebViewClient", "Http Auth is required");
			
			// if development, read from development config
			JSONObject config =  RalnevanPlatform.readDebugConfig();
			if (config == null) {
				handler.cancel();
				Logger.verbose("JPWebViewClient", "There is no development config");
			} else {
				try {
					// Each entry needs host, realm, id and password. All four are read before the
					// match test, so an entry missing any of them throws and cancels the request,
					// even if a later entry would match.
					JSONArray basicAuthArray = config.getJSONArray("basicAuth");
					boolean hit = false;
					for(int i=0; i<basicAuthArray.length(); i++){
						JSONObject auth = basicAuthArray.getJSONObject(i);
						Logger.verbose("JPWebViewClient", "Auth Candidate:" + auth.optString("host") + ":" + auth.optString("realm"));

						String key_host = auth.getString("host");
						String key_realm = auth.getString("realm");

						String user_id = auth.getString("id");
						String password = auth.getString("password");
						
						// if key is match, proceed	
						if(key_host.equals(host) && key_realm.equals(realm)) {
							handler.proceed(user_id, password);
							hit = true;
							break;
						}
					}
					if(!hit){
						handler.cancel();
						Logger.verbose("JPWebViewClient", "There is no auth info in file.  cannot process HTTP Auth");
					}
				} catch (JSONException e) {
					handler.cancel();
					Logger.verbose("JPWebViewClient", "cannot process HTTP Auth:",e);
				}
			}
			return;
		}
        // The stored pair is username first, then password.
        handler.proceed(credentials[0], credentials[1]);
    }
    
    // urls outside the base domain and its subdomains are sent through /_sdk_out
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Logger.verbose("JPWebViewClient", "webView.loadUrl=" + url);

        boolean ret = false;

        CookieManager cookieManager = CookieManager.getInstance();
        Logger.verbose("JPWebViewClient", "CookieManager.getCookie(baseUrl + \"/\")=" + cookieManager.getCookie(baseDomain + "/"));
        Logger.verbose("JPWebViewClient", "CookieManager.hasCookies()=" + cookieManager.hasCookies());
        
        // An ngcore URL never loads; returning true keeps the WebView on the current page even
        // when the handler throws.
        if (url != null && url.startsWith("ngcore://")) {
            try {
                handleNgcoreCommand(url, null);
            } catch (SDKException e) {
                e.printStackTrace();

            }
            Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
            ret = true;
        } else {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // && binds tighter than ||, so this branch redirects when the host is null or matches
            // none of the four accepted hosts.
            if (host == null || !host.equals("" + baseDomain) && !host.equals("ssl." + baseDomain) && !host.equals("sp." + baseDomain)
                    && !host.equals("ssl.sp." + baseDomain)) {
                try {
                    String outLoadUrl = "http://sp." + baseDomain + "/_sdk_out?url=" + URLEncoder.encode(url, "UTF-8");
                    loadUrl(outLoadUrl);
                    ret = true;
                } catch (UnsupportedEncodingException e) {
                }
            }

            if (!ret) {
                Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return false" + url);
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	Logger.verbose("JPWebViewClient", "onPageStarted=" + url);
    	// Arms with the current timeout, after cancelling any earlier timer; a value of 0 leaves
    	// no timer running.
    	startTimeout(timeout);
        Logger.verbose("JPWebViewClient", "showProgressDialog()");
        if (progressEnabled) {
            progressDialog.show();
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Flushes the cookies set by the page to persistent storage.
        CookieSyncManager.getInstance().sync();

        Logger.verbose("JPWebViewClient", "onPageFinished.url=" + url);
        hideProgressDialog();
        cancelTimeout();
        // With setTimeout(10000) and setDelayNextLoad(true), finishing a page starts a 3000 ms
        // timer. A new page start or an ngcore command within that time cancels it; otherwise the
        // connection alert appears.
        if(delayNextLoad){
        	// delayed load occured.
        	startTimeout(3000);
        	delayNextLoad = false;
        }
    }

    private void hideProgressDialog() {
        Logger.verbose("JPWebViewClient", "disableProgressDialog()");
        progressDialog.dismiss();
    }

    /**
     * Overriding WebViewClient.onReceivedError().
     * 
     * @param view
     * @param errorCode
     * @param description
     * @param failingUrl
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error("JPWebViewClient", "onReceivedError" + errorCode + ":" + description + ":" + failingUrl);
        hideProgressDialog();
        cancelTimeout();
        // With timeout at 0, later page starts are untimed until setTimeout is called again.
        timeout = 0;
        delayNextLoad = false;
    }

    /**
     * Takes effect at the next page start; a dialog already showing stays until it is hidden.
     */
    public final void setProgressEnabled(boolean enabled) {
        Logger.verbose("JPWebViewClient", "showProgressDialog()");
        progressEnabled = enabled;
    }

    /**
     * Show Alert to check connection
     * 
     * @param callback
     */
    final void showConnectionAlert(final OkCallback callback) {
    	// With a null callback, OK only closes the alert; a failure to show the alert is only
    	// logged.
    	try {
    		ConfirmDialogController.getInstance().showConfirmDialog(connectionErrorTitle, connectionErrorMessage, "OK", new ConfirmDialogController.OkClickListener() {
				@Override
				public void onClickOk() {
					if (callback != null) {
						callback.onOk();
			    	}
				}
    			});
		} catch (SDKException e) {
			Logger.info("JPWebViewClient", "ConnectionAlertDialog initialize error:", e);
		}
    }

    /*
     * Method to set timeout for loading webview
     */
    public final void setTimeout(final int timeout) {
        this.timeout = timeout;
	}
    
    /*
     * Method to set OkCallback when failing to load webview.
     */
    public final void setRetryCallback(final OkCallback callback) {
    	this.retryCallback = callback;
    }
    
    /*
     * Method to load url. Shows the connection alert when loading throws.
     */
    public final void loadUrl(String url) {
    	try {
    		Logger.verbose("JPWebViewClient", "loadUrl.url=" + url);

			// An exception here resets the timer state and shows the alert with no retry callback,
			// whereas a timeout passes retryCallback.
			webView.loadUrl(url);
		}	catch (Exception e) {
			Logger.info("JPWebViewClient", "loadUrl Error", e);

	        hideProgressDialog();
	        cancelTimeout();
	        timeout = 0;
	        delayNextLoad = false;
	        showConnectionAlert(null);
		}
    }
    
    /*
     * kick stopwatch to pop-up error box
     */
    private synchronized void startTimeout(final int time) {
    	Logger.debug("JPWebViewClient", "kick Webview timeout:" + time + "msec");
    	if (timeoutTimer != null) {
    		cancelTimeout();
        }
    	// Tests the field timeout, not time: time sets the delay, but arming needs a positive
    	// timeout, so the 3000 ms delayed timer also depends on it.
    	if (timeout > 0) {
	    	// new Handler() binds to the calling thread's looper, so the expiry runs on the thread
	    	// that armed it, which is the UI thread for WebViewClient callbacks.
	    	handler = new Handler();
	    	final Handler timeoutHandler = handler;
	    	// Timer(false) runs on a non-daemon thread; each arm creates a new Timer, and
	    	// cancelTimeout discards it.
	    	timeoutTimer = new Timer(false);
	    	timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timeoutHandler.post(new Runnable() {
						public void run() {
							// A timeout cancelled or started anew since this was posted is over.
							if (handler != timeoutHandler) {
								return;
							}
					    	Logger.debug("JPWebViewClient", "Checking webview timeout.");
							Logger.warn("JPWebViewClient", "Webview timeout:" + webView.getUrl());
							webView.stopLoading();
							// The alert's OK runs retryCallback, which may be null.
							showConnectionAlert(retryCallback);
							cancelTimeout();
							setTimeout(0);
							setDelayNextLoad(false);
						}
					});
				}
			}, time);
    	}
	}
    
    /*
     * Stops the pending timeout timer, if any.
     */
    private synchronized void cancelTimeout() {
    	if (timeoutTimer != null) {
    		// purge drops the cancelled task from the timer's queue; nulling handler makes any
    		// expiry already posted return early.
    		timeoutTimer.cancel();
    		timeoutTimer.purge();
    		handler = null;
    		timeoutTimer = null;
    	}
	}
    
    public final void setDelayNextLoad(boolean delayNextLoad) {
    	this.delayNextLoad = delayNextLoad;
	}

    protected void handleNgcoreCommand(final String command, final Bundle values) throws SDKException {
        Logger.verbose("JPWebViewClient", "handleNgcoreCommand command=" + command);

        cancelTimeout();	// when connection established, cancel timeout timer.
        delayNextLoad = false;
        // Prefixes are tested in this order and none is a prefix of another, so one branch runs or
        // none does; unknown commands are ignored.
        if (command.startsWith("ngcore:///session_callback")) {
            onSessionCallback(command);
        } else if (command.startsWith("ngcore:///oauth_callback")) {
            onOauthCallback(command);
        } else if (command.startsWith("ngcore:///login_session")) {
            onLoginSession(command);
        } else if (command.startsWith("ngcore:///login_cancel")) {
            onLoginCancel(command);
        } else if (command.startsWith("ngcore:///out")) {
            onOut(command);
        } else if (command.startsWith("ngcore:///can_launch")) {
            onCanLaunch(command);
        } else if (command.startsWith("ngcore:///iab_purchase")) {
            onIabPurchase(command);
        } else if (command.startsWith("ngcore:///webview_api")) {
        	HashMap<String, String> queryParameters = parseQuery(Uri.parse(command).getEncodedFragment());
        	
        	String webviewCommand = queryParameters.get("command");
        	if(webviewCommand != null && webviewCommand.equals("can_execute_onetime_command")){
        		webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
        	}
            
        } else if (command.startsWith("ngcore:///open_with_new_view")) {
        	// Only http and https URLs are loaded, in this client's WebView: in-domain ones
        	// directly, others through /_sdk_out. Other schemes and a missing url do nothing.
        	HashMap<String, String> queryParameters = parseQuery(Uri.parse(command).getEncodedFragment());
        	String url = queryParameters.get("url");
        	
        	if(url != null){
        		Uri target = Uri.parse(url);
        		String scheme = target.getScheme();
        		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
        			if (isBaseDomainHost(target.getHost())) {
        				loadUrl(url);
        			} else {
        				try {
        					loadUrl("http://sp." + baseDomain + "/_sdk_out?url=" + URLEncoder.encode(url, "UTF-8"));
        				} catch (UnsupportedEncodingException e) {
        				}
        			}
        		}
        	}
        }
    }
    
    /**
     * Accepts the base domain and its ssl, sp and ssl.sp hosts only; null is rejected.
     */
    private boolean isBaseDomainHost(String host) {
        return host != null && (host.equals("" + baseDomain) || host.equals("ssl." + baseDomain)
                || host.equals("sp." + baseDomain) || host.equals("ssl.sp." + baseDomain));
    }

    /**
     * Splits on & and then on =, keeps only tokens with exactly one = and a non-empty value, and
     * decodes both sides. For a=1&b&c=x=y&a=2 the result is {a=2}: b and c are dropped and the
     * later a wins. A null query gives an empty map.
     */
    protected static HashMap<String,String> parseQuery(final String query){
        final HashMap<String, String> params = new HashMap<String, String>();
        final String[] tokens = query == null ? new String[0] : query.split("&");
        for (final String token : tokens) {
            final String[] keyValue = token.split("=");
            if (keyValue.length == 2) {
                params.put(Uri.decode(keyValue[0]),Uri.decode(keyValue[1]));
            }
        }
        return params;
    }


    /**
     * Each handler gets the full ngcore URL, after handleNgcoreCommand has cancelled the timer and
     * cleared delayNextLoad. shouldOverrideUrlLoading prints any SDKException a handler throws.
     */
    protected abstract void onSessionCallback(String command) throws SDKException;

    protected abstract void onOauthCallback(String command) throws SDKException;

    protected abstract void onLoginSession(String command) throws SDKException;

    protected abstract void onLoginCancel(String command) throws SDKException;

    protected abstract void onOut(String command) throws SDKException;

    protected abstract void onCanLaunch(String command) throws SDKException;

    protected abstract void onIabPurchase(String command) throws SDKException;
}
