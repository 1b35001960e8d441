/*
 * True for null, empty or whitespace-only text, as trim() sees it.
 */
package com.clib.util;

public class StringUtil {
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
