package com.dynatrace.agent.util;

import java.util.concurrent.TimeUnit;

/**
 * Throttles to one acquire per interval
 */
public final class Throttler {

	private final long intervalMillis;
	/**
	 * -1 marks "never acquired", so the first acquire always succeeds.
	 */
	private long timestampMillis = -1;
	private final String hint;

	public Throttler(long interval, TimeUnit timeUnit) {
		this.intervalMillis = timeUnit.toMillis(interval);
		// toSeconds truncates, so an interval under one second shows as "0 s".
		this.hint = "(suppressing for the next " + timeUnit.toSeconds(interval) + " s)";
	}

	/**
	 * Each successful acquire starts a new interval. Calls that fail do not extend it.
	 */
	public synchronized boolean acquire() {
		long now = System.currentTimeMillis();
		if (timestampMillis >= 0 && now < (timestampMillis + intervalMillis)) {
			// not enough time since the last acquire elapsed
			return false;
		}
		timestampMillis = now;
		return true;
	}
	
	public String getHint() {
		return hint;
	}
	
}
