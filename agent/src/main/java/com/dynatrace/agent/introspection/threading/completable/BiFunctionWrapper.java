/*
 * Wraps a BiFunction so each apply call reports enter to its CompletableHelper, then exit on
 * normal return or exception when the delegate throws, with the tag from TraceTagStorage.
 */
package com.dynatrace.agent.introspection.threading.completable;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;

import java.util.function.BiFunction;

@SuppressWarnings("rawtypes")
class BiFunctionWrapper<T, U, R> extends BaseWrapper<BiFunction<T, U, R>> implements BiFunction<T, U, R> {

  private final CompletableHelper completableHelper;

  BiFunctionWrapper(BiFunction biFunction, CompletableHelper completableHelper) {
    super(biFunction);
    this.completableHelper = completableHelper;
  }

  @Override
  public R apply(T t, U u) {

    TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
    completableHelper.enter(traceTag);

    R r;

    try {
      r = wrapped().apply(t, u);
    } catch (Throwable throwable) {
      completableHelper.exception(traceTag, throwable);
      throw throwable;
    }

    // Exit is reported only after a normal return, before the result is handed back; a throw skips
    // it.
    completableHelper.exit(traceTag);

    return r;
  }
}
