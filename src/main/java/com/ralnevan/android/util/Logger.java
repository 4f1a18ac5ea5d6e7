/*
 * Forwards tagged messages, optionally with a Throwable, to android.util.Log at five levels, each
 * gated by its own static flag so a disabled level drops the call silently.
 */
package com.ralnevan.android.util;

import android.util.Log;

public final class Logger {

	/**
	 * All five flags start true and only debugEnabled has a setter, so no level can be switched
	 * off from outside this class.
	 */
	private static boolean verboseEnabled = true;
	private static boolean debugEnabled = true;
	private static boolean infoEnabled = true;
	private static boolean warnEnabled = true;
	private static boolean errorEnabled = true;

	public static void verbose(final String tag, final String msg) {
		if (verboseEnabled) {
			Log.v(tag, msg);
		}
	}

	/**
	 * The Throwable overloads hand the exception to Log, which prints its stack trace after the
	 * message.
	 */
	public static void verbose(final String tag, final String msg, final Throwable tr) {
		if (verboseEnabled) {
			Log.v(tag, msg, tr);
		}
	}

	public static void debug(final String tag, final String msg) {
		if (debugEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void debug(final String tag, final String msg, final Throwable tr) {
		if (debugEnabled) {
			Log.d(tag, msg, tr);
		}
	}

	public static void info(final String tag, final String msg) {
		if (infoEnabled) {
			Log.i(tag, msg);
		}
	}

	public static void info(final String tag, final String msg, final Throwable tr) {
		if (infoEnabled) {
			Log.i(tag, msg, tr);
		}
	}

	public static void warn(final String tag, final String msg) {
		if (warnEnabled) {
			Log.w(tag, msg);
		}
	}

	public static void warn(final String tag, final String msg, final Throwable tr) {
		if (warnEnabled) {
			Log.w(tag, msg, tr);
		}
	}

	public static void error(final String tag, final String msg) {
		if (errorEnabled) {
			Log.e(tag, msg);
		}
	}

	public static void error(final String tag, final String msg, final Throwable tr) {
		if (errorEnabled) {
			Log.e(tag, msg, tr);
		}
	}

	/**
	 * Sets the flag that debug checks; it can only turn debug output on, never off.
	 */
	public static void enableDebug() {
		debugEnabled = true;
	}
}
