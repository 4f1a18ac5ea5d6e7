package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.error.AnalyticsException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes reporter sessions for one app on one analytics server. The server is the platform's app
 * host of the chosen mode; events go to https://HOST/1/CLIENT_ID/analytics/events.
 */
public final class EventReporterSessionFactory {

	public enum TargetServer {
		sandbox,
		production
	}

	/**
	 * Static, so every factory in the process uses the same two hosts.
	 */
	private static String sandboxHost = "app-sandbox.games.example";
	private static String productionHost = "app.games.example";

	private final TargetServer targetServer;
	private final String region;
	private final String clientId;
	private final String appVersion;
	private final String sdkVersion;
	private final Context context;

	public EventReporterSessionFactory(TargetServer targetServer, String region, String clientId,
			String appVersion, String sdkVersion, Context context) {
		this.targetServer = targetServer;
		this.region = region;
		this.clientId = clientId;
		this.appVersion = appVersion;
		this.sdkVersion = sdkVersion;
		this.context = context;
	}

	/**
	 * Each call makes a new session with its own id. Throws when the client id cannot be put into
	 * the events URL.
	 */
	public EventReporterSession createSession() throws AnalyticsException {
		// Any mode other than production, including null, goes to the sandbox host.
		String host = (targetServer == TargetServer.production) ? productionHost : sandboxHost;
		String url;
		try {
			// The client id is encoded as one path segment; for example "a/b" becomes "a%2Fb", so
			// the id cannot add a path segment.
			url = "https://" + host + "/1/" + URLEncoder.encode(clientId, "UTF-8") + "/analytics/events";
		} catch (UnsupportedEncodingException e) {
			throw new AnalyticsException("cannot build the analytics URL", e);
		}
		// The session gets the raw client id for the JSON body; only the URL carries the encoded
		// form.
		return new EventReporterSession(url, region, clientId, appVersion, sdkVersion, context);
	}
}
