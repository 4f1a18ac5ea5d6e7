package com.ralnevan.android.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A move from one screen to another, named by the screens' titles. Either name may be empty.
 */
public final class NavigationEvent extends AnalyticsEvent {
	private final String from;
	private final String to;
	private final String label;

	public NavigationEvent(String from, String to, String label) {
		super("navigation");
		this.from = from;
		this.to = to;
		this.label = label;
	}

	@Override
	protected void putFields(JSONObject json) throws JSONException {
		// put with a null value removes the key, so a null name leaves that field out instead of
		// sending null.
		json.put("from", from);
		json.put("to", to);
		json.put("label", label);
	}
}
