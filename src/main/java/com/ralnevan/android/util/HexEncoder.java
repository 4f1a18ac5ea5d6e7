package com.ralnevan.android.util;

/**
 * Turns bytes into their hexadecimal text, two lower-case digits per byte, high nibble first.
 * CryptoUtils.hmacSha1 uses it for the OAuth signature.
 */
public final class HexEncoder {
	private static final byte[] DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	/**
	 * Returns the ASCII bytes of the hex text, so the result is twice as long as the input.
	 */
	public static byte[] encode(final byte[] data) {
		final byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The & 0x0f drops the sign bits the arithmetic shift brings in. Byte 0xAB (-85) gives
			// 'a' then 'b'. Empty input gives an empty array.
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0f];
		}
		return out;
	}
}
