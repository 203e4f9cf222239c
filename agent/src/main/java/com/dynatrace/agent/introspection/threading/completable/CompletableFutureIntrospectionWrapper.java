/*
 * Entry points for the threading sensor that forward CompletableFuture hooks to one
 * CompletableFutureIntrospection instance, adding debug tracing, argument checks and a catch-all.
 * Tag-taking methods run a fixed gate sequence: a null check on the callback or future, the sensor
 * flag, a non-null tag, a started sub-path for the Track methods, the link insertion area, then
 * beginIntrospection. They bracket the delegate call so endIntrospection runs in finally only
 * after a successful begin. Any failed gate, or a failure that is not rethrown, returns the
 * argument unchanged.
 */
package com.dynatrace.agent.introspection.threading.completable;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.threading.ThreadingSensor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public final class CompletableFutureIntrospectionWrapper {

    /**
     * Shared by every method: the sensor, its logging prefix and the IntrospectionUtils built from
     * both are fixed at class initialisation, so utils logs and checks against the threading
     * sensor.
     */
    private static final Sensor sensor = ThreadingSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    private static final CompletableFutureIntrospection originalIntrospection = new CompletableFutureIntrospection();

    @SuppressWarnings("unused")
    private CompletableFutureIntrospectionWrapper() {
        // Only static methods are used; the constructor throws if ever invoked.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * No tag, sensor flag or introspection bracket here; the option is read straight through the
     * delegate.
     */
    @IntrospectionCall
    public static boolean GetOptionEnableGlobalCompletableFutureTracingJava(

    ) {
        try {

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, CompletableFutureIntrospection.class, "GetOptionEnableGlobalCompletableFutureTracingJava", null);
            }

            final boolean retVal = originalIntrospection.GetOptionEnableGlobalCompletableFutureTracingJava(

            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("CompletableFutureIntrospection.GetOptionEnableGlobalCompletableFutureTracingJava", null, ex);
            utils.rethrowIfNecessary(ex);
        }
        // Default when reading the option failed and was not rethrown: global tracing is reported
        // as disabled.
        return false;
    }

    /**
     * Unlike the Track methods there is no sub-path check; the field is set once the sensor flag,
     * tag, link insertion area and beginIntrospection checks pass.
     */
    @IntrospectionCall
    public static void InitTrackingFieldRedis(final long sensors, final Object traceTag, final CompletableFuture completableFuture
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {


            // Casting inside the try means a traceTag of another type lands in the catch block
            // with tag still null, and finally then skips endIntrospection because
            // beganIntrospection is false.
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, CompletableFutureIntrospection.class, "InitTrackingFieldRedis", tag);
            }

            // The null check comes first and is logged, so a null future is reported even when the
            // sensor flag would reject the call.
            if (completableFuture == null) {
                utils.logFailedNullCheck("completableFuture");
                return;
            }

            if (!utils.checkSensorFlag(sensors)) {
                return;
            }

            if (tag == null) {
                return;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            if (!utils.beginIntrospection(tag)) {
                return;
            }
            // Set right after a successful begin; finally reads it so endIntrospection runs for a
            // normal return and for an exception alike.
            beganIntrospection = true;
            originalIntrospection.InitTrackingFieldRedis( completableFuture
            );
            return;


        } catch(Throwable ex) {
            // rethrowIfNecessary decides whether the failure propagates; if it returns, control
            // falls through to the plain return after finally.
            utils.logException("CompletableFutureIntrospection.InitTrackingFieldRedis", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }

        }
        return;
    }

    /**
     * Same sequence as InitTrackingFieldRedis for a CompletionStage; the delegate checks the
     * Datastax option instead of the Redis one.
     */
    @IntrospectionCall
    public static void InitTrackingFieldDatastax(final long sensors, final Object traceTag, final CompletionStage completionStage
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {


            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, CompletableFutureIntrospection.class, "InitTrackingFieldDatastax", tag);
            }

            if (completionStage == null) {
                utils.logFailedNullCheck("completionStage");
                return;
            }

            if (!utils.checkSensorFlag(sensors)) {
                return;
            }

            if (tag == null) {
                return;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            // Passed on as a CompletionStage; the delegate reads the Datastax option before
            // touching the field.
            originalIntrospection.InitTrackingFieldDatastax( completionStage
            );
            return;


        } catch(Throwable ex) {
            utils.logException("CompletableFutureIntrospection.InitTrackingFieldDatastax", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }

        }
        return;
    }

    /**
     * Example: a call with a non-null runnable and a tag whose sub-path has not started returns
     * the same runnable at the checkSubPathStarted gate, never reaching beginIntrospection or the
     * delegate.
     */
    @IntrospectionCall
    public static java.lang.Runnable TrackRunnable(final long sensors, final Object traceTag, final boolean isTrackingEnabled, final java.lang.Runnable runnable
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {


            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, CompletableFutureIntrospection.class, "TrackRunnable", tag);
            }

            // A null runnable is returned as null after logging, so callers may receive null back.
            if (runnable == null) {
                utils.logFailedNullCheck("runnable");
                return runnable;
            }

            if (!utils.checkSensorFlag(sensors)) {
                return runnable;
            }

            if (tag == null) {
                return runnable;
            }

            // Track methods add this sub-path check before the link insertion area check; the
            // InitTrackingField methods do not have it.
            if (!utils.checkSubPathStarted(tag)) {
                return runnable;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return runnable;
            }

            if (!utils.beginIntrospection(tag)) {
                return runnable;
            }
            beganIntrospection = true;
            // The delegate may still return the runnable unwrapped: when isTrackingEnabled is
            // false, when the instrumentation option is off, or when no helper is created.
            final java.lang.Runnable retVal = originalIntrospection.TrackRunnable( tag, isTrackingEnabled, runnable
            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("CompletableFutureIntrospection.TrackRunnable", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }

        }
        // Reached only after a failure that was not rethrown; the unwrapped runnable is handed
        // back.
        return runnable;
    }

    /**
     * Same gates as TrackRunnable; the delegate wraps the Function in a FunctionWrapper when
     * wrapping applies.
     */
    @IntrospectionCall
    public static Function TrackFunction(final long sensors, final Object traceTag, final boolean isTrackingEnabled, final Function function
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {


            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, CompletableFutureIntrospection.class, "TrackFunction", tag);
            }

            if (function == null) {
                utils.logFailedNullCheck("function");
                return function;
            }

            if (!utils.checkSensorFlag(sensors)) {
                return function;
            }

            if (tag == null) {
                return function;
            }

            if (!utils.checkSubPathStarted(tag)) {
                return function;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return function;
            }

            if (!utils.beginIntrospection(tag)) {
                return function;
            }
            beganIntrospection = true;
            // Passing tag rather than the raw traceTag gives the delegate the cast TraceTag that
            // CompletableHelper.create receives.
            final Function retVal = originalIntrospection.TrackFunction( tag, isTrackingEnabled, function
            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("CompletableFutureIntrospection.TrackFunction", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }

        }
        return function;
    }

    /**
     * Consumer counterpart of TrackRunnable; on any rejected gate or swallowed failure the
     * consumer comes back unchanged.
     */
    @IntrospectionCall
    public static Consumer TrackConsumer(final long sensors, final Object traceTag, final boolean isTrackingEnabled, final Consumer consumer
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {


            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, CompletableFutureIntrospection.class, "TrackConsumer", tag);
            }

            if (consumer == null) {
                utils.logFailedNullCheck("consumer");
                return consumer;
            }

            if (!utils.checkSensorFlag(sensors)) {
                return consumer;
            }

            if (tag == null) {
                return consumer;
            }

            if (!utils.checkSubPathStarted(tag)) {
                return consumer;
            }

            // The link insertion area is checked before beginIntrospection, so a rejected area
            // never opens an introspection that would need closing.
            if (!utils.checkLinkInsertionArea(tag)) {
                return consumer;
            }

            if (!utils.beginIntrospection(tag)) {
                return consumer;
            }
            beganIntrospection = true;
            final Consumer retVal = originalIntrospection.TrackConsumer( tag, isTrackingEnabled, consumer
            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("CompletableFutureIntrospection.TrackConsumer", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }

        }
        return consumer;
    }

    /**
     * BiFunction counterpart; a wrapped result reports enter and exit around each apply through
     * its CompletableHelper.
     */
    @IntrospectionCall
    public static BiFunction TrackBiFunction(final long sensors, final Object traceTag, final boolean isTrackingEnabled, final BiFunction biFunction
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {


            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, CompletableFutureIntrospection.class, "TrackBiFunction", tag);
            }

            if (biFunction == null) {
                utils.logFailedNullCheck("biFunction");
                return biFunction;
            }

            if (!utils.checkSensorFlag(sensors)) {
                return biFunction;
            }

            if (tag == null) {
                return biFunction;
            }

            if (!utils.checkSubPathStarted(tag)) {
                return biFunction;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return biFunction;
            }

            if (!utils.beginIntrospection(tag)) {
                return biFunction;
            }
            beganIntrospection = true;
            final BiFunction retVal = originalIntrospection.TrackBiFunction( tag, isTrackingEnabled, biFunction
            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("CompletableFutureIntrospection.TrackBiFunction", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                // tag is non-null here, because beganIntrospection only becomes true after the
                // null-tag gate passed.
                tag.endIntrospection();
            }

        }
        return biFunction;
    }

    /**
     * BiConsumer counterpart; when wrapped, the returned object reports enter, then exit or
     * exception, around each accept.
     */
    @IntrospectionCall
    public static BiConsumer TrackBiConsumer(final long sensors, final Object traceTag, final boolean isTrackingEnabled, final BiConsumer biConsumer
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {


            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, CompletableFutureIntrospection.class, "TrackBiConsumer", tag);
            }

            if (biConsumer == null) {
                utils.logFailedNullCheck("biConsumer");
                return biConsumer;
            }

            if (!utils.checkSensorFlag(sensors)) {
                return biConsumer;
            }

            if (tag == null) {
                return biConsumer;
            }

            if (!utils.checkSubPathStarted(tag)) {
                return biConsumer;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return biConsumer;
            }

            if (!utils.beginIntrospection(tag)) {
                return biConsumer;
            }
            beganIntrospection = true;
            final BiConsumer retVal = originalIntrospection.TrackBiConsumer( tag, isTrackingEnabled, biConsumer
            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("CompletableFutureIntrospection.TrackBiConsumer", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }

        }
        // Fallback after a failure that was not rethrown.
        return biConsumer;
    }

}
