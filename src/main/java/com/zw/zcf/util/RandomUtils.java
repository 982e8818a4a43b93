package com.zw.zcf.util;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtils {

	/**
	 * A non-negative int.
	 */
	public static int randomInt() {
		// The bound is exclusive: 0 to 2147483646.
		return ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
	}

	/**
	 * Decimal digits only, since sharded callers parse hash keys as numbers.
	 */
	public static String randomString() {
		return String.valueOf(randomInt());
	}
}
