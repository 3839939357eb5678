package com.g3.common.log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test helper: keeps the messages logged to one logger, such as a fallback logger.
 */
public class MemoryAppender extends AppenderSkeleton {

	private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();

	/** Replaces the appenders of that logger with a new MemoryAppender. */
	public static MemoryAppender on(String loggerName) {
		MemoryAppender appender = new MemoryAppender();
		Logger logger = Logger.getLogger(loggerName);
		logger.removeAllAppenders();
		logger.addAppender(appender);
		return appender;
	}

	/** The next message, or null after 30 seconds. */
	public String next() throws InterruptedException {
		return messages.poll(30, TimeUnit.SECONDS);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	@Override
	protected void append(LoggingEvent event) {
		messages.add(event.getMessage().toString());
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
