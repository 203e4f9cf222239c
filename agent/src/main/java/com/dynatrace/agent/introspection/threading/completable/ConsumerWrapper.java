/*
 * Wraps a Consumer so that each accept runs inside the trace path linked by a CompletableHelper.
 * enter runs before the call, exit runs after a normal return, and on any throwable exception is
 * called and the throwable is rethrown.
 */
package com.dynatrace.agent.introspection.threading.completable;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;

import java.util.function.Consumer;

/**
 * class for wrapping java.util.function.Consumer
 */
class ConsumerWrapper<T> extends BaseWrapper<Consumer> implements Consumer<T>  {

	private final CompletableHelper completableHelper;

	ConsumerWrapper(Consumer wrapped, CompletableHelper completableHelper) {
		super(wrapped);
		this.completableHelper = completableHelper;
	}

	@Override
	public void accept(T t) {
		final TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
		completableHelper.enter(traceTag);
		try {
			wrapped().accept(t);
		} catch (Throwable exc) {
			completableHelper.exception(traceTag, exc);
			// exit is skipped on this branch, so exception alone ends the path.
			throw exc;
		}
		completableHelper.exit(traceTag);
	}
}
