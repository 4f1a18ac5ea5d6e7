package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.AnalyticsEvent;

/**
 * The user's session began: after login, and each time the app comes back to the foreground.
 */
public final class SessionStartEvent extends AnalyticsEvent {
	public SessionStartEvent() {
		// Has no fields of its own; only type and time are sent.
		super("session_start");
	}
}
