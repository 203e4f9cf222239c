/*
 * Wraps a BiConsumer so each accept call reports enter to its CompletableHelper with the tag from
 * TraceTagStorage.getOrCreateTraceTag, then exit after a normal return or exception when the
 * delegate throws.
 */
package com.dynatrace.agent.introspection.threading.completable;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;

import java.util.function.BiConsumer;

@SuppressWarnings("rawtypes")
class BiConsumerWrapper<T, U> extends BaseWrapper<BiConsumer> implements BiConsumer<T, U> {

  private final CompletableHelper completableHelper;

  BiConsumerWrapper(BiConsumer biConsumer, CompletableHelper completableHelper) {
    super(biConsumer);
    this.completableHelper = completableHelper;
  }

  @Override
  public void accept(T t, U u) {

    TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
    completableHelper.enter(traceTag);

    try {
      wrapped().accept(t, u);
    } catch (Throwable throwable) {
      completableHelper.exception(traceTag, throwable);
      // The throwable is reported and rethrown unchanged, and exit is skipped on this path; the
      // rethrow needs no throws clause because the try body can only throw unchecked exceptions.
      throw throwable;
    }

    completableHelper.exit(traceTag);
  }
}
