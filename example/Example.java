import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Logs a few '#' lines (field 5 the protocol id, field 6 the key id) through the three appenders
 * set up in log4j.properties, waits for them to be sent, and exits.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Logger flume = Logger.getLogger("servicestat");
		Logger kafka = Logger.getLogger("kafka_servicestat");
		Logger realtime = Logger.getLogger("realtime_servicestat");

		for (int i = 1; i <= 3; i++) {
			String line = "20261217#uid" + i + "#android#1.0#1001#7#login ok " + i;
			flume.info(line);
			kafka.info("kafka_" + line);
			realtime.info("realtime_" + line);
		}

		// the appenders send on their own threads
		Thread.sleep(15000);
		LogManager.shutdown();
		System.exit(0);
	}
}
