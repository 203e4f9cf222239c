/*
 * Decides whether CompletableFuture callbacks get wrapped for tracing, and sets a per-future
 * tracking flag by reflection. Each Track method checks the global instrumentation option and the
 * caller's isTrackingEnabled flag through shouldWrap, then asks CompletableHelper.create for a
 * helper tied to that callback interface's method hash, wrapping the callback only when a helper
 * comes back and otherwise returning the original. The InitTrackingField methods, gated by
 * per-library agent options, set a Boolean field named dynatraceEnableTracking to true on the
 * given future when an accessor for it is obtained.
 */
package com.dynatrace.agent.introspection.threading.completable;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.threading.ThreadingSensor;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public class CompletableFutureIntrospection {

  /**
   * Field name looked up on the runtime class of the future; absence is only logged, not treated
   * as an error.
   */
  private static final String DYNATRACE_ENABLE_TRACKING_FIELD_NAME = "dynatraceEnableTracking";
  private static final ReflectiveInvoker reflectiveInvoker = ThreadingSensor.get().getReflectiveInvoker();

  /**
   * One hash per functional interface, built from the interface's class name and its single
   * abstract method name; each Track method passes its own to CompletableHelper.create.
   */
  private static final LazyMethodHash runnableMethodHash =
      new LazyMethodHash(
          java.lang.Runnable.class.getName(),
          "run");

  private static final LazyMethodHash functionMethodHash =
      new LazyMethodHash(
          Function.class.getName(),
          "apply");

  private static final LazyMethodHash consumerMethodHash =
      new LazyMethodHash(
          Consumer.class.getName(),
          "accept");

  private static final LazyMethodHash biFunctionMethodHash =
      new LazyMethodHash(
          BiFunction.class.getName(),
          "apply");

  private static final LazyMethodHash biConsumerMethodHash =
      new LazyMethodHash(
          BiConsumer.class.getName(),
          "accept");

  public boolean GetOptionEnableGlobalCompletableFutureTracingJava() {
    return AgentOptions.optionEnableGlobalCompletableFutureTracingJava;
  }

  /**
   * CompletableFuture implements CompletionStage, so the Redis and Datastax entry points share one
   * helper and differ only in which agent option gates them.
   */
  public void InitTrackingFieldRedis(CompletableFuture completableFuture) {
    InitTrackingFieldIfOptionIsSet(
        AgentOptions.optionEnableRedisCompletableFutureTracingJava, completableFuture);
  }

  public void InitTrackingFieldDatastax(CompletionStage completionStage) {
    InitTrackingFieldIfOptionIsSet(
        AgentOptions.optionEnableDatastaxCompletableFutureTracingJava, completionStage);
  }

  private static void InitTrackingFieldIfOptionIsSet(boolean option, CompletionStage completionStage) {
    if (!option) {
      return;
    }

    FieldAccessorInterface<Boolean> dynatraceEnableTrackingField =
        getBooleanFieldAccessorInterface(completionStage);

    // A field already true is left as is and only logged; otherwise it is set, so repeated calls
    // on the same future leave it true.
    if (dynatraceEnableTrackingField != null) {
      if (dynatraceEnableTrackingField.get()) {
        if (CompletableHelper.shouldLog()) {
          Logger.logDebug(
              "threading ",
              Logger.Padding.INFO,
              String.format("Field '%s' is already enabled", DYNATRACE_ENABLE_TRACKING_FIELD_NAME));
        }
      } else {
        dynatraceEnableTrackingField.set(true);
      }
    }
  }

  /**
   * Example: with instrumentation enabled and isTrackingEnabled true, a helper is created for the
   * run hash; if create returns null, the runnable passes through unwrapped.
   */
  public java.lang.Runnable TrackRunnable(TraceTag tag, boolean isTrackingEnabled, java.lang.Runnable runnable) {
    if (!shouldWrap(isTrackingEnabled)) {
      return runnable;
    }

    CompletableHelper helper = CompletableHelper.create(tag, runnableMethodHash);
    return helper != null ? new RunnableWrapper(runnable, helper) : runnable;
  }

  public Function TrackFunction(TraceTag tag, boolean isTrackingEnabled, Function function) {
    if (!shouldWrap(isTrackingEnabled)) {
      return function;
    }

    CompletableHelper helper = CompletableHelper.create(tag, functionMethodHash);
    return helper != null ? new FunctionWrapper<>(function, helper) : function;
  }

  public Consumer TrackConsumer(TraceTag tag, boolean isTrackingEnabled, Consumer consumer) {
    if (!shouldWrap(isTrackingEnabled)) {
      return consumer;
    }

    CompletableHelper helper = CompletableHelper.create(tag, consumerMethodHash);
    return helper != null ? new ConsumerWrapper<>(consumer, helper) : consumer;
  }

  public BiFunction TrackBiFunction(TraceTag tag, boolean isTrackingEnabled, BiFunction biFunction) {
    if (!shouldWrap(isTrackingEnabled)) {
      return biFunction;
    }

    CompletableHelper helper = CompletableHelper.create(tag, biFunctionMethodHash);
    return helper != null ? new BiFunctionWrapper<>(biFunction, helper) : biFunction;
  }

  public BiConsumer TrackBiConsumer(TraceTag tag, boolean isTrackingEnabled, BiConsumer biConsumer) {
    if(!shouldWrap(isTrackingEnabled)) {
      return biConsumer;
    }

    CompletableHelper helper = CompletableHelper.create(tag, biConsumerMethodHash);
    return helper != null ? new BiConsumerWrapper<>(biConsumer, helper) : biConsumer;
  }

  /**
   * The global option overrides the caller: when CompletableFuture instrumentation is off, nothing
   * is wrapped even if isTrackingEnabled is true; otherwise the caller's flag decides.
   */
  private static boolean shouldWrap(boolean isTrackingEnabled) {
    if (!AgentOptions.optionEnableCompletableFutureInstrumentationJava) {
      if (CompletableHelper.shouldLog()) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.ABORT,
            "CompletableFuture instrumentation is disabled");
      }
      return false;
    }
    return isTrackingEnabled;
  }

  /**
   * Logs a debug message naming the concrete class when the field does not exist, but still
   * returns the accessor to the caller.
   */
  private static FieldAccessorInterface<Boolean> getBooleanFieldAccessorInterface(CompletionStage completionStage) {
    FieldAccessorInterface<Boolean> dynatraceEnableTrackingField =
        reflectiveInvoker.getField(Boolean.class, completionStage, DYNATRACE_ENABLE_TRACKING_FIELD_NAME);

    if (!dynatraceEnableTrackingField.exists() && CompletableHelper.shouldLog()) {
      Logger.logDebug(
          "threading ",
          Logger.Padding.ABORT,
          String.format(
              "Field '%s' was not found on '%s",
              DYNATRACE_ENABLE_TRACKING_FIELD_NAME, completionStage.getClass().getName()));
    }

    return dynatraceEnableTrackingField;
  }
}
