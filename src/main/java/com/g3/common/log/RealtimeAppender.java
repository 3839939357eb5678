/*
 * Publishes log4j events to a message queue through MqProduceProxy, using a fixed thread pool. The
 * flow mirrors the other appenders: append queues a task, _append parses the message, and sendLog
 * picks a producer and sends. Whenever a send cannot happen, the original message is written to
 * the local "realtimefilelog" logger. close drains the pool before closing the producers.
 */
package com.g3.common.log;

import com.g3.common.log.model.MQProducer;
import com.g3.common.log.service.RealtimeService;
import com.g3.common.log.tool.MqProduceProxy;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class RealtimeAppender extends AppenderSkeleton implements RealtimeService {

	private int threadcount = 5;

	private LinkedBlockingQueue<Runnable> workQueue;

	private int maxWorkSize = 20000;

	private ThreadPoolExecutor executorService;

	private static final String LOGGER_REALTIMEFILELOG = "realtimefilelog";

	private static final String LOGGER_REALTIMESERVICESTATLOG = "realtime_servicestat";

	@Override
	public void activateOptions() {
		initThreadPoolExecutor();
	}

	private void initThreadPoolExecutor() {
		workQueue = new LinkedBlockingQueue<Runnable>(maxWorkSize);
		executorService = new ThreadPoolExecutor(threadcount, threadcount, 0L,
				TimeUnit.MILLISECONDS, workQueue);
	}

	@Override
	public void append(final LoggingEvent event) {
		if (workQueue.size() < maxWorkSize) {
			executorService.execute(new Runnable() {
				public void run() {
					try {
						_append(event);
					} catch (Exception e) {
						// Catches runtime failures, such as a servicestat message with fewer than
						// six '#' fields, so the event is still saved locally.
						LogService.error("realtimelog exception:", e);
						// 发送时错误，写入本地文件记录
						LogService.info(LOGGER_REALTIMEFILELOG, event
								.getMessage().toString());
						LogService
								.error("realtimelog exception: can not send realtime msg  , save it in local file");
					}
				}

			});
		} else {
			String message = event.getMessage().toString();
			// 队列里面的已满，直接写到本地文件记录
			LogService.info(LOGGER_REALTIMEFILELOG, message);
			LogService
					.error("realtimelog exception: realtime msg send workQueue is full, save data in local file");
		}
	}

	@Override
	public void close() {
		try {
			// Queued events get up to 10 seconds to be sent, or saved, before the producers close.
			executorService.shutdown();
			executorService.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		MqProduceProxy.closeMqProducer();
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * 发送log信息到 realtime mq
	 * 
	 * @param event
	 */
	private void _append(final LoggingEvent event) {
		String message = event.getMessage().toString();

		String logtype = event.getLoggerName();
		String body = null;
		String protocolid = null, keyid = null;

		if (message.startsWith("realtime_")) {
			// Strips the nine-character "realtime_" prefix.
			message = message.substring(9);
		}

		// The fifth and sixth '#' fields become the queue name "protocolid_keyid". The body is
		// everything after "#protocolid#", so "a#b#c#d#P#K#x" gives queue "P_K" and body "K#x".
		if (LOGGER_REALTIMESERVICESTATLOG.equals(logtype)) {
			protocolid = message.split("#")[4];
			keyid = message.split("#")[5];

			int index = message.indexOf("#" + protocolid + "#");
			body = message.substring(index + protocolid.length() + 2);
		}

		if (body == null) {
			body = message;
		}

		// send the message
		sendLog(event.getMessage().toString(), logtype, body, protocolid
				+ "_" + keyid);

	}

	/**
	 * The parameters are, in order: the original message (used for the local fallback), the logger
	 * name, the body to publish, and the queue name.
	 */
	public void sendLog(String... params) {
		String message = params[0];
		String logtype = params[1];
		String body = params[2];
		String queueName = params[3];

		MQProducer mqproducer = null;

		if (LOGGER_REALTIMESERVICESTATLOG.equals(logtype)) {
			mqproducer = MqProduceProxy.getMqProducer(queueName);
		} else {
			mqproducer = MqProduceProxy.getMqProducer();
		}

		if (mqproducer != null) {
			try {
				mqproducer.sendMessagePersistent(body);
			} catch (IOException e) {
				LogService.info(LOGGER_REALTIMEFILELOG, message);
				LogService
						.error("an error is encountered while sending mq msg , save it in local file");
			}

		} else {
			LogService.info(LOGGER_REALTIMEFILELOG, message);
			LogService
					.error("init mq produer failure ,save data  in local file");
		}
	}
}
