package com.dynatrace.agent.introspection.reactor3;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.Introspection;
import com.dynatrace.agent.introspection.threading.ThreadingSensor;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.Reflection;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.reactivestreams.Publisher;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;
import reactor.core.Scannable;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Operators;

/**
 * ReactorThreadingIntrospection
 * <p>
 * Intercept MethodEnter, MethodExit to create asynchronous paths.
 * <p>
 * We will inject Tracing Subscriber into Publishers which will take care of activating
 * asynchronous transfer back to the 'host' tracing tag.
 */

public class ReactorThreadingIntrospection {
    /**
     * Bit mask used both to request the threading sensor from CheckSensors and to strip it again
     * when no async link should be created or continued.
     */
    static final long THREADING_SENSOR_FLAG = SensorConstants.FLAG_THREADING;

    /**
     * Shared by all subscribers and threads, hence concurrent; each method name gets one
     * LazyMethodHash, created on first lookup.
     */
    private static final Map<String, LazyMethodHash> METHOD_HASHES = new ConcurrentHashMap<>();

    public boolean ValidateReactorCoreSupported(Class<?> coreSubscriberClass) {
        return isDynatraceImplementationValid(coreSubscriberClass);
    }

    public void HooksResetOnEachOperatorExit() {
        // Registers the tracing lift as an on-each-operator hook.
        Hooks.onEachOperator(TracingReactorSubscriber.class.getName(), tracingLift());
    }


    /**
     * Per-class cache of the validation result; an empty Optional means the interface has not been
     * validated yet.
     */
    private static class ReactorCoreValidationClassValue extends ClassValue<AtomicReference<Optional<Boolean>>> {
        @Override
        protected AtomicReference<Optional<Boolean>> computeValue(Class<?> type) {
            return new AtomicReference<>(Optional.empty());
        }
    }

    private final ReactorCoreValidationClassValue cacheInterfaceValidation = new ReactorCoreValidationClassValue();

    /**
     * Validation runs at most a few times per interface: two threads may both validate before
     * either stores a result, and the later write wins with the same outcome.
     */
    private boolean isDynatraceImplementationValid(final Class<?> interfaceClass) {
        /*
         * We need to validate if TracingReactorSubscriber
         * correctly implements the given CoreSubscriber interface.
         * The result is cached per interface class.
         */
        AtomicReference<Optional<Boolean>> ifaceReference = cacheInterfaceValidation.get(interfaceClass);

        Optional<Boolean> cachedResult = ifaceReference.get();
        if (cachedResult.isPresent()) {
            return cachedResult.get();
        }
        // Any Throwable, including linkage errors from a mismatched Reactor version, counts as
        // "not supported" and is cached, so a failing interface is never retried.
        try {
            ClassUtils.validate(TracingReactorSubscriber.class, interfaceClass);
            ifaceReference.set(Optional.of(true));
            return true;
        } catch (Throwable t) {
            if (DebugFlags.debugThreadingIntrospectionJava) {
                Logger.logDebugF("threading ", Logger.Padding.ABORT,
                        "Failed to validate reactor core interfaces: %s", t);
            }
            ifaceReference.set(Optional.of(false));
            return false;
        }
    }

    /**
     * Operators.lift turns the Lifter into a function that wraps every operator's subscriber in a
     * TracingReactorSubscriber.
     */
    private static <T> Function<? super Publisher<T>, ? extends Publisher<T>> tracingLift() {
        return Operators.lift(new Lifter<T>());
    }

    /**
     * <p>
     * Returns the TracingSubscriber according to the existing
     * publisher instance.
     */
    public static class Lifter<T> implements BiFunction<Scannable, CoreSubscriber<? super T>, CoreSubscriber<? super T>> {

        /**
         * On any exception the original subscriber is returned unchanged, so a tracing failure
         * never breaks the reactive chain; it only loses tracing for that operator.
         */
        @Override
        public CoreSubscriber<? super T> apply(Scannable publisher, CoreSubscriber<? super T> sub) {
            // ScalarCallable publishers are not wrapped; the original subscriber is returned.
            if (publisher instanceof Fuseable.ScalarCallable) {
                return sub;
            }
            // The wrapper takes the subscriber's context, so currentContext() on the wrapper stays
            // the same as on the wrapped subscriber.
            try {
                TracingReactorSubscriber<T> reactorSubscriber =
                        new TracingReactorSubscriber<T>(sub, sub.currentContext());

                if (DebugFlags.debugThreadingIntrospectionJava) {
                    Logger.logDebugF("threading ", "Lifter#apply: dt=%s",
                            Reflection.getObjectId(reactorSubscriber));

                    if (DebugFlags.debugThreadingIntrospectionVerboseJava) {
                        Logger.logDebug("threading ", Logger.Padding.INFO,
                                "subscriber: " + Reflection.getObjectId(sub));
                        Logger.logDebugF("threading ", Logger.Padding.INFO,
                                "publisher: %s, name: %s", Reflection.getObjectId(publisher), publisher.name());
                    }
                }
                return reactorSubscriber;
            } catch (Exception e) {
                ThreadingSensor.get().logException(Logger.LogLevel.WARNING,
                        "Exception occurred, while handling Hooks.OnEachOperator callback", e);
                return sub;
            }
        }
    }

