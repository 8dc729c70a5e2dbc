/*
 * Turns text into a 32-character hex string, two digits per MD5 digest byte;
 * NoSuchAlgorithmException is passed to the caller.
 */
package com.obravia.android.core.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of the text.
	 */
	public static String hash(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking stops negative bytes sign-extending, and %02x pads: byte 0x0a gives "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
