/*
 * Stand-in for the Base64 helper of a social SDK that no package registry serves: it hands the
 * decoding on to Android's own Base64.
 */
package com.umeng.socialize.net.utils;

public class Base64 {
	public static byte[] decodeBase64(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
