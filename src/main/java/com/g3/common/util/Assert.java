/*
 * Static argument checks: notNull rejects null and notZero rejects 0, each by throwing
 * IllegalArgumentException, and the private constructor stops instances.
 */
package com.g3.common.util;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public class Assert {

	private Assert() {
	}

	public static void notNull(Object value) {
		if (value == null) {
			throw new IllegalArgumentException("value must not be null");
		}
	}

	public static void notZero(int value) {
		if (value == 0) {
			throw new IllegalArgumentException("value must not be zero");
		}
	}
}
