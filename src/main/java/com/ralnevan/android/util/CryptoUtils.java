/*
 * Hashes strings with SHA-1 and HMAC-SHA1 and returns hex text; sha1 also logs its result at
 * verbose level through Logger, formatted two ways.
 */
package com.ralnevan.android.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

	public final static String sha1(final String input) {
		String ret = null;

		try {
			MessageDigest msgdigest = MessageDigest.getInstance("SHA-1");

			msgdigest.reset();
			msgdigest.update(input.getBytes());

			final byte[] blockdigest = msgdigest.digest();

			// BigInteger(1, ...) reads the 20 bytes as positive and %040x pads to 40 digits, so a
			// leading 00 byte keeps its zeros.
			ret = String.format("%040x", new BigInteger(1, blockdigest));

			Logger.verbose("Crypt", "sha-1 format  :" + ret);
			Logger.verbose("Crypt", "sha-1 conv hex:" + toHex(blockdigest));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public final static String hmacSha1(final String key, final String value) {
		// Stays "" if key setup or the MAC fails, since every exception is caught.
		String ret = "";
		try {
			final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keySpec);

			final byte[] rawHmac = mac.doFinal(value.getBytes());
			final byte[] hexBytes = HexEncoder.encode(rawHmac);

			ret = new String(hexBytes).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static String toHex(final byte[] buf) {
		final StringBuffer strbuf = new StringBuffer();
		final int len = buf.length;
		for (int j = 0; j < len; j++) {
			// Masking after the shift drops sign extension: byte A5 gives a then 5.
			strbuf.append(Integer.toHexString((buf[j] >> 4) & 0x0f));
			strbuf.append(Integer.toHexString(buf[j] & 0x0f));
		}
		return strbuf.toString();
	}
}
