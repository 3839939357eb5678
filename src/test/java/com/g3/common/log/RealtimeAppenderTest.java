/*
 * setUp activates one shared RealtimeAppender and, over a separate RabbitMQ connection, declares
 * and purges the queues the tests read. next() takes messages from a queue with auto-ack and
 * checks that each one is persistent. Lines from realtime_servicestat are expected in the queue
 * <field 5>_<field 6>, with the body starting at field 6. Lines from other loggers go to
 * g3_test_log without their realtime_ prefix, and short lines go to realtimefilelog. Two tests
 * call sendLog directly instead of logging.
 */
package com.g3.common.log;

import static org.junit.Assert.assertEquals;

import com.g3.common.log.service.RealtimeService;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RealtimeAppender against the RabbitMQ server on 127.0.0.1:5672 named in the test mq.properties.
 */
public class RealtimeAppenderTest {

	private static Connection connection;
	private static Channel channel;
	private static RealtimeAppender appender;

	@BeforeClass
	public static void setUp() throws Exception {
		appender = new RealtimeAppender();
		appender.activateOptions();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		connection = factory.newConnection();
		channel = connection.createChannel();
		// The queues are declared durable, non-exclusive and not auto-deleted. Purging them stops
		// messages left over from earlier runs from satisfying or upsetting the assertions.
		for (String queue : new String[] { "2001_7", "2002_8", "2003_9", "g3_test_log" }) {
			channel.queueDeclare(queue, true, false, false, null);
			channel.queuePurge(queue);
		}
	}

	@AfterClass
	public static void closeConnection() throws Exception {
		connection.close();
	}

	/** The body of the next message, which must be persistent. */
	private static String next(String queue) throws Exception {
		// This polls up to 300 times at 100 ms, about 30 s. Delivery mode 2 is AMQP's persistent
		// mode, and null is returned on timeout.
		for (int i = 0; i < 300; i++) {
			GetResponse response = channel.basicGet(queue, true);
			if (response != null) {
				assertEquals(Integer.valueOf(2), response.getProps().getDeliveryMode());
				return new String(response.getBody(), StandardCharsets.UTF_8);
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Each call attaches the shared appender and turns additivity off, so lines reach only this
	 * appender.
	 */
	private static Logger logger(String name) {
		Logger logger = Logger.getLogger(name);
		logger.setAdditivity(false);
		logger.addAppender(appender);
		return logger;
	}

	@Test
	public void linesReachTheirQueues() throws Exception {
		Logger stat = logger("realtime_servicestat");
		stat.info("realtime_20261217#u1#android#1.0#2001#7#a");
		stat.info("realtime_20261217#u2#android#1.0#2001#7#b");
		stat.info("realtime_20261217#u3#android#1.0#2002#8#c");
		logger("realtimeother").info("realtime_plain line");

		// Both messages share one queue and may arrive in either order, so they are compared as
		// sets.
		assertEquals(new HashSet<String>(Arrays.asList("7#a", "7#b")),
				new HashSet<String>(Arrays.asList(next("2001_7"), next("2001_7"))));
		assertEquals("8#c", next("2002_8"));
		assertEquals("plain line", next("g3_test_log"));
	}

	@Test
	public void sendLogThroughTheServiceReachesItsQueue() throws Exception {
		// The appender is used through the RealtimeService interface without being activated.
		// sendLog takes the full line, the logger name, the body and the queue name.
		RealtimeService service = new RealtimeAppender();
		service.sendLog("realtime_20261217#u4#android#1.0#2003#9#d", "realtime_servicestat", "9#d", "2003_9");
		assertEquals("9#d", next("2003_9"));
	}

	@Test
	public void shortLineGoesToRealtimefilelog() throws Exception {
		MemoryAppender fallback = MemoryAppender.on("realtimefilelog");
		// fewer than six '#' fields
		logger("realtime_servicestat").info("realtime_20261217#u5#android#1.0#2001");
		assertEquals("realtime_20261217#u5#android#1.0#2001", fallback.next());
	}

	@Test
	public void closingAnotherAppenderLeavesThisOneSending() throws Exception {
		// The other appender is activated and then closed; the shared one must keep delivering
		// afterwards.
		RealtimeAppender other = new RealtimeAppender();
		other.activateOptions();
		other.close();
		logger("realtime_servicestat").info("realtime_20261217#u6#android#1.0#2001#7#f");
		assertEquals("7#f", next("2001_7"));
	}

	@Test
	public void queueDeclaredOtherwiseLeavesNoConnectionOpen() throws Exception {
		// 2004_7 is declared non-durable, unlike the durable queues from setUp. The test expects
		// the send to this queue to fail into the fallback.
		channel.queueDeclare("2004_7", false, false, false, null);
		MemoryAppender fallback = MemoryAppender.on("realtimefilelog");
		// The snapshot is taken before sendLog, so any pool- threads the send starts must be gone
		// within 10 s.
		NewThreads threads = new NewThreads();
		// on this thread, so that only the producer starts threads
		new RealtimeAppender().sendLog("realtime_20261217#u7#android#1.0#2004#7#g", "realtime_servicestat", "7#g",
				"2004_7");
		assertEquals("realtime_20261217#u7#android#1.0#2004#7#g", fallback.next());
		assertEquals(Collections.<String>emptyList(), threads.alive("pool-"));
	}
}
