/*
 * startBroker starts ZooKeeper and one broker with their data in a temporary directory under
 * target. It then writes kafka.properties into the test classes directory and attaches one shared
 * KafkaAppender to two loggers. The tests log lines and read them back with a consumer, or run
 * ProducerProxy in a child JVM. NAME_ASCENDING order runs mainPrints and sendsTo before
 * stoppedBroker, which shuts the broker down for good. Because of that, stopZookeeper only has
 * ZooKeeper left to stop.
 */
package com.g3.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.log4j.Logger;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * KafkaAppender against a ZooKeeper and a Kafka broker started here on free ports of 127.0.0.1,
 * with kafka.properties written to the test classpath. The stopped-broker test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KafkaAppenderTest {

	private static NIOServerCnxnFactory zookeeper;
	private static KafkaServerStartable broker;
	/**
	 * brokerList is the broker's listener address; it is also written into kafka.properties and
	 * used by the consumer in read.
	 */
	private static String brokerList;
	private static KafkaAppender appender;
	/**
	 * threads is taken in startBroker before the appender is created, so the last test can see the
	 * appender's own pool threads.
	 */
	private static NewThreads threads;

	/**
	 * The returned port has nothing listening until ZooKeeper or the broker binds it.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return socket.getLocalPort();
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		File dir = Files.createTempDirectory(Paths.get("target"), "kafka").toFile();
		int zkPort = freePort();
		zookeeper = new NIOServerCnxnFactory();
		// ZooKeeper listens on loopback and accepts at most 16 client connections.
		zookeeper.configure(new InetSocketAddress("127.0.0.1", zkPort), 16);
		// The same directory holds snapshots and transaction logs, with a tick time of 500 ms.
		zookeeper.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500));

		brokerList = "127.0.0.1:" + freePort();
		Properties server = new Properties();
		server.put("broker.id", "0");
		server.put("listeners", "PLAINTEXT://" + brokerList);
		server.put("zookeeper.connect", "127.0.0.1:" + zkPort);
		server.put("log.dirs", new File(dir, "logs").getPath());
		// A single broker cannot meet the default replication factor of the internal offsets
		// topic, which the consumer's group needs, so it is set to 1.
		server.put("offsets.topic.replication.factor", "1");
		broker = KafkaServerStartable.fromProps(server);
		broker.startup();

		// These are old-producer settings for the appender. custom.topic.name g3_test_log is the
		// topic the test expects for lines from loggers other than kafka_servicestat.
		Properties kafka = new Properties();
		kafka.put("metadata.broker.list", brokerList);
		kafka.put("serializer.class", "kafka.serializer.StringEncoder");
		kafka.put("custom.topic.name", "g3_test_log");
		// new topics are created on their first message
		kafka.put("message.send.max.retries", "10");
		// Ten retries 500 ms apart give the broker about 5 s to create a new topic before a send
		// counts as failed.
		kafka.put("retry.backoff.ms", "500");
		// wait for the broker's answer, so a stopped broker fails the send
		kafka.put("request.required.acks", "1");
		// The "/" resource resolves to the test classes directory. Writing the file there puts it
		// on the classpath before activateOptions below and before the child JVM starts.
		File classes = new File(KafkaAppenderTest.class.getResource("/").toURI());
		OutputStream out = new FileOutputStream(new File(classes, "kafka.properties"));
		kafka.store(out, null);
		out.close();

		threads = new NewThreads();
		appender = new KafkaAppender();
		appender.activateOptions();
		// Both loggers share one appender, and additivity is off so that lines go nowhere else.
		for (String name : new String[] { "kafka_servicestat", "kafkaother" }) {
			Logger logger = Logger.getLogger(name);
			logger.setAdditivity(false);
			logger.addAppender(appender);
		}
	}

	@AfterClass
	public static void stopZookeeper() {
		zookeeper.shutdown();
	}

	/**
	 * Assigning partition 0 and seeking to the beginning reads everything already sent, whatever
	 * the group's offsets. Auto commit is off, and this relies on auto-created topics having a
	 * single partition. It polls up to 120 times at 500 ms, about 60 s, or until count values
	 * arrive.
	 */
	private static List<String> read(String topic, int count) {
		Properties props = new Properties();
		props.put("bootstrap.servers", brokerList);
		props.put("group.id", "g3-test");
		props.put("enable.auto.commit", "false");
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props);
		List<String> values = new ArrayList<String>();
		try {
			TopicPartition partition = new TopicPartition(topic, 0);
			consumer.assign(Collections.singletonList(partition));
			consumer.seekToBeginning(Collections.singletonList(partition));
			for (int i = 0; i < 120 && values.size() < count; i++) {
				for (ConsumerRecord<String, String> record : consumer.poll(500)) {
					values.add(record.value());
				}
			}
		} finally {
			consumer.close();
		}
		// Sorting makes the comparison independent of arrival order.
		Collections.sort(values);
		return values;
	}

	@Test
	public void mainPrintsTheBrokerList() throws Exception {
		// The child JVM uses the same java binary and classpath, with log4j-kafka.properties as
		// its log4j configuration, and runs ProducerProxy's main.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Dlog4j.configuration=log4j-kafka.properties", "com.g3.common.log.tool.ProducerProxy")
				.redirectErrorStream(true).start();
		// stderr is merged into stdout, and lines are read until end of stream, that is, until the
		// child exits.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<String>();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lines.add(line);
		}
		// The collected output is the failure message. The broker list must appear as a whole
		// line, and the child must exit with 0.
		assertTrue(lines.toString(), lines.contains(brokerList));
		assertEquals(0, process.waitFor());
	}

	@Test
	public void sendsToTheTopicOfEachLine() throws Exception {
		Logger stat = Logger.getLogger("kafka_servicestat");
		// The expected topic is topic_<field 5>_<field 6>, with the message starting at field 6.
		// For example, "kafka_20261217#u1#android#1.0#3001#7#a" is expected as "7#a" on
		// topic_3001_7.
		stat.info("kafka_20261217#u1#android#1.0#3001#7#a");
		stat.info("kafka_20261217#u2#android#1.0#3001#7#b");
		stat.info("kafka_20261217#u3#android#1.0#3002#8#c");
		// From kafkaother, the whole line without its kafka_ prefix is expected on g3_test_log.
		Logger.getLogger("kafkaother").info("kafka_20261217#plain#line");

		assertEquals(Arrays.asList("7#a", "7#b"), read("topic_3001_7", 2));
		assertEquals(Collections.singletonList("8#c"), read("topic_3002_8", 1));
		assertEquals(Collections.singletonList("20261217#plain#line"), read("g3_test_log", 1));
	}

	@Test
	public void stoppedBrokerSavesToKafkafilelogAndCloseStopsTheThreads() throws Exception {
		MemoryAppender fallback = MemoryAppender.on("kafkafilelog");
		// awaitShutdown makes sure the broker is down; with request.required.acks 1, the next send
		// then fails.
		broker.shutdown();
		broker.awaitShutdown();
		// closing another appender leaves this one sending
		KafkaAppender other = new KafkaAppender();
		other.activateOptions();
		other.close();
		// The failed line must reach kafkafilelog intact, prefix included.
		Logger.getLogger("kafka_servicestat").info("kafka_20261217#u4#android#1.0#3001#7#d");
		assertEquals("kafka_20261217#u4#android#1.0#3001#7#d", fallback.next());
		appender.close();
		// Once the shared appender is closed, no pool- thread started since startBroker may stay
		// alive.
		assertEquals(Collections.<String>emptyList(), threads.alive("pool-"));
	}
}
