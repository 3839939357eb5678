/*
 * Three JUnit tests drive a FlumeAppender built by appender() and attached by logger(). The first
 * reads events back from the memory channel with take() and checks their headers. The second
 * points the appender at a port with nothing listening and catches lines on the flumefilelog
 * logger through a MemoryAppender. The third counts connections made to plain ServerSockets. Every
 * appender is closed by the end, either directly or by being replaced on its logger, so its pool
 * threads do not outlive the test.
 */
package com.g3.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.AvroSource;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * FlumeAppender against a real AvroSource with a memory channel on 127.0.0.1.
 */
public class FlumeAppenderTest {

	/**
	 * Port 0 lets the operating system pick a free port; the socket is bound to loopback only,
	 * with a backlog of 50.
	 */
	private static ServerSocket localSocket() throws Exception {
		return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * The port number stays readable after close, so the caller gets a port with nothing listening
	 * on it until something binds it.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = localSocket();
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * The options are set before activateOptions, following the log4j convention that an appender
	 * reads its options when it is activated.
	 */
	private static FlumeAppender appender(String flumeservers, int threadcount) {
		FlumeAppender appender = new FlumeAppender();
		appender.setFlumeservers(flumeservers);
		appender.setProject("proj");
		appender.setServer("srv1");
		appender.setThreadcount(threadcount);
		appender.activateOptions();
		return appender;
	}

	/**
	 * removeAllAppenders drops and, in log4j, closes whatever appender was on the logger before.
	 * Turning additivity off keeps lines from also reaching the root logger's appenders.
	 */
	private static Logger logger(String name, FlumeAppender appender) {
		Logger logger = Logger.getLogger(name);
		logger.removeAllAppenders();
		logger.setAdditivity(false);
		logger.addAppender(appender);
		return logger;
	}

	/**
	 * Each attempt opens its own transaction, because MemoryChannel only allows take inside one.
	 * With up to 300 tries 100 ms apart, it waits about 30 s and returns null on timeout, which
	 * assertNotNull then reports.
	 */
	private static Event take(Channel channel) throws Exception {
		for (int i = 0; i < 300; i++) {
			Transaction tx = channel.getTransaction();
			tx.begin();
			Event event = channel.take();
			tx.commit();
			tx.close();
			if (event != null) {
				return event;
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void linesArriveWithTheirHeaders() throws Exception {
		MemoryChannel channel = new MemoryChannel();
		Configurables.configure(channel, new Context());
		ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
		selector.setChannels(Collections.<Channel>singletonList(channel));
		AvroSource source = new AvroSource();
		source.setChannelProcessor(new ChannelProcessor(selector));
		Context context = new Context();
		context.put("bind", "127.0.0.1");
		context.put("port", String.valueOf(freePort()));
		Configurables.configure(source, context);
		// The channel is started before the source, so that the source has a running channel to
		// put events into.
		channel.start();
		source.start();
		// The fallback is attached before the appender is created, so any line the appender
		// rejects is caught from the start.
		MemoryAppender fallback = MemoryAppender.on("flumefilelog");
		FlumeAppender appender = appender("127.0.0.1:" + context.getString("port"), 2);
		try {
			// a failed connect elsewhere leaves new clients to the pool filled on activation
			for (int i = 0; i < 300 && appender.rpcClients.size() < 2; i++) {
				Thread.sleep(100);
			}
			Logger stat = logger("servicestat", appender);
			stat.info("20261217#u1#android#1.0#1001#7#a");
			stat.info("20261217#u2#android#1.0#1002#8#b");
			logger("flumeother", appender).info("plain line");
			// fewer than five '#' fields
			stat.info("20261217#u3#android");

			// Bodies are mapped to headers, because with two clients the three events may arrive
			// in either order.
			Map<String, Map<String, String>> got = new HashMap<String, Map<String, String>>();
			// Only three events are expected: the short line goes to the fallback instead of the
			// channel.
			for (int i = 0; i < 3; i++) {
				Event event = take(channel);
				assertNotNull(event);
				got.put(new String(event.getBody(), StandardCharsets.UTF_8), event.getHeaders());
			}
			// For "20261217#u1#android#1.0#1001#7#a", field 5 is 1001. The test expects that as
			// protocolid, the setters' project and server values, the logger name as logtype, and
			// a positive timestamp.
			Map<String, String> first = got.get("20261217#u1#android#1.0#1001#7#a");
			assertEquals("proj", first.get("project"));
			assertEquals("srv1", first.get("server"));
			assertEquals("servicestat", first.get("logtype"));
			assertEquals("1001", first.get("protocolid"));
			assertTrue(Long.parseLong(first.get("timestamp")) > 0);
			assertEquals("1002", got.get("20261217#u2#android#1.0#1002#8#b").get("protocolid"));
			// A logger other than servicestat is expected to give an empty protocolid.
			Map<String, String> other = got.get("plain line");
			assertEquals("flumeother", other.get("logtype"));
			assertEquals("", other.get("protocolid"));

			// The three-field line is expected on flumefilelog, and isEmpty checks that it is the
			// only line there.
			assertEquals("20261217#u3#android", fallback.next());
			assertTrue(fallback.isEmpty());
		} finally {
			// The appender is closed before the source and channel stop, so its clients are shut
			// down while the agent is still up.
			appender.close();
			source.stop();
			channel.stop();
		}
	}

	@Test
	public void lineGoesToFlumefilelogWithoutAgentAndCloseStopsOnlyItsThreads() throws Exception {
		MemoryAppender fallback = MemoryAppender.on("flumefilelog");
		// No agent listens on this port, so every line sent through this appender is expected to
		// end up on flumefilelog.
		FlumeAppender appender = appender("127.0.0.1:" + freePort(), 2);
		// The snapshot is taken after the first appender starts, so only threads started later,
		// such as those of the inline appender below, are tracked.
		NewThreads threads = new NewThreads();
		logger("servicestat", appender("127.0.0.1:" + freePort(), 2)).info("20261217#u1#android#1.0#1001#7#a");
		assertEquals("20261217#u1#android#1.0#1001#7#a", fallback.next());
		// attaching the first appender closes the second, which stops its own threads only
		Logger stat = logger("servicestat", appender);
		// Replacing the inline appender must end its pool- threads within 10 s. The first
		// appender's threads, which predate the snapshot, do not count.
		assertEquals(Collections.<String>emptyList(), threads.alive("pool-"));
		// The first appender must still work after the other one is closed, again falling back to
		// flumefilelog.
		stat.info("20261217#u2#android#1.0#1001#7#b");
		assertEquals("20261217#u2#android#1.0#1001#7#b", fallback.next());
		appender.close();
	}

	@Test
	public void newClientsTakeTheServersInTurn() throws Exception {
		// Plain sockets stand in for agents here: they only accept connections and never speak the
		// Flume protocol.
		ServerSocket[] servers = new ServerSocket[3];
		String list = "";
		for (int i = 0; i < servers.length; i++) {
			servers[i] = localSocket();
			// With a 30 s accept timeout, a missing connection fails the test with
			// SocketTimeoutException instead of hanging it.
			servers[i].setSoTimeout(30000);
			// The list is space-separated and ends with a trailing space.
			list += "127.0.0.1:" + servers[i].getLocalPort() + " ";
		}
		// six clients over three servers: two connections each
		FlumeAppender appender = appender(list, 6);
		try {
			// Two accepts per server must each succeed, so six clients have to be spread two, two
			// and two over the three servers.
			for (ServerSocket server : servers) {
				server.accept();
				server.accept();
			}
		} finally {
			appender.close();
			for (ServerSocket server : servers) {
				server.close();
			}
		}
	}
}
