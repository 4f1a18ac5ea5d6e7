package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.AnalyticsEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A step reached in the login and registration flow, such as "ReachedLoginSignup".
 */
public final class StartupFlowEvent extends AnalyticsEvent {
	private final String step;

	public StartupFlowEvent(String step) {
		super("startup_flow");
		this.step = step;
	}

	@Override
	protected void putFields(JSONObject json) throws JSONException {
		// A null step removes the key, so the event is then sent without a step field.
		json.put("step", step);
	}
}
