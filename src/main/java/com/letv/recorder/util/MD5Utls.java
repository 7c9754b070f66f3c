package com.letv.recorder.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5Utls {

	/**
	 * Hex MD5 of the string's UTF-8 bytes, e.g. "" gives "d41d8cd98f00b204e9800998ecf8427e".
	 */
	public static String encodeByMD5(String str) {
		try {
			// 16 digest bytes become 32 hex characters. A null str throws NullPointerException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masked to 0..255 so each byte gives exactly two digits, e.g. -1 gives ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so neither branch is expected to
			// run.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String stringToMD5(String str) {
		return encodeByMD5(str);
	}
}
