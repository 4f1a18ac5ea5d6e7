package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.AnalyticsEvent;

/**
 * The user's session ended: the app went to the background.
 */
public final class SessionEndEvent extends AnalyticsEvent {
	public SessionEndEvent() {
		// Has no fields of its own; only type and time are sent.
		super("session_end");
	}
}
