package com.g3.common.log;

import org.apache.log4j.Logger;

/**
 * Logging used by the appenders: info writes a message to a named logger (the fallback file
 * loggers), error reports a fault on this class's logger.
 */
public class LogService {

	private static final Logger log = Logger.getLogger(LogService.class);

	private LogService() {
	}

	public static void info(String loggerName, String message) {
		Logger.getLogger(loggerName).info(message);
	}

	public static void error(String message) {
		log.error(message);
	}

	public static void error(String message, Throwable t) {
		log.error(message, t);
	}
}
