/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex, or null if hashing fails.
 */
package common;

import java.security.MessageDigest;

public class MD5 {
	/* 32位小写十六进制的MD5 */
	public static String stringToMD5(String string) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Masking stops sign extension: byte -1 becomes 255 and prints as ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
