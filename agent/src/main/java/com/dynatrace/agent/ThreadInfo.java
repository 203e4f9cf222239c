package com.dynatrace.agent;

/**
 * Holds information about the current thread.
 */
public final class ThreadInfo {

	/**
	 * The {@link Thread} that created this instance.
	 */
	private final Thread thread;

	/** The java name for the current thread. */
	private final String threadName;

	/** Hash of the java name for the current thread. */
	private final long threadNameHash;

	private final int identityHashCode;

	public ThreadInfo() {
		// Values are fixed at construction. A later rename of the thread is not reflected in
		// threadName or threadNameHash.
		thread = Thread.currentThread();
		threadName = thread.getName();
		threadNameHash = Agent.hashString(threadName, -1);
		// The identity hash is taken once and passed with the Thread to the path calls that start,
		// end, suspend and resume on this thread.
		identityHashCode = System.identityHashCode(thread);
	}

	public Thread getCurrentThread() {
		return thread;
	}

	public String getThreadName() {
		return threadName;
	}

	public long getThreadNameHash() {
		return threadNameHash;
	}

	public int getIdentityHashCode() {
		return identityHashCode;
	}

	/**
	 * Returns the Java thread ID of the thread.
	 *
	 * @return thread ID
	 */
	public long getId() {
		return thread.getId();
	}

}
