package com.ralnevan.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringEncoder {

	/**
	 * URL-encodes a value as UTF-8 for use in a cookie, so characters a cookie value cannot hold
	 * (";", ",", spaces) and the ":" of a MAC address device id are sent percent-encoded.
	 */
	public static String encode(final String value) {
		try {
			// URLEncoder writes a space as "+" and ":" as "%3A", so "a b" becomes "a+b".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// every Java platform supports UTF-8
			throw new IllegalStateException(e);
		}
	}
}
