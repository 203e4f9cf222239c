/*
 * Ties an asynchronous callback back to the trace path that scheduled it. create inserts a local
 * async link into the caller's trace tag and returns null if no link results. A wrapper then calls
 * enter on the thread that runs the callback, which starts a local sub-path resuming from that
 * link and records a method entry. Afterwards exit or exception closes that method and ends the
 * path. serialNo, pathStarted and methodEntered carry state from enter to the closing call, so
 * exit or exception does nothing unless enter started a path.
 */
package com.dynatrace.agent.introspection.threading.completable;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.ExceptionAttachmentWriter;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.threading.ThreadingSensor;

class CompletableHelper {
	
	/**
	 * Link id set by create; create builds a helper only when this id is not NO_LINK.
	 */
	private final long link;
	private final LazyMethodHash methodHash;
	/**
	 * Serial number drawn in enter; it identifies the started path and its method events in
	 * exitOrException.
	 */
	private int serialNo;
	private boolean pathStarted;
	private boolean methodEntered;

	private CompletableHelper(long link, LazyMethodHash methodHash) {
		this.link = link;
		this.methodHash = methodHash;
	}

	/**
	 * create a new helper for an asynchronous operation (thencompose etc)
	 */
	static CompletableHelper create(TraceTag traceTag, LazyMethodHash methodHash) {
		try {
			// Asks for one link under the threading sensor's id; the link is what the later path
			// resumes from.
			long link = traceTag.insertLocalAsyncLink(ThreadingSensor.get().getSensorId(), 1);
			if (link == Links.NO_LINK) {
				if (shouldLog()) {
					log("link creation failed");
				}
				return null;
			}
			if (shouldLog()) {
				log("on path " + traceTag + " - " + link);
			}
			return new CompletableHelper(link, methodHash);
		} catch (Exception e) {
			if (shouldLog()) {
				log("create", e);
			}
			// Tracing errors are logged and passed to rethrowIfNecessary; when it does not throw,
			// the caller gets null.
			IntrospectionBase.rethrowIfNecessary(e);
		}
		return null;
	}

	void enter(TraceTag traceTag) {
		if (link == Links.NO_LINK) {
			return;
		}
		try {
			// A path is started only when this thread has no sub-path running; otherwise the
			// callback stays in the existing path and pathStarted keeps its old value.
			if (!traceTag.isSubPathStarted()) {
				serialNo = Agent.getNextSerialNumber();
				pathStarted = traceTag.startLocalPath(ThreadingSensor.get(), serialNo, link);
				if (pathStarted) {
					// The method entry can fail even though the path started; methodEntered
					// records this so the exit side skips the method event.
					methodEntered = traceTag.subPath.methodEnter(methodHash.get(), serialNo, true, false, true, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
					if (shouldLog()) {
						log("path started " + traceTag + " - resuming from link: " + link);
					}
				} else {
					if (shouldLog()) {
						log("could not start path");
					}
				}
			}
		} catch (Exception e) {
			if (shouldLog()) {
				log("enter", e);
			}
			IntrospectionBase.rethrowIfNecessary(e);
		}
	}

	void exit(TraceTag traceTag) {
		exitOrException(false, traceTag, null);
	}

	void exception(TraceTag traceTag, Throwable throwable) {
		exitOrException(true, traceTag, throwable);
	}

	private void exitOrException(boolean isException, TraceTag traceTag, Throwable throwable) {
		// Without a path started by enter there is nothing to close, so both exit and exception
		// return at once.
		if (!pathStarted) {
			return;
		}
		String logPrefix = isException ? "exception" : "exit";
		try {
			if (shouldLog()) {
				log(logPrefix + ": " + traceTag);
			}
			// When the entry was not recorded, no method event is written, but the path is still
			// ended below.
			if (methodEntered) {
				if (isException) {
					if (throwable != null) {
						ExceptionAttachmentWriter.writeCapturedException(traceTag, serialNo, throwable, 2);
					}
					traceTag.subPath.methodException(serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
				} else {
					traceTag.subPath.methodExit(serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
				}
			}
			traceTag.subPath.endPath(serialNo);
		} catch (Exception e) {
			if (shouldLog()) {
				log(logPrefix, e);
			}
			IntrospectionBase.rethrowIfNecessary(e);
		}
	}

	static boolean shouldLog() {
		return DebugFlags.debugThreadingIntrospectionVerboseJava;
	}

	static void log(String msg) {
		Logger.logDebug("threading ", Logger.Padding.INFO, "[CompletableHelper] " + msg);
	}

	private static void log(String msg, Exception e) {
		Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "threading ", "[CompletableHelper] " + msg, e);
	}

}