    /**
     * Marks the source node of the async path: records an uplink on the subscriber that later
     * onNext/onError/onComplete calls start a local path from.
     */
    static void handleOnSubscribe(final TracingReactorSubscriber<?> subscriber,
                                  final Object subscription) {
        // We use the current active path, and decide whether or not
        // we should activate threading sensors.

        long sensors = Introspection.CheckSensors(THREADING_SENSOR_FLAG);
        Object tagObject = Introspection.CheckTag(sensors);
        if (tagObject != null) {
            TraceTag traceTag = (TraceTag) tagObject;

            // With an uplink already set, a second onSubscribe leaves the existing link in place
            // and does not reset the onNext counter.
            if (!traceTag.isSubPathStarted() || subscriber.getLocalAsyncUplink() != Links.NO_LINK) {
                // Only link from a started sub-path, and only once per subscriber.
                sensors = FlagUtil.removeFlags(sensors, THREADING_SENSOR_FLAG);
            }
            if (FlagUtil.isFlagActive(sensors, THREADING_SENSOR_FLAG)) {
                // A returned uplink of 0 acts as "no link", because every other check treats 0 as
                // unset.
                long localAsyncUplink = traceTag.insertLocalAsyncLink(ThreadingSensor.get().getSensorId(), 0);

                subscriber.setLocalAsyncUplink(localAsyncUplink);
                // The counter restarts from the moment the link exists, so the onNext limit counts
                // only signals after linking.
                subscriber.setOnNextCounter(0);

                if (DebugFlags.debugThreadingIntrospectionJava) {
                    Logger.logDebugF("threading ",
                            "TracingReactorSubscriber#onSubscribe this=%s, uplinkHandle=%d, subscription=%s",
                            Reflection.getObjectId(subscriber), localAsyncUplink, Reflection.getObjectId(subscription));
                }
            }
        }
    }

    /**
     * This method will be called by TracingReactorSubscriber#withActivePath.
     * <p>
     * The threading code here will mark the destination nodes, while the code in
     * TracingReactorSubscriber.onSubscribe() will mark the source node for the async
     * communication path.
     *
     * @param sensors    Table of sensor flags and requests.
     * @param tagObject  The attached tag
     * @param serialNo   Current path serial number
     * @param subscriber The current subscriber instance
     * @param name       Method name where the introspection method will be injected into.
     * @return Modified sensor flags, real sensor flags which are currently active.
     */
    static long handleStartOrContinuePath(
            long sensors, Object tagObject, int serialNo,
            TracingReactorSubscriber<?> subscriber, String name) {

        // Without a tag there is no active trace; sensors are returned unchanged and no
        // MethodEnter is recorded.
        if (tagObject != null) {
            sensors = startOrContinueReactorPath(subscriber, sensors, (TraceTag) tagObject, serialNo);
            sensors = DefaultIntrospection.MethodEnter(
                    sensors,
                    tagObject,
                    THREADING_SENSOR_FLAG,
                    serialNo,
                    lookupMethodHashId(name),
                    0,
                    -1);

            if (DebugFlags.debugThreadingIntrospectionJava) {
                Logger.logDebugF("threading ", "%s, tracing-subscriber=%s", name,
                        Reflection.getObjectId(subscriber));
            }
        }

        return sensors;
    }

    /**
     * Returns the sensor flags with THREADING_SENSOR_FLAG removed unless a local path was actually
     * started, so the caller's MethodEnter/MethodExit record this node only when it is linked.
     */
    private static long startOrContinueReactorPath(
            final TracingReactorSubscriber<?> subscriber,
            long sensors,
            TraceTag traceTag,
            int serialNo) {

        // Start a local path from the subscriber's uplink while no sub-path is active
        // and neither the timeout nor the onNext limit has been reached.

        long now = System.currentTimeMillis();

        // Both limits are inclusive: with a maximum of 10, the 10th onNext still starts a path and
        // the 11th finishes the subscriber.
        if (subscriber.getLocalAsyncUplink() != Links.NO_LINK && !traceTag.isSubPathStarted() &&
                now <= subscriber.getTimeoutThreshold() &&
                subscriber.getOnNextCounter() <= AgentOptions.optionReactorMaxOnNextCallbacksJava) {
            if (!traceTag.startLocalPath(ThreadingSensor.get(), serialNo, subscriber.getLocalAsyncUplink())) {
                // Starting the local path failed. Remove our sensor, as we will not activate it.
                return FlagUtil.removeFlags(sensors, THREADING_SENSOR_FLAG);
            }

            return sensors;
        }

        // Once either limit is exceeded the uplink is cleared, so later signals from this
        // subscriber are never linked again, even if a sub-path was active during this call.
        if (now > subscriber.getTimeoutThreshold() ||
                subscriber.getOnNextCounter() > AgentOptions.optionReactorMaxOnNextCallbacksJava) {
            if (DebugFlags.debugThreadingIntrospectionJava) {
                Logger.logDebugF("threading ",
                        "%s now finish because of timeout/node limit, tag=%s",
                        Reflection.getObjectId(subscriber), traceTag);
            }

            internalFinish(subscriber);
        }

        // So currently we either have a sub-path active, no localAsyncUplink, or
        // the timeout or onNext limit was reached.
        return FlagUtil.removeFlags(sensors, THREADING_SENSOR_FLAG);
    }

    private static long lookupMethodHashId(final String methodName) {
        // Hash ids are keyed by method name alone, scoped to TracingReactorSubscriber, so "onNext"
        // resolves to the same id for every subscriber instance.
        return METHOD_HASHES.computeIfAbsent(methodName, m -> new LazyMethodHash(TracingReactorSubscriber.class.getName(), m)).get();
    }

    /**
     * Clears the subscriber's local async uplink, so no further path is continued from it.
     *
     * @param subscriber The subscriber to clean up.
     */
    static void internalFinish(final TracingReactorSubscriber<?> subscriber) {
        // 0 is the "no uplink" value checked in both handleOnSubscribe and
        // startOrContinueReactorPath.
        subscriber.setLocalAsyncUplink(0L);
    }

}
