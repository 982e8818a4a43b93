package com.zw.zcf.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Logging with MessageFormat patterns; every error logged here is counted in errorCounter.
 */
public class LogUtils {

	public static final Counter errorCounter = new Counter();

	public static void debug(Logger logger, String pattern, Object... args) {
		// The level check comes first, so a disabled level costs no formatting.
		if (logger.isDebugEnabled()) {
			logger.debug(format(pattern, args));
		}
	}

	public static void info(Logger logger, String pattern, Object... args) {
		if (logger.isInfoEnabled()) {
			logger.info(format(pattern, args));
		}
	}

	public static void warn(Logger logger, String pattern, Object... args) {
		logger.warn(format(pattern, args));
	}

	public static void error(Logger logger, String pattern, Object... args) {
		// The error is counted even when the logger drops error lines.
		errorCounter.inc();
		logger.error(format(pattern, args));
	}

	public static void error(Logger logger, Throwable t, String pattern, Object... args) {
		errorCounter.inc();
		logger.error(format(pattern, args), t);
	}

	/**
	 * A logger named name that writes only to its own file, dir/name.log.
	 */
	public static Logger createLogger(String name, String dir) {
		return createLogger(name, dir, false, false);
	}

	/**
	 * A logger named name writing bare lines to outputPath/name.log (name.log when outputPath is
	 * blank), rolled over daily when daily is set; additivity also sends its lines to the parent
	 * loggers.
	 */
	public static Logger createLogger(String name, String outputPath, boolean additivity, boolean daily) {
		Logger logger = Logger.getLogger(name);
		String file = StringUtils.isBlank(outputPath) ? name + ".log" : outputPath + File.separator + name + ".log";
		PatternLayout layout = new PatternLayout("%m%n");
		try {
			// Rolled files take a dot and the day as their suffix.
			FileAppender appender = daily ? new DailyRollingFileAppender(layout, file, "'.'yyyy-MM-dd")
					: new FileAppender(layout, file);
			// Old appenders are removed so a second call for the same name does not write every
			// line twice. If the file cannot be opened, they are kept.
			logger.removeAllAppenders();
			logger.addAppender(appender);
		} catch (IOException e) {
			error(Logger.getLogger(LogUtils.class), e, "createLogger error, file: {0}", file);
		}
		logger.setAdditivity(additivity);
		return logger;
	}

	/**
	 * Quotes are doubled so that they print as written instead of quoting the placeholders.
	 */
	private static String format(String pattern, Object... args) {
		// "can't {0}" with "x" gives "can't x". Undoubled, the quote would start a quoted span and
		// "{0}" would print as is.
		return StringUtils.format(pattern.replace("'", "''"), args);
	}
}
