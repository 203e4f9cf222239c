package com.dynatrace.agent.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the given name, numbered from 1 ("name-1", "name-2", ...).
 */
public class DaemonThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public DaemonThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The atomic counter gives concurrent calls distinct numbers.
		Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
		// Daemon threads don't keep the JVM from exiting.
		thread.setDaemon(true);
		return thread;
	}
}
