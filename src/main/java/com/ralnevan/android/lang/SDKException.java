package com.ralnevan.android.lang;

/**
 * Exception for passing errors within protocol and APIs.
 */
public class SDKException extends Exception {

	/**
	 * Keeps the given message and leaves the cause unset.
	 */
	public SDKException(String message) {
		super(message);
	}

	public SDKException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * The message becomes the cause's toString, or null when the cause is null.
	 */
	public SDKException(Throwable throwable) {
		super(throwable);
	}
}
