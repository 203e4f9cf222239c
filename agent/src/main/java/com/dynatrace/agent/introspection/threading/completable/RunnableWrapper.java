/*
 * Wraps a Runnable so that each run executes inside the trace path linked by a CompletableHelper.
 * enter runs before the call, and exit runs after a normal return. On any throwable, exception is
 * called and the throwable rethrown.
 */
package com.dynatrace.agent.introspection.threading.completable;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;

/**
 * class for wrapping java.lang.Runnable
 */
class RunnableWrapper extends BaseWrapper<Runnable> implements Runnable {

	private final CompletableHelper completableHelper;

	RunnableWrapper(Runnable wrapped, CompletableHelper completableHelper) {
		super(wrapped);
		this.completableHelper = completableHelper;
	}

	@Override
	public void run() {
		final TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
		completableHelper.enter(traceTag);
		try {
			wrapped().run();
		} catch (Throwable exc) {
			completableHelper.exception(traceTag, exc);
			// exit is skipped on this branch, so exception alone ends the path.
			throw exc;
		}
		completableHelper.exit(traceTag);
	}
}
