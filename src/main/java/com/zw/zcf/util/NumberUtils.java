package com.zw.zcf.util;

public class NumberUtils {

	/**
	 * A stats value for output; a missing value becomes an empty column.
	 */
	public static String formatValue(String value) {
		// Only null is replaced; any other value passes through unchanged.
		return value == null ? "" : value;
	}
}
