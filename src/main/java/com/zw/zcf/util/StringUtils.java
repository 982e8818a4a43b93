package com.zw.zcf.util;

import java.text.MessageFormat;

/**
 * commons-lang StringUtils with MessageFormat formatting.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	/**
	 * MessageFormat pattern, e.g. format("_cmdq_{0}_{1}", "default", "main") gives
	 * "_cmdq_default_main".
	 */
	public static String format(String pattern, Object... args) {
		// Single quotes escape in MessageFormat, and numbers get locale grouping: 1234 gives
		// "1,234" in English.
		return MessageFormat.format(pattern, args);
	}
}
