/*
 * Hashes a byte array with MD5 and renders the digest as a hex string.
 */
package com.prirotor.shenmo.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * The MD5 of the bytes as 32 lower-case hex digits.
	 */
	public static String calcMD5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives 0..255, so each of the 16 bytes makes exactly two digits; for
				// example, -1 gives ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}
}
