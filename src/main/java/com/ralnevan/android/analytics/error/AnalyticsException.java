package com.ralnevan.android.analytics.error;

/**
 * An analytics session could not be set up, or an event could not be turned into a request.
 */
public class AnalyticsException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the JSON or encoding error that stopped the work.
	 */
	public AnalyticsException(String message, Throwable cause) {
		super(message, cause);
	}
}
