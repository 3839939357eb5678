package com.g3.common.log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test helper: the threads started after it was made.
 */
public class NewThreads {

	private final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

	/** The names of those whose name starts with the prefix and that are alive after 10 seconds. */
	public List<String> alive(String prefix) throws InterruptedException {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 100; i++) {
			names.clear();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && thread.isAlive() && thread.getName().startsWith(prefix)) {
					names.add(thread.getName());
				}
			}
			if (names.isEmpty()) {
				break;
			}
			Thread.sleep(100);
		}
		return names;
	}
}
