/*
 * Signs a request for OAuth 1.0 HMAC-SHA1 with every oauth_* value carried in the query, not a
 * header. sign fills params with encoded caller args and oauth_* entries, builds the base string
 * from them and adds oauth_signature; toQueryString then joins the same map. setCredentials must
 * come before sign.
 */
package com.ralnevan.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public final class OAuthQuerySigner {

	private OAuthCredentials credentials;

	/**
	 * The TreeMap keeps keys sorted, which is the order both the base string and the query string
	 * use.
	 */
	private TreeMap<String, String> params = new TreeMap<String, String>();


	public final void setCredentials(OAuthCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Values in params are kept already URL-encoded. toQueryString emits them as stored, and the
	 * base string is built from the same encoded form. Values in args must be non-null. Each call
	 * signs only its own args.
	 */
	public final void sign(String method, String base, TreeMap<String, String> args) {
		params.clear();

		try{

			for (String key : args.keySet()) {
				String value = args.get(key);
				// Keys are encoded too, so the sort order is by encoded key.
				params.put(OAuthSigner.encode(key), OAuthSigner.encode(value));
			}

			params.put("oauth_consumer_key", URLEncoder.encode(this.credentials.getConsumerKey(), "UTF-8"));

			// create random string for nonce Len:6
			StringBuffer nonce = new StringBuffer(6);
			Random random = new Random();
			String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			for (int i = 0; i < 6; i++) {
				// The remainder lies in -61..61, so Math.abs gives an index 0..61 into the 62
				// allowed characters.
				nonce.append(allowedChars.charAt(Math.abs(random.nextInt() % allowedChars.length())));
			}
			params.put("oauth_nonce", URLEncoder.encode(new String(nonce), "UTF-8"));

			params.put("oauth_signature_method", URLEncoder.encode("HMAC-SHA1", "UTF-8"));

			long ts = new Date().getTime();
			// Milliseconds are truncated to whole seconds: 1999 ms becomes 1.
			String timestamp = Long.toString(TimeUnit.SECONDS.convert(ts, TimeUnit.MILLISECONDS));
			params.put("oauth_timestamp", URLEncoder.encode(timestamp, "UTF-8"));

			params.put("oauth_token", URLEncoder.encode(this.credentials.getToken(), "UTF-8"));
			params.put("oauth_version", URLEncoder.encode("1.0", "UTF-8"));

			String baseString = buildBaseString(method, base, params);

			// The key joins both secrets with "&" as they are, without encoding.
			String signingKey = this.credentials.getConsumerSecret() + "&" + this.credentials.getTokenSecret();
			String signature = CryptoUtils.hmacSha1(signingKey, baseString);

			params.put("oauth_signature", URLEncoder.encode(signature, "UTF-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}

	public final String toQueryString() {
		String queryString = "";
		int cnt = 0;
		for (String key : params.keySet()) {

			if (cnt != 0) {
				queryString += "&";
			}

			queryString += key;
			queryString += "=";
			queryString += params.get(key);
			cnt++;
		}

		return queryString;
	}

	/**
	 * Pairs are joined from already-encoded values and then encoded once more as a whole, so
	 * "a=b&c=d" becomes "a%3Db%26c%3Dd".
	 */
	private static String buildBaseString(final String method, final String base, final TreeMap<String, String> args) {

		String queryString = "";
		int cnt = 0;
		for (String key : args.keySet()) {

			if (cnt != 0) {
				queryString += "&";
			}

			queryString += key;
			queryString += "=";
			queryString += args.get(key);
			cnt++;
		}

		String baseString = "";
		try {

			baseString += OAuthSigner.encode(method);
			baseString += "&";
			baseString += OAuthSigner.encode(base);
			baseString += "&";
			baseString += OAuthSigner.encode(queryString);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return baseString;
	}
}
