package com.ralnevan.android.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event for the analytics host. The time is taken when the event is created.
 */
public abstract class AnalyticsEvent {
	private final String type;
	private final long time;

	protected AnalyticsEvent(String type) {
		this.type = type;
		// The time is taken at construction, not at sending, so an event reported later keeps this
		// time.
		this.time = System.currentTimeMillis();
	}

	/**
	 * The event as JSON: "type", "time" (milliseconds since the epoch) and the event's own fields.
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("time", time);
		// Subclass fields are put after type and time, so a subclass field with either name
		// replaces them.
		putFields(json);
		return json;
	}

	/**
	 * Adds the fields of this kind of event; events without fields add nothing.
	 */
	protected void putFields(JSONObject json) throws JSONException {
	}
}
