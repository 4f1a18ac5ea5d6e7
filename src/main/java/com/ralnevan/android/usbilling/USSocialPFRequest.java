/*
 * Builds and sends one HTTP request to the service through a fluent builder. By default a request
 * is a GET with OAuth1 signing against the app host; createOAuth2 switches it to the bank host
 * with a bearer token. execute assembles the URL from the host, app id and path, signs the params,
 * sets headers and dispatches by method. It turns every outcome into either a parsed JSON object
 * or an Error on the callback. send adds session recovery for a 401 on top of execute.
 */
package com.ralnevan.android.usbilling;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.OAuthSigner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class USSocialPFRequest {
	/**
	 * Chooses the Authorization header in execute: a signed OAuth1 header, a bearer token, or
	 * none.
	 */
	enum authenticationTypes {
		OAuth1,
		OAuth2,
		None
	};
	
	private static String TAG = "USSocialPFRequest";

	private UsServerConfig serverConfig;

	private AsyncHttpClient httpClient;
	private String method;
	private String path;
	private String postBody;
	/**
	 * Sent as query or form parameters and also fed into the OAuth1 signature; null means none.
	 */
	private Map<String,String> params;

	private String host;
	private authenticationTypes authType;
	
	public USSocialPFRequest() {
		// If the config lookup throws, serverConfig stays null and the getAppHost call below fails.
		try {
	        serverConfig = (UsServerConfig)UsServerConfig.getInstance();
		} catch(SDKException e) {
			e.printStackTrace();
		}
		
		method = "GET";
		path = "";
		params = null;
		httpClient = new AsyncHttpClient();
		host = serverConfig.getAppHost();
		authType = authenticationTypes.OAuth1;
	}

	/**
	 * Selects https over http in execute; true unless changed after construction.
	 */
	private boolean secure = true;
	
	public static USSocialPFRequest createOAuth2() {
		USSocialPFRequest ret = new USSocialPFRequest();
		
		try {
			// Overrides the app host set by the constructor; if the config lookup throws, the
			// request keeps the app host and OAuth1.
			ret.host = ((UsServerConfig)UsServerConfig.getInstance()).getBankHost();
			ret.authType = authenticationTypes.OAuth2;
			ret.secure = true;
		} catch(SDKException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public USSocialPFRequest setMethod(String method) {
		this.method = method;
		return this;
	}
	
	public USSocialPFRequest setPath(String path) {
		this.path = path;
		return this;
	}

	public USSocialPFRequest setParams(Map<String, String> params) {
		this.params = params;
		return this;
	}

	/**
	 * Wraps the caller's callback so a 401 resumes the session and replays the same request once;
	 * a failed replay or resume reaches the callback as its error, and no session as the 401.
	 */
	public void send(final RequestCallback callback){
		
		RequestCallback cb = new RequestCallback() {

			@Override
			public void onSuccess(JSONObject json) {
				callback.onSuccess(json);
			}
			
			@Override
			public void onError(final Error error) {
				Logger.verbose(TAG, "error : " + error);
				if(error.getCode()==401){
					Logger.verbose(TAG, "session expired");
					SessionHandler.getInstance().resumeSession(new SessionHandler.SessionCallback() {
						
						@Override
						public void onNoSession() {
							callback.onError(error);
						}
						
						@Override
						public void onSuccess(String token) {
							USSocialPFRequest.this.execute(new RequestCallback() {

								@Override
								public void onSuccess(JSONObject json) {
									callback.onSuccess(json);
								}
								
								@Override
								public void onError(Error error) {
									callback.onError(error);
								}
							});
						}
						
						@Override
						public void onError(Error error) {
							callback.onError(error);
						}
					});
					
				}else{
					callback.onError(error);
				}
			}
		};
		
		this.execute(cb);
	}
	
	public void execute(final RequestCallback callback) {

		String appId = RalnevanPlatform.getInstance().getAppId();

		String oauthUrl = "http://";
		if(this.secure){
			oauthUrl = "https://";
		}
		
		oauthUrl += host + "/1/"+ appId + "/" + path;
		

		Logger.debug(TAG, method + " " + oauthUrl);

		OAuthSigner signer = new OAuthSigner();

		// A TreeMap keeps the params sorted by name for the signature.
		TreeMap<String, String> oauthParams = new TreeMap<String, String>();
		
		if (this.params != null) {
			for (String key : this.params.keySet()) {
				oauthParams.put(key, this.params.get(key));
			}
			// Only the names: the values hold passwords and tokens.
			Logger.debug(TAG, "params: " + params.keySet());
			Logger.verbose(TAG, "xoauth params: " + oauthParams.keySet());
		}		

		// Credentials are read from the current session at each call, not when the request is
		// built.
		signer.setCredentials(SessionHandler.getInstance().getCredentials());
		// Signing runs for every auth type, but its header is used only for OAuth1.
		signer.sign(method, oauthUrl, oauthParams);

		httpClient.setUserAgent(RalnevanPlatform.getInstance().getAppId() + "/" + RalnevanPlatform.getInstance().getVersionName() + 
			" Ralnevan/" + RalnevanPlatform.getVersion());
		httpClient.addHeader("Accept", "application/json");

		String authHeader = null;
		if (authType == authenticationTypes.OAuth1) {
			authHeader = signer.buildAuthorizationHeader();
		} else if (authType == authenticationTypes.OAuth2) {
			authHeader = "bearer: "
					+ SessionHandler.getInstance().getOauth2Token();
		}
		
		if (authHeader != null) {
			httpClient.addHeader("Authorization", authHeader);
			Logger.verbose(TAG, "Authorization header set");
		}
			

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				// the body is not logged: sign-in replies carry the session's tokens
				Logger.debug(TAG, "response received");

				try {
					// A body that is not a JSON object is reported as error 500.
					JSONObject json = new JSONObject(content);
					callback.onSuccess(json);

				} catch (JSONException e) {
					e.printStackTrace();
					callback.onError(new Error(500,"error parsing json response"));
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				
				Logger.error(TAG, "sending request failure " + content);
				// A JSON error body wins over the transport error: success false yields
				// error/error_msg, otherwise an "Error" object yields Code/Message; a body with
				// neither leaves the status code.
				if (content != null && content.length() > 0) {
					try {
						JSONObject o = new JSONObject(content);
						// A missing success field counts as true, so only an explicit false takes
						// this branch; a missing error field gives code 0.
						boolean success = o.optBoolean("success", true);
						JSONObject errorObject = o.optJSONObject("Error");
						if (!success) {
							int errorId = o.optInt("error");
							String error_msg = o.optString("error_msg");
							callback.onError(new Error(errorId,error_msg));
							return;
						}
						else if (errorObject != null){
							int errorId = errorObject.getInt("Code");
							String msg = errorObject.getString("Message");
							callback.onError(new Error(errorId, msg));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				Error e;
				// HttpResponseException is a subclass of IOException in Apache HttpClient, so it
				// must be tested first to keep its status code.
				if (error instanceof HttpResponseException) {
					HttpResponseException httpe = (HttpResponseException) error;
					e = new Error(httpe.getStatusCode(), "response error. status code is " + httpe.getStatusCode());
				} else if (error instanceof IOException) {
					e = new Error(500,"network connection is not avaiable");
				} else if (error instanceof HttpHostConnectException) {
					e = new Error(500,"network connection is not avaiable");
				} else {
					e = new Error(500,"an unknown error occured.");
					error.printStackTrace();
				}
				callback.onError(e);
			}
		};

		// A null params map is replaced by an empty one that stays on the request, so
		// RequestParams always gets a map.
		if (this.params == null)
			this.params = new HashMap<String, String>();
		RequestParams requestParams = new RequestParams(this.params);

		if (method.equals("GET")) {
			httpClient.get(oauthUrl, requestParams, responseHandler);
		} else if (method.equals("POST")) {
			// A post body is sent as a JSON entity and takes precedence over params, which are
			// still signed but not sent.
			if (postBody != null) {
				Logger.verbose(TAG, "POSTBODY = " + postBody);
				
				try {
					httpClient.post(null, oauthUrl, new StringEntity(postBody), "application/json; charset=utf-8", responseHandler);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			} else {
				httpClient.post(oauthUrl, requestParams, responseHandler);
			}
		} else if (method.equals("PUT")) {
			// Any method other than GET, POST or PUT sends nothing and never calls the callback.
			httpClient.put(oauthUrl, requestParams, responseHandler);
		}
	}

	public USSocialPFRequest setPostBody(String body) {
	    this.postBody = body;
	    return this;
    }
}
