package com.zw.zcf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {

	/**
	 * A modifiable list of the given items, so callers may add to it.
	 */
	@SafeVarargs
	public static <T> List<T> toList(T... items) {
		// The copy matters because Arrays.asList alone is fixed-size and add on it throws
		// UnsupportedOperationException.
		return new ArrayList<T>(Arrays.asList(items));
	}
}
