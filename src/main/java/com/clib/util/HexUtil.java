/*
 * Renders bytes as lowercase hex, two digits each; the byte -1 gives "ff".
 */
package com.clib.util;

public class HexUtil {
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
