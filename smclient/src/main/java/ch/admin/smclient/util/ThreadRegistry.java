package ch.admin.smclient.util;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The threads of running checks, each with the time it registered.
 */
public class ThreadRegistry {

	private final Map<Thread, Date> threads = new ConcurrentHashMap<Thread, Date>();

	public Map<Thread, Date> getThreads() {
		return threads;
	}
}
