package com.g3.common.util;

public class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * Parses a decimal int, surrounding blanks ignored.
	 */
	public static int parseInt(String value) {
		return Integer.parseInt(value.trim());
	}
}
