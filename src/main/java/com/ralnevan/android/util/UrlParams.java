/*
 * Turns a URL's query and fragment into a Bundle of decoded strings; fragment values overwrite
 * query values with the same key.
 */
package com.ralnevan.android.util;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public final class UrlParams {

	public static Bundle parseUrl(String url) {
		// Every "ngcore" becomes "http", so java.net.URL accepts the scheme rather than throwing.
		url = url.replace("ngcore", "http");
		try {
			URL u = new URL(url);
			Bundle b = parseQuery(u.getQuery());
			b.putAll(parseQuery(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}

	private static Bundle parseQuery(String query) {
		Bundle params = new Bundle();

		if(query != null) {
			String array[] = query.split("&");

			for(String parameter : array) {
				String v[] = parameter.split("=");

				// Pieces with more than one "=" are dropped; "a" or "a=" store "a" with an empty
				// value.
				if(v.length == 2) {
					params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
				} else if(v.length == 1) {
					params.putString(URLDecoder.decode(v[0]), "");
				}
			}
		}
		return params;
	}
}
