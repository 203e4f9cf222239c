/*
 * Decides, for each gRPC node, whether more callback nodes may start and whether its path should
 * end now. shouldEndPath is true only on its first call and stamps the end time.
 * isCallbackNodeAllowed allows every callback before the end; after the end it allows one only
 * inside a time tolerance and below a count limit.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class GRPCCallbackNodeCounter {

	/**
	 * The value -1 means not yet ended. Every shouldEndPath call sets it to the current time.
	 */
	private volatile long endedTimestamp = -1;

	private final AtomicInteger callbackNodeCount = new AtomicInteger(0);
	/**
	 * A limit of -1 turns the matching check off.
	 */
	private final long nrCallbackNodesAllowed;
	private final long endedTimestampToleranceMillis;

	public GRPCCallbackNodeCounter(){
		this(AgentOptions.optionGRPCMaxNrCallbackNodesAllowedJava, AgentOptions.optionGRPCMaxTimeoutMillisCallbackNodesAllowedJava);
	}

	public GRPCCallbackNodeCounter(long nrCallbackNodesAllowed, long endedTimestampToleranceMillis){
		this.nrCallbackNodesAllowed = nrCallbackNodesAllowed;
		this.endedTimestampToleranceMillis = endedTimestampToleranceMillis;
	}

	public boolean shouldEndPath() {
		final boolean shouldEndPath;
		// The check and the stamp run under the lock, so that of two racing end calls just one
		// sees -1.
		synchronized (this){
			shouldEndPath = endedTimestamp == -1;
			endedTimestamp = System.currentTimeMillis();
		}
		if (shouldEndPath && GRPCSensor.get().isDebug()){
			Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS, "ending path at %d.", endedTimestamp);
		}
		return shouldEndPath;
	}

	/**
	 * checks whether A) the local path was ended, B) the tolerance after local path end is exceeded, C) the
	 * limit of callback nodes is exceeded.
	 *
	 * @return return true if callback node should be created
	 */
	public boolean isCallbackNodeAllowed() {
		if (endedTimestamp == -1) {
			return true;
		}

		// Example: ended at 1000 with a tolerance of 500 means calls at 1500 or later are refused.
		if (endedTimestampToleranceMillis > -1 && System.currentTimeMillis() >= endedTimestamp + endedTimestampToleranceMillis) {
			if (GRPCSensor.get().isDebug()){
				Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
						"no further callback nodes allowed. time tolerance of %d ms is reached.",
						endedTimestampToleranceMillis);
			}
			return false;
		}

		if (nrCallbackNodesAllowed > -1 && callbackNodeCount.get() >= nrCallbackNodesAllowed) {
			if (GRPCSensor.get().isDebug()){
				Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
						"no further callback nodes allowed. limit of %d is reached.", nrCallbackNodesAllowed);
			}
			return false;
		}

		// Only callbacks allowed after the end are counted, since earlier ones already returned
		// above.
		callbackNodeCount.incrementAndGet();

		if (GRPCSensor.get().isDebug()){
			Logger.logDebug("grpc      ", Logger.Padding.SUCCESS, "callback node is allowed.");
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("GRPCCallbackNodeCounter { ");

		b.append("endedTimestamp: ").append(endedTimestamp);
		b.append(", ");

		b.append("callbackNodeCount: ").append(callbackNodeCount.get());
		b.append(", ");

		b.append("nrCallbackNodesAllowed: ").append(nrCallbackNodesAllowed);
		b.append(", ");

		b.append("endedTimestampToleranceMillis: ").append(endedTimestampToleranceMillis);
		b.append(", ");
		b.append(" } ");
		return b.toString();
	}
}
