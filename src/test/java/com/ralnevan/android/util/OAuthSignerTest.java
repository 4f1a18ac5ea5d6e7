/*
 * Checks two OAuth signers against a signature the test computes itself. Each signer gets fixed
 * credentials, signs a throwaway request and then a second one. Its output, an Authorization
 * header or a query string, is then parsed back into parameters. expectedSignature rebuilds the
 * HMAC-SHA1 over those parameters, and the signer's oauth_signature must equal it. So a test
 * passes only if the output reflects the second call alone.
 */
package com.ralnevan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthSignerTest {
	private static OAuthCredentials credentials() {
		OAuthCredentials credentials = new OAuthCredentials();
		credentials.setConsumerKey("ck");
		credentials.setConsumerSecret("cs");
		credentials.setToken("tok");
		credentials.setTokenSecret("ts");
		return credentials;
	}

	/** OAuth's percent-encoding (RFC 3986): unreserved characters stay, every other byte is %XX. */
	private static String percent(String text) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			// Masking with 0xff maps the negative bytes of multi-byte UTF-8 characters to 128-255,
			// and the c < 128 test keeps them from passing as letters. So "é" becomes "%C3%A9" and
			// a space becomes "%20".
			char c = (char) (b & 0xff);
			encoded.append(Character.isLetterOrDigit(c) && c < 128 || "-._~".indexOf(c) >= 0 ? String.valueOf(c) : String.format("%%%02X", b & 0xff));
		}
		return encoded.toString();
	}

	/** What a server does: HMAC-SHA1 (hex) over METHOD&URL&sorted-params with "cs&ts". */
	private static String expectedSignature(String method, String url, Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		// TreeMap orders parameters by key in String order, e.g. "a" before "gamertag" before any
		// "oauth_" key.
		for (Map.Entry<String, String> p : new TreeMap<>(params).entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(percent(p.getKey())).append('=').append(percent(p.getValue()));
		}
		// The joined query is percent-encoded again as a whole, so "farmer joe" is "farmer%20joe"
		// in the query and "farmer%2520joe" in the base string.
		String base = percent(method) + "&" + percent(url) + "&" + percent(query.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is consumer secret and token secret joined by "&", matching the values set in
		// credentials().
		mac.init(new SecretKeySpec("cs&ts".getBytes(), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(base.getBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void authorizationHeaderIsSignedOverSortedParameters() throws Exception {
		OAuthSigner signer = new OAuthSigner();
		signer.setCredentials(credentials());
		TreeMap<String, String> args = new TreeMap<>();
		args.put("stale", "1");
		signer.sign("GET", "https://app-sandbox.games.example/1/app/users", args);
		args.clear();
		args.put("gamertag", "farmer joe");
		args.put("a", "1");
		// The first call's "stale" parameter and GET method must leave no trace in what this POST
		// call produces.
		signer.sign("POST", "https://app-sandbox.games.example/1/app/session", args);
		String header = signer.buildAuthorizationHeader();
		assertTrue(header, header.startsWith("OAuth oauth_consumer_key=\"ck\","));

		// The expected parameters are the POST's args plus every header pair except
		// oauth_signature, so a signer that signed anything else yields a different hex string.
		Map<String, String> signed = new TreeMap<>(args);
		String signature = null;
		// Splitting on commas and cutting one character from each end of the value relies on every
		// value being quoted and holding no raw comma. split("=", 2) keeps any '=' inside a value.
		for (String pair : header.substring("OAuth ".length()).split(",")) {
			String[] kv = pair.split("=", 2);
			String value = URLDecoder.decode(kv[1].substring(1, kv[1].length() - 1), "UTF-8");
			if (kv[0].equals("oauth_signature")) {
				signature = value;
			} else {
				signed.put(kv[0], value);
			}
		}
		assertEquals("tok", signed.get("oauth_token"));
		assertEquals(expectedSignature("POST", "https://app-sandbox.games.example/1/app/session", signed), signature);
	}

	@Test
	public void signedQueryCarriesItsSignature() throws Exception {
		OAuthQuerySigner signer = new OAuthQuerySigner();
		signer.setCredentials(credentials());
		TreeMap<String, String> args = new TreeMap<>();
		args.put("stale", "1");
		signer.sign("GET", "https://jp.games.example/_sdk_chk2", args);
		args.clear();
		args.put("device id", "DEAD-BEEF");
		signer.sign("GET", "https://jp.games.example/_sdk_chk_and_auth", args);

		Map<String, String> signed = new TreeMap<>();
		String signature = null;
		// Keys are URL-decoded as well as values, because "device id" arrives with its space
		// encoded.
		for (String pair : signer.toQueryString().split("&")) {
			String[] kv = pair.split("=", 2);
			String key = URLDecoder.decode(kv[0], "UTF-8");
			String value = URLDecoder.decode(kv[1], "UTF-8");
			if (key.equals("oauth_signature")) {
				signature = value;
			} else {
				signed.put(key, value);
			}
		}
		assertEquals("DEAD-BEEF", signed.get("device id"));
		// "stale" came only from the first sign call, so its absence shows the query was rebuilt
		// for the second call.
		assertFalse(signed.containsKey("stale"));
		assertEquals(expectedSignature("GET", "https://jp.games.example/_sdk_chk_and_auth", signed), signature);
	}
}
