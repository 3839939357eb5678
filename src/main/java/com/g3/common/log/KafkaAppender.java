/*
 * Sends log4j events to Kafka on a fixed thread pool, using the producer and properties held by
 * ProducerProxy. activateOptions builds the pool and loads the Kafka properties, and close drains
 * the pool before closing the producer. If sending fails, the original message goes to the local
 * "kafkafilelog" logger. When the queue is full, the event is dropped and only an error is logged.
 */
package com.g3.common.log;

import com.g3.common.log.tool.ProducerProxy;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kafka.producer.KeyedMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class KafkaAppender extends AppenderSkeleton {
	private int threadcount = 5;

	private LinkedBlockingQueue<Runnable> workQueue;

	private int maxWorkSize = 20000;

	private ThreadPoolExecutor executorService;

	private static final String LOGGER_KAFKAFILELOG = "kafkafilelog";

	@Override
	public void activateOptions() {
		initThreadPoolExecutor();
		ProducerProxy.initKafkaProperties();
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
						LogService.error("flumelog exception:", e);
						LogService.info(LOGGER_KAFKAFILELOG, event.getMessage().toString());
					}
				}
			});
		} else {
			LogService
					.error("flumelog exception: kafka msg send workQueue is full");
		}
	}

	@Override
	public void close() {
		try {
			// Queued events get up to 10 seconds to be sent before the producer is closed.
			executorService.shutdown();
			executorService.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ProducerProxy.closeKafkaProducer();
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * 发送log信息到 kafka
	 * 
	 * @param event
	 */
	private void _append(final LoggingEvent event) {
		String message = event.getMessage().toString();

		String logtype = event.getLoggerName();
		String body = null;
		
		String kafkatopic = null;
		if(message.startsWith("kafka_")){
			// Strips the six-character "kafka_" prefix.
			message = message.substring(6);
		}
		// For "kafka_servicestat", the topic is built from the fifth and sixth '#' fields, and the
		// body is the text after "#protocolid#". For example, "a#b#c#d#P#K#x" gives topic
		// "topic_P_K", the match at index 7, and body substring(10), which is "K#x".
		if ("kafka_servicestat".equals(logtype)) {
			String protocolid = message.split("#")[4];
			String keyid = message.split("#")[5];
			kafkatopic = "topic_"+protocolid+"_"+keyid;
			logtype += "_" + protocolid;

			int index = message.indexOf("#" + protocolid + "#");
			body = message.substring(index + protocolid.length() + 2);
		}

		if (body == null) {
			body = message;
		}
		// generate the message
		KeyedMessage<String, String> data = generateKeyMessage(body, kafkatopic);
		try {
			ProducerProxy.getKafkaProducer().send(data);
		} catch (Exception e) {
			// The unstripped original message is saved, not the body that was built.
			LogService.info(LOGGER_KAFKAFILELOG, event.getMessage().toString());
			LogService.error("flume exception:kafka send failure ,file saved in local file");
		}
	}

	/**
	 * A non-empty "custom.partition.key" property makes every message keyed. Without it, the
	 * message carries no key. The topic falls back to "custom.topic.name" unless _append already
	 * chose one.
	 */
	public KeyedMessage<String, String> generateKeyMessage(String eventData, String kafkatopic) {

		KeyedMessage<String, String> data;
		// support key self property
		String partitionKey = ProducerProxy.getKafkaProp().getProperty("custom.partition.key");
		if (partitionKey == null) {
			partitionKey = "";
		}

		if (kafkatopic == null)
			kafkatopic = ProducerProxy.getKafkaProp().getProperty("custom.topic.name");

		if (StringUtils.isEmpty(partitionKey)) {
			data = new KeyedMessage<String, String>(kafkatopic, eventData);
		} else {
			data = new KeyedMessage<String, String>(kafkatopic, partitionKey, eventData);
		}
		return data;
	}
}
