/*
 * Wraps a Function so that each apply runs inside the trace path linked by a CompletableHelper.
 * enter runs before the call, and exit runs after a normal return. On any throwable, exception is
 * called and the throwable rethrown.
 */
package com.dynatrace.agent.introspection.threading.completable;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;

import java.util.function.Function;

/**
 * class for wrapping java.util.function.Function
 */
class FunctionWrapper<T, R> extends BaseWrapper<Function<T, R>> implements Function<T, R> {

	private final CompletableHelper completableHelper;

	FunctionWrapper(Function wrapped, CompletableHelper completableHelper) {
		super(wrapped);
		this.completableHelper = completableHelper;
	}

	@Override
	public R apply(T t) {
		TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
		completableHelper.enter(traceTag);
		R r;
		try {
			r = wrapped().apply(t);
		} catch (Throwable exc) {
			completableHelper.exception(traceTag, exc);
			throw exc;
		}
		// exit runs only once apply has returned, and before its result goes back to the caller.
		completableHelper.exit(traceTag);
		return r;
	}
}
