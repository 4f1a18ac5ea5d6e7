/*
 * Builds an OAuth 1.0 HMAC-SHA1 signature and an Authorization header carrying it. sign gathers
 * the caller's args and generated oauth_* values into params, sorts and encodes them into the base
 * string, signs it with the consumer secret and token secret, and stores the signature in
 * oauthParams. buildAuthorizationHeader reads only oauthParams, so it must follow sign, and sign
 * needs setCredentials first.
 */
package com.ralnevan.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public final class OAuthSigner {

	private OAuthCredentials credentials;

	/**
	 * Holds only the oauth_* entries, sorted by key; the header is built from it.
	 */
	private TreeMap<String, String> oauthParams = new TreeMap<String, String>();

	/**
	 * Holds every pair that goes into the base string, caller args and oauth_* alike, unordered
	 * until buildBaseString sorts it.
	 */
	private List<Param> params = new ArrayList<Param>();


	public final void setCredentials(OAuthCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Credentials must be set before signing. The args values are added ahead of the oauth_*
	 * values, and the list is sorted later. Each call signs only its own args.
	 */
	public final void sign(String method, String base, TreeMap<String, String> args) {
		params.clear();
		oauthParams.clear();
		for (String key : args.keySet()) {
			String value = args.get(key);
			params.add(new Param(key, value));
		}

		oauthParams.put("oauth_consumer_key", this.credentials.getConsumerKey());

		// create random string for nonce Len:6
		StringBuffer nonce = new StringBuffer(6);
		Random random = new Random();
		String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		for (int i = 0; i < 6; i++) {
			// The remainder lies in -61..61, so Math.abs always gives a valid index into the 62
			// characters.
			nonce.append(allowedChars.charAt(Math.abs(random.nextInt() % allowedChars.length())));
		}
		oauthParams.put("oauth_nonce", new String(nonce));

		oauthParams.put("oauth_signature_method", "HMAC-SHA1");

		long ts = new Date().getTime();
		String timestamp = Long.toString(TimeUnit.SECONDS.convert(ts, TimeUnit.MILLISECONDS));
		oauthParams.put("oauth_timestamp", timestamp);

		oauthParams.put("oauth_token", this.credentials.getToken());
		oauthParams.put("oauth_version", "1.0");

		for (String key : oauthParams.keySet()) {
			String value = oauthParams.get(key);
			params.add(new Param(key, value));
		}


		String baseString = buildBaseString(method, base, params);
		// The base string holds the values, passwords and tokens among them: only the URL is logged.
		Logger.verbose("OAuth", "BaseString built for " + method + " " + base);

		String signingKey = this.credentials.getConsumerSecret() + "&" + this.credentials.getTokenSecret();

		// The hex string from hmacSha1 is stored raw; buildAuthorizationHeader URL-encodes it when
		// writing the header.
		String signature = CryptoUtils.hmacSha1(signingKey, baseString);

		oauthParams.put("oauth_signature", signature);
	}

	public final String buildAuthorizationHeader() {
		String result = "OAuth ";
		int cnt = 0;

		Set<String> ks = oauthParams.keySet();


		String key;
		Iterator<String> it = ks.iterator();
		try{
			while(it.hasNext()) {
				key = it.next();

				// Skips any key without "oauth" in it; every key that sign puts here has that
				// prefix.
				if (key.indexOf("oauth") < 0) {
					continue;
				}

				if (cnt != 0) {
					result += ",";
				}
				result += key;
				result += "=";
				// Each value is URL-encoded and quoted, giving e.g. OAuth
				// oauth_consumer_key="k",oauth_nonce="Ab3x9Q".
				result += "\"" + URLEncoder.encode(oauthParams.get(key), "UTF-8") + "\"";

				cnt++;
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * One name/value pair of the base string, kept before encoding.
	 */
	public final class Param {
		private String name;
		private String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public final String getName() {
			return name;
		}

		public final String getValue() {
			return value;
		}
	};

	private String buildBaseString(final String method, final String base, final List<Param> args) {

		String queryString = new String();
		String baseString = new String();

		// Sorts params in place by "encoded name, space, encoded value"; the space sorts below
		// every encoded character, so a name comes before any longer name it begins, and equal
		// names sort by value.
		Collections.sort(args, new Comparator<Object>() {
			public int compare(Object first, Object second) {
				return compareParams((Param) first, (Param) second);
			}

			private int compareParams(Param v, Param w) {
				String key1 = "";
				String key2 = "";
				// Null names and values compare as empty strings, as the loop below also treats
				// them.
				if(v.getName() != null){ key1 = v.getName(); }
				String value1 = "";
				if(v.getValue() != null){ value1 = v.getValue(); }
				if(w.getName() != null){ key2 = w.getName(); }
				String value2 = "";
				if(w.getValue() != null){ value2 = w.getValue(); }

				String pair1 = "";
				String pair2;
				try{
					pair1 = encode(key1) + " " + encode(value1);
					pair2 = encode(key2) + " " + encode(value2);
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
					pair2 = "";
				}

				return pair1.compareTo(pair2);
			}
		});

		try {
			int cnt = 0;
			String param_key;
			String param_value;
			for (Param p : args) {

				if (cnt != 0) {
					queryString += "&";
				}

				param_key = "";
				if(p.getName() != null){ param_key = p.getName(); }
				param_value = "";
				if(p.getValue() != null){ param_value = p.getValue(); }

				queryString += encode(param_key);
				queryString += "=";
				queryString += encode(param_value);
				cnt++;
			}

			baseString += encode(method);
			baseString += "&";
			baseString += encode(base);
			baseString += "&";
			// The joined query is encoded again as a whole, so "a=b&c=d" becomes "a%3Db%26c%3Dd".
			baseString += encode(queryString);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return baseString;
	}

	/**
	 * Percent-encodes as OAuth signs (RFC 3986): a space is %20, "*" is %2A and "~" stays.
	 */
	static String encode(String value) throws UnsupportedEncodingException {
		// URLEncoder writes a space as "+" but a literal "+" as "%2B", so replacing "+" afterwards
		// touches only spaces.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
