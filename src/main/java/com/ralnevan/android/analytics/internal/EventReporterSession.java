package com.ralnevan.android.analytics.internal;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnevan.android.analytics.AnalyticsEvent;
import com.ralnevan.android.analytics.error.AnalyticsException;
import com.ralnevan.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events to the analytics host, one POST per event, as JSON of the form
 * {"events":[{"type":..,"time":..,"session_id":..,"client_id":..,"region":..,"app_version":..,
 * "sdk_version":..,"os":"Android","os_version":..,"user_id":..,"user_name":.., event fields}]}.
 * user_id and user_name are sent once start has named the user. Sending is asynchronous, and a
 * failed send is only logged.
 */
public final class EventReporterSession {
	private static String TAG = "EventReporterSession";

	/**
	 * The session could not be started for the given user.
	 */
	public static final class SessionException extends Exception {
		private static final long serialVersionUID = 1L;

		public SessionException(String message) {
			super(message);
		}
	}

	private final String url;
	private final String region;
	private final String clientId;
	private final String appVersion;
	private final String sdkVersion;
	private final Context context;
	/**
	 * One id per session object; every event reported through it carries the same session_id.
	 */
	private final String sessionId = UUID.randomUUID().toString();
	private final AsyncHttpClient httpClient = new AsyncHttpClient();

	/**
	 * 0 means no user has been named yet. start accepts only positive ids, so report can use
	 * userId > 0 to tell the two cases apart.
	 */
	private long userId = 0;
	private String userName = null;

	EventReporterSession(String url, String region, String clientId, String appVersion,
			String sdkVersion, Context context) {
		this.url = url;
		this.region = region;
		this.clientId = clientId;
		this.appVersion = appVersion;
		this.sdkVersion = sdkVersion;
		this.context = context;
	}

	/**
	 * Names the user the following events belong to. A later call names another user. The user id
	 * must be positive.
	 */
	public void start(long userId, String userName) throws SessionException {
		if (userId <= 0) {
			throw new SessionException("invalid user id: " + userId);
		}
		this.userId = userId;
		this.userName = userName;
	}

	/**
	 * Throws when the event cannot be written as a request body; the send itself is not waited for.
	 */
	public void report(AnalyticsEvent event) throws AnalyticsException {
		StringEntity entity;
		try {
			JSONObject json = event.toJson();
			// These keys are put after the event's own fields, so they replace any event field
			// with the same name.
			json.put("session_id", sessionId);
			json.put("client_id", clientId);
			json.put("region", region);
			json.put("app_version", appVersion);
			json.put("sdk_version", sdkVersion);
			json.put("os", "Android");
			json.put("os_version", Build.VERSION.RELEASE);
			if (userId > 0) {
				json.put("user_id", userId);
				// A null userName removes the key, so user_name is left out when start was given
				// null.
				json.put("user_name", userName);
			}
			JSONObject body = new JSONObject();
			// Each POST carries an events array of exactly one element.
			body.put("events", new JSONArray().put(json));
			// UTF-8 is always supported by Java, so the UnsupportedEncodingException branch is not
			// expected to run.
			entity = new StringEntity(body.toString(), "UTF-8");
		} catch (JSONException e) {
			throw new AnalyticsException("cannot write the event", e);
		} catch (UnsupportedEncodingException e) {
			throw new AnalyticsException("cannot write the event", e);
		}

		// post returns at once. The handler runs later with the outcome, and a failure is only
		// logged, never retried.
		httpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Logger.verbose(TAG, "event sent");
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Logger.warn(TAG, "sending event failed: " + content, error);
			}
		});
	}
}
