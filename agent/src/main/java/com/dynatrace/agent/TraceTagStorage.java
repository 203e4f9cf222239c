/*
 * Holds one TraceTag per thread: getOrCreateTraceTag creates and stores it lazily, getTraceTag
 * returns it or null, and clear removes it.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;

@GraalNativeInitializeAtBuildTime
public final class TraceTagStorage {
	private TraceTagStorage() {
	}

	private static final ThreadLocal<TraceTag> tls = new ThreadLocal<TraceTag>();

	public static TraceTag getOrCreateTraceTag() {
		TraceTag tag = tls.get();
		if (tag == null) {
			tag = new TraceTag();
			tls.set(tag);
		}

		return tag;
	}

	public static TraceTag getTraceTag() {
		return tls.get();
	}

	public static void clear() {
		tls.remove();
	}
}
