package com.g3.common.util;

public class CommonUtil {

	private CommonUtil() {
	}

	/**
	 * True for null or a blank string.
	 */
	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0;
	}
}
