/*
 * Guards a set of instrumentation hooks for one HTTP sensor and hands each accepted call to a
 * single shared ApacheAsyncHttp5xIntrospection instance. Every public static entry takes the
 * caller's sensor bit set and an untyped trace tag. It casts the tag, traces in debug mode,
 * null-checks its reference arguments and consults IntrospectionUtils for the sensor flag, the tag
 * and the link insertion area. It then brackets the delegate call between beginIntrospection and
 * endIntrospection. Void hooks return quietly when skipped. Hooks returning long give back a bit
 * set derived from the incoming one, or a fallback value after a caught exception that was not
 * rethrown. The only shared state is the three static finals built once when the class
 * initialises.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * This file has been generated.
 */
public final class ApacheAsyncHttp5xIntrospectionWrapper {

    /**
     * Field order matters: LOGGING_PREFIX and utils read this sensor during class initialisation,
     * so it must be assigned first.
     */
    private static final Sensor sensor = HttpSensor.get();
    /**
     * Read once at class initialisation and handed to the IntrospectionUtils constructor. No
     * wrapper method below uses this prefix directly; all logging goes through utils or Logger.
     */
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    /**
     * One shared helper serves every wrapper method, so it holds only the sensor and prefix and no
     * per-call state.
     */
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * The wrapper only guards and brackets calls; the actual introspection logic lives in this
     * single shared instance.
     */
    private static final ApacheAsyncHttp5xIntrospection originalIntrospection = new ApacheAsyncHttp5xIntrospection();

    /**
     * The class holds only static entry points, so creating an instance is a programming error and
     * fails at once.
     */
    private ApacheAsyncHttp5xIntrospectionWrapper() {
        // The exception is thrown unconditionally, so construction fails even when the private
        // modifier is bypassed, for example through reflection. No instance state exists for any
        // method to use.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * Every wrapper follows the same order: cast the tag, trace when debugging, null-check
     * arguments, check the sensor flag, check the tag, check the link insertion area, begin
     * introspection, delegate, then end introspection in finally.
     */
    @IntrospectionCall
    public static void CloseableHttpAsyncClientDoExecute(long sensors, Object traceTag, Object future, Object clientContext) {
        // The local starts as null so that the catch block, which logs the tag, has a defined
        // value even when the cast on the next lines is what threw.
        TraceTag tag = null;
        // Starting false means every exit before a successful begin skips endIntrospection in the
        // finally block. That covers an exception thrown by the cast, the debug trace or any
        // guard.
        boolean beganIntrospection = false;
        try {
            // The cast comes first so the debug trace and the exception log can both include the
            // tag. A wrong type throws ClassCastException, which the catch below handles with tag
            // still null.
            tag = (TraceTag)traceTag;

            // The debug trace runs before every other check. A call that is later skipped for a
            // null argument, a missing flag or a null tag therefore still appears in the debug
            // log.
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "CloseableHttpAsyncClientDoExecute", tag);
            }

            // Argument null checks run before the sensor flag check, so a missing argument is
            // logged even when this sensor is not active for the call.
            if (future == null) {
                // Trace of one case: future is null and sensors lacks this sensor's flag. The
                // failed null check is logged here and the method returns, so checkSensorFlag is
                // never consulted for that call.
                utils.logFailedNullCheck("future");
                return;
            }

            // The decision here uses only the incoming sensors bit set. The tag is examined only
            // after this check passes.
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }

            // A null tag means there is no trace context to record into, so the call quietly does
            // nothing.
            if (tag == null) {
                return;
            }

            // The link insertion area is judged on the tag itself, so this test relies on the
            // non-null tag guaranteed by the check just above.
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            // If introspection cannot begin, the method returns before beganIntrospection is set,
            // so the finally block does not call endIntrospection without a matching begin.
            if (!utils.beginIntrospection(tag)) {
                return;
            }

            // The flag is set only after a successful begin. A begin always pairs with exactly one
            // endIntrospection, even when the delegate throws.
            beganIntrospection = true;
            // clientContext is forwarded without a null check, unlike future, so the delegate can
            // receive null for it.
            originalIntrospection.CloseableHttpAsyncClientDoExecute(tag, future, clientContext);
        } catch (Throwable ex) {
            // Catch runs before finally, so when introspection had begun the exception is logged
            // while the bracket is still open, and endIntrospection follows afterwards. The tag
            // may be null here if the cast failed.
            utils.logException("ApacheAsyncHttp5xIntrospection.CloseableHttpAsyncClientDoExecute", tag, ex);
            // If rethrowIfNecessary returns instead of throwing, the Throwable is swallowed and
            // this void hook completes normally once the finally block has run.
            utils.rethrowIfNecessary(ex);
        } finally {
            // When beganIntrospection is true, tag is non-null because the null check ran earlier,
            // so this dereference cannot fail.
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Exit counterpart of CloseableHttpAsyncClientDoExecute. It takes no arguments that need null
     * checks, so it goes straight to the sensor flag check.
     */
    @IntrospectionCall
    public static void CloseableHttpAsyncClientDoExecuteExit(long sensors, Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // With no argument checks in this hook, a failed cast is the only way it can end up in
            // the catch block before any guard has run.
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "CloseableHttpAsyncClientDoExecuteExit", tag);
            }

            // Nothing is logged through utils before this point. A call whose bits lack this
            // sensor's flag leaves at most the debug trace behind.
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
            // Only the tag is forwarded. No request or context object reaches the delegate at this
            // exit point.
            originalIntrospection.CloseableHttpAsyncClientDoExecuteExit(tag);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.CloseableHttpAsyncClientDoExecuteExit", tag, ex);
            // The error handling matches the entry hook: whether the exception escapes is decided
            // by rethrowIfNecessary alone, and otherwise the method returns normally.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Returns the updated sensor bit set. Skipped paths return it unchanged, while failed paths
     * clear this sensor's flag so later hooks on the same call are switched off.
     */
    @IntrospectionCall
    public static long RequestChannelSendRequestEnter(long sensors, Object traceTag, int serialNo, Object httpRequest) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                // Every hook that returns long also passes serialNo to the debug trace as an extra
                // argument. The void hooks log the tag alone.
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "RequestChannelSendRequestEnter", tag, serialNo);
            }

            // Unlike the void wrappers, a null request here also clears this sensor's flag in the
            // returned bits, not just skipping the current hook.
            if (httpRequest == null) {
                utils.logFailedNullCheck("httpRequest");
                // This return comes before checkSensorFlag, so removeFlags is applied even for a
                // call whose bits never carried this sensor's flag. Whatever removeFlags returns
                // in that case goes straight back to the caller.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            // The flag is not set, the tag is null or the call is outside the link area: the bits
            // come back untouched so other sensors' flags are kept.
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                // Example: bits that carry this sensor's flag but arrive with a null tag come back
                // exactly as passed. A later hook on the same call still sees the flag and runs
                // its own checks again.
                return sensors;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            // A failed begin clears this sensor's flag, so its later hooks on this call are
            // skipped instead of retried.
            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            beganIntrospection = true;
            // serialNo and the request, known to be non-null here, go to the delegate. On success,
            // the IntrospectionResult it returns decides how the bits change, not the wrapper.
            IntrospectionResult retVal =
                originalIntrospection.RequestChannelSendRequestEnter(tag, serialNo, httpRequest);
            // The delegate's result is folded into the incoming sensor bits by the shared helper.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            // Reached when the cast, a guard, the delegate or handleIntrospectionResult throws.
            // The return inside try has not completed, so no value has reached the caller yet.
            utils.logException("ApacheAsyncHttp5xIntrospection.RequestChannelSendRequestEnter", tag, ex);
            // If this throws, the caller gets the exception and no bit set. Otherwise control
            // leaves the try statement after finally and falls through to the fallback return
            // below.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                // A return inside try is evaluated before finally runs. On the success path,
                // handleIntrospectionResult has therefore already produced its value when
                // endIntrospection is called here.
                tag.endIntrospection();
            }
        }

        /* Only reached on exception */
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    /**
     * This is the only wrapper that also requires a started sub-path before it checks the link
     * insertion area.
     */
    @IntrospectionCall
    public static void RequestChannelSendRequestInsertLink(long sensors, Object traceTag, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "RequestChannelSendRequestInsertLink", tag);
            }

            // Only httpContext is required as an argument. The delegate receives it together with
            // the tag.
            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
                return;
            }

            // Passing the null check and the flag check does not yet mean the delegate runs. Three
            // tag-based guards and the begin still follow, one more than in the other hooks.
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }

            if (tag == null) {
                return;
            }

            // Without a started sub-path there is no link to insert, so the hook is skipped. This
            // check comes before the link-area check.
            if (!utils.checkSubPathStarted(tag)) {
                return;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            if (!utils.beginIntrospection(tag)) {
                return;
            }

            beganIntrospection = true;
            // By this point the tag is non-null, its sub-path check and link area check have both
            // passed, and introspection has begun. These are all the conditions this hook places
            // on the tag.
            originalIntrospection.RequestChannelSendRequestInsertLink(tag, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.RequestChannelSendRequestInsertLink", tag, ex);
            // As in every void hook here, a swallowed exception leaves the caller unaware that the
            // delegate failed. Only the log entry from logException records it.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Both request and context must be present. Either one missing is logged and the hook is
     * skipped.
     */
    @IntrospectionCall
    public static void RequestChannelSendRequestPrepareAndStartAsyncCall(long sensors, Object traceTag, Object httpRequest, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "RequestChannelSendRequestPrepareAndStartAsyncCall", tag);
            }

            // The request is checked before the context. When both are null, only the httpRequest
            // failure is logged, because the method returns at the first check.
            if (httpRequest == null) {
                utils.logFailedNullCheck("httpRequest");
                return;
            }

            // Worked case: the request is present and the context is null. The name httpContext is
            // logged and the method returns before the flag check, so no introspection is begun
            // and finally does nothing.
            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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
            // Both objects reach the delegate non-null, since each check above returns otherwise.
            originalIntrospection.RequestChannelSendRequestPrepareAndStartAsyncCall(tag, httpRequest, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.RequestChannelSendRequestPrepareAndStartAsyncCall", tag, ex);
            // A failure here is logged under the name of this hook. The string passed to
            // logException is fixed per method and is not derived from the stack.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * The tag is still needed for begin and end of introspection, even though the delegate is
     * called only with the request and context.
     */
    @IntrospectionCall
    public static void RequestChannelSendRequestExit(long sensors, Object traceTag, Object httpRequest, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "RequestChannelSendRequestExit", tag);
            }

            // The request and context checks match those of
            // RequestChannelSendRequestPrepareAndStartAsyncCall, in the same order and with the
            // same logged names.
            if (httpRequest == null) {
                utils.logFailedNullCheck("httpRequest");
                return;
            }

            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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
            // The delegate gets no tag here; it works from the request and context alone.
            originalIntrospection.RequestChannelSendRequestExit(httpRequest, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.RequestChannelSendRequestExit", tag, ex);
            // When no rethrow happens, the exit hook returns normally, and endIntrospection below
            // still runs if begin succeeded.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Response header hook for HTTP/1 streams. It needs both the response and the context.
     */
    @IntrospectionCall
    public static void ClientHttp1StreamHandlerConsumeHeaderEnter(long sensors, Object traceTag, Object httpResponse, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientHttp1StreamHandlerConsumeHeaderEnter", tag);
            }

            // The response is checked first, then the context. Each missing object is logged under
            // its own parameter name.
            if (httpResponse == null) {
                utils.logFailedNullCheck("httpResponse");
                return;
            }

            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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
            // The delegate receives the tag, the response and the context, all three known to be
            // non-null at this point.
            originalIntrospection.ClientHttp1StreamHandlerConsumeHeaderEnter(tag, httpResponse, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientHttp1StreamHandlerConsumeHeaderEnter", tag, ex);
            // The catch covers any Throwable, not only Exception, so errors thrown inside the
            // delegate also pass through logException and rethrowIfNecessary.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Exit counterpart of ClientHttp1StreamHandlerConsumeHeaderEnter. It has no arguments to
     * null-check.
     */
    @IntrospectionCall
    public static void ClientHttp1StreamHandlerConsumeHeaderExit(long sensors, Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientHttp1StreamHandlerConsumeHeaderExit", tag);
            }

            // Without argument checks, the flag check is the first guard that can stop this hook.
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
            // Only the tag is forwarded. The response seen by the enter hook is not passed again
            // here.
            originalIntrospection.ClientHttp1StreamHandlerConsumeHeaderExit(tag);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientHttp1StreamHandlerConsumeHeaderExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * End-of-data hook for HTTP/1 streams. It needs only the context.
     */
    @IntrospectionCall
    public static void ClientHttp1StreamHandlerDataEndEnter(long sensors, Object traceTag, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientHttp1StreamHandlerDataEndEnter", tag);
            }

            // The context is tested before the tag. A call with both missing logs the context
            // failure, and the null tag never comes into play.
            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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
            // The tag and the non-null context go to the delegate. No response object is involved
            // at the end of data.
            originalIntrospection.ClientHttp1StreamHandlerDataEndEnter(tag, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientHttp1StreamHandlerDataEndEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Exit counterpart of ClientHttp1StreamHandlerDataEndEnter.
     */
    @IntrospectionCall
    public static void ClientHttp1StreamHandlerDataEndExit(long sensors, Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientHttp1StreamHandlerDataEndExit", tag);
            }

            // The guard sequence is the common one without argument checks: flag, tag, link area,
            // then begin.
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
            // Only the tag is forwarded, as in the other exit hooks that take no object arguments.
            originalIntrospection.ClientHttp1StreamHandlerDataEndExit(tag);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientHttp1StreamHandlerDataEndExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * The cause is not null-checked, so the delegate may receive a null cause. Only the context is
     * required.
     */
    @IntrospectionCall
    public static void ClientHttp1StreamHandlerFailedEnter(long sensors, Object traceTag, Exception cause, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientHttp1StreamHandlerFailedEnter", tag);
            }

            // httpContext is the only reference argument tested. cause is passed on as received,
            // whether null or not.
            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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

            // Set after a successful begin. The finally block then ends introspection on the tag,
            // even though the delegate below never receives the tag.
            beganIntrospection = true;
            // The delegate gets no tag, only the cause and the context.
            originalIntrospection.ClientHttp1StreamHandlerFailedEnter(cause, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientHttp1StreamHandlerFailedEnter", tag, ex);
            // If the delegate throws while handling the reported cause, the new Throwable is what
            // gets logged here. The original cause is not logged by the wrapper.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Header hook for HTTP/2 streams. It needs only the context.
     */
    @IntrospectionCall
    public static void ClientH2StreamHandlerConsumeHeaderEnter(long sensors, Object traceTag, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientH2StreamHandlerConsumeHeaderEnter", tag);
            }

            // Unlike the HTTP/1 header hook, no response argument exists here, so the context is
            // the only object checked.
            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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
            // The tag and the context go to the delegate. The response is handled in a separate
            // hook, ClientH2StreamHandlerConsumeHeaderStateHeaders.
            originalIntrospection.ClientH2StreamHandlerConsumeHeaderEnter(tag, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientH2StreamHandlerConsumeHeaderEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Exit counterpart of ClientH2StreamHandlerConsumeHeaderEnter.
     */
    @IntrospectionCall
    public static void ClientH2StreamHandlerConsumeHeaderExit(long sensors, Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientH2StreamHandlerConsumeHeaderExit", tag);
            }

            // No arguments need checking, so the hook goes straight to the shared guards.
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
            // Only the tag is forwarded, matching the other exit hooks that take no arguments.
            originalIntrospection.ClientH2StreamHandlerConsumeHeaderExit(tag);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientH2StreamHandlerConsumeHeaderExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * The endStream value is passed through unchanged. Only the response is null-checked.
     */
    @IntrospectionCall
    public static void ClientH2StreamHandlerConsumeHeaderStateHeaders(long sensors, Object traceTag, Object httpResponse, boolean endStream) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientH2StreamHandlerConsumeHeaderStateHeaders", tag);
            }

            // Only the response is required. No context argument exists for this hook.
            if (httpResponse == null) {
                utils.logFailedNullCheck("httpResponse");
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
            // The delegate gets the tag, the non-null response and the endStream flag. Unlike the
            // HTTP/1 header hook, no context is passed.
            originalIntrospection.ClientH2StreamHandlerConsumeHeaderStateHeaders(tag, httpResponse, endStream);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientH2StreamHandlerConsumeHeaderStateHeaders", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Takes no arguments besides the sensor bits and the tag, so only the common guards apply.
     */
    @IntrospectionCall
    public static void ClientH2StreamHandlerConsumeHeaderStateBody(long sensors, Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientH2StreamHandlerConsumeHeaderStateBody", tag);
            }

            // Any call that passes the common guards and begins introspection reaches the delegate
            // with the tag alone.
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
            // Only the tag is forwarded. This hook carries no response or context of its own.
            originalIntrospection.ClientH2StreamHandlerConsumeHeaderStateBody(tag);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientH2StreamHandlerConsumeHeaderStateBody", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Data hook for HTTP/2 streams. It needs only the context.
     */
    @IntrospectionCall
    public static void ClientH2StreamHandlerConsumeDataEnter(long sensors, Object traceTag, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientH2StreamHandlerConsumeDataEnter", tag);
            }

            // The context is required here, the same as for the HTTP/2 header-enter hook.
            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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
            // The tag and the context go to the delegate. The data itself is not passed through
            // this wrapper.
            originalIntrospection.ClientH2StreamHandlerConsumeDataEnter(tag, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientH2StreamHandlerConsumeDataEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * isStreamEnd is a primitive, so there is nothing to null-check before it is passed on.
     */
    @IntrospectionCall
    public static void ClientH2StreamHandlerConsumeDataExit(long sensors, Object traceTag, boolean isStreamEnd) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientH2StreamHandlerConsumeDataExit", tag);
            }

            // Neither the tag nor isStreamEnd is examined before this flag check.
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
            // isStreamEnd reaches the delegate exactly as passed, whether true or false.
            originalIntrospection.ClientH2StreamHandlerConsumeDataExit(tag, isStreamEnd);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientH2StreamHandlerConsumeDataExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * As in the HTTP/1 failure hook, the cause may be null and the delegate is called without the
     * tag.
     */
    @IntrospectionCall
    public static void ClientH2StreamHandlerFailed(long sensors, Object traceTag, Exception cause, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ClientH2StreamHandlerFailed", tag);
            }

            // The context is the only object tested. A null cause still lets the hook run.
            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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
            // The delegate is called without the tag, with the cause and the non-null context.
            // begin and end still run on the tag around this call.
            originalIntrospection.ClientH2StreamHandlerFailed(cause, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ClientH2StreamHandlerFailed", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Here the tag is passed to the delegate along with the cause, which may be null, and the
     * context.
     */
    @IntrospectionCall
    public static void AsyncExecCallbackFailedEnter(long sensors, Object traceTag, Exception cause, Object httpContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "AsyncExecCallbackFailedEnter", tag);
            }

            // The context check comes before the flag check. A missing context is logged even for
            // calls in which this sensor is not active.
            if (httpContext == null) {
                utils.logFailedNullCheck("httpContext");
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
            // Unlike the two stream handler failure hooks, this delegate call includes the tag,
            // followed by the cause and the context.
            originalIntrospection.AsyncExecCallbackFailedEnter(tag, cause, httpContext);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.AsyncExecCallbackFailedEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Exit counterpart of AsyncExecCallbackFailedEnter.
     */
    @IntrospectionCall
    public static void AsyncExecCallbackFailedExit(long sensors, Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "AsyncExecCallbackFailedExit", tag);
            }

            // No arguments need null checks, so the common guards begin right away.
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
            // Only the tag is forwarded. The cause seen by the enter hook is not passed again.
            originalIntrospection.AsyncExecCallbackFailedExit(tag);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.AsyncExecCallbackFailedExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same return contract as RequestChannelSendRequestEnter. There are no object arguments, so
     * the null-argument path that clears the flag does not exist here.
     */
    @IntrospectionCall
    public static long AsyncResponseConsumerConsumeResponseEnter(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                // serialNo is only logged and passed on; it is not checked here.
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "AsyncResponseConsumerConsumeResponseEnter", tag, serialNo);
            }

            // With no reference arguments, a call whose bits lack this sensor's flag is returned
            // untouched at the very first guard.
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                return sensors;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if (!utils.beginIntrospection(tag)) {
                // Worked path: the flag is present, the tag is non-null, the link area check
                // passes and begin fails. The caller gets the removeFlags result without
                // FLAG_ABORTED, which this wrapper adds itself only on the exception fallback.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            beganIntrospection = true;
            IntrospectionResult retVal =
                originalIntrospection.AsyncResponseConsumerConsumeResponseEnter(tag, serialNo);
            // 0L and false are passed exactly as in every other hook here that returns long. Only
            // retVal and the incoming bits differ between these calls.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.AsyncResponseConsumerConsumeResponseEnter", tag, ex);
            // If no rethrow happens, control continues after finally to the fallback return, which
            // both removes this sensor's flag and ORs in FLAG_ABORTED.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                // The finally block runs after the return value above has been computed, so ending
                // introspection cannot change the bits already chosen.
                tag.endIntrospection();
            }
        }

        /* Only reached on exception */
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    /**
     * Same bit-set return contract as the other long-returning hooks.
     */
    @IntrospectionCall
    public static long AsyncResponseConsumerInformationResponse(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                // serialNo is logged here and passed to the delegate, with no range check in the
                // wrapper.
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "AsyncResponseConsumerInformationResponse", tag, serialNo);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                return sensors;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if (!utils.beginIntrospection(tag)) {
                // A failed begin returns before the delegate runs, so no IntrospectionResult
                // exists for this call.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            beganIntrospection = true;
            IntrospectionResult retVal =
                originalIntrospection.AsyncResponseConsumerInformationResponse(tag, serialNo);
            // The bits returned here come entirely from handleIntrospectionResult, applied to the
            // delegate's result and the incoming sensors.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.AsyncResponseConsumerInformationResponse", tag, ex);
            // An exception from the delegate or from handleIntrospectionResult ends up here. Both
            // lead to the same fallback return when nothing is rethrown.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        /* Only reached on exception */
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    /**
     * Same bit-set return contract as the other long-returning hooks.
     */
    @IntrospectionCall
    public static long AsyncResponseConsumerStreamEndEnter(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                // Like the other consumer hooks, the trace includes serialNo so that separate
                // calls can be told apart in the debug log.
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "AsyncResponseConsumerStreamEndEnter", tag, serialNo);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                return sensors;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if (!utils.beginIntrospection(tag)) {
                // Example: when begin fails, the returned bits are the incoming ones as
                // transformed by removeFlags for this sensor's flag. FLAG_ABORTED is not added on
                // this path.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            beganIntrospection = true;
            IntrospectionResult retVal =
                originalIntrospection.AsyncResponseConsumerStreamEndEnter(tag, serialNo);
            // The shared helper turns the delegate's result into the bit set returned to the
            // caller.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.AsyncResponseConsumerStreamEndEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        /* Only reached on exception */
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    /**
     * Same bit-set return contract as the other long-returning hooks.
     */
    @IntrospectionCall
    public static long AsyncResponseConsumerFailedEnter(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                // The trace is written before the flag check, even for calls that will return the
                // bits unchanged.
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "AsyncResponseConsumerFailedEnter", tag, serialNo);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                return sensors;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if (!utils.beginIntrospection(tag)) {
                // The same begin-failure handling as in the other hooks returning long, with no
                // logging from the wrapper itself.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            beganIntrospection = true;
            IntrospectionResult retVal =
                originalIntrospection.AsyncResponseConsumerFailedEnter(tag, serialNo);
            // 0L and false match the other calls, so only retVal distinguishes how this failure
            // hook changes the bits.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.AsyncResponseConsumerFailedEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        /* Only reached on exception */
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    /**
     * Same bit-set return contract as the other long-returning hooks.
     */
    @IntrospectionCall
    public static long FutureCallbackFailedEnter(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "FutureCallbackFailedEnter", tag, serialNo);
            }

            // The first guard here is the sensor flag, since this hook has no reference arguments.
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                return sensors;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            beganIntrospection = true;
            IntrospectionResult retVal =
                originalIntrospection.FutureCallbackFailedEnter(tag, serialNo);
            // On success, the caller receives whatever handleIntrospectionResult computes from the
            // delegate's result and the incoming bits.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.FutureCallbackFailedEnter", tag, ex);
            // A swallowed exception does not end this method here. It continues after finally to
            // the fallback return with FLAG_ABORTED set.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        /* Only reached on exception */
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    /**
     * The future must be present. A null future is logged and the hook is skipped.
     */
    @IntrospectionCall
    public static void ComplexFutureCancelEnter(long sensors, Object traceTag, Object future) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ComplexFutureCancelEnter", tag);
            }

            // This is the same future check as in CloseableHttpAsyncClientDoExecute, and it is
            // logged under the same name.
            if (future == null) {
                utils.logFailedNullCheck("future");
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
            // The tag and the non-null future go to the delegate.
            originalIntrospection.ComplexFutureCancelEnter(tag, future);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ComplexFutureCancelEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Exit counterpart of ComplexFutureCancelEnter.
     */
    @IntrospectionCall
    public static void ComplexFutureCancelExit(long sensors, Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "ComplexFutureCancelExit", tag);
            }

            // No arguments need null checks, so the flag check is the first guard.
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
            // Only the tag is forwarded. The future seen by the enter hook is not passed again.
            originalIntrospection.ComplexFutureCancelExit(tag);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.ComplexFutureCancelExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same bit-set return contract as the other long-returning hooks. Skipped paths keep the bits
     * unchanged and a failed begin clears this sensor's flag.
     */
    @IntrospectionCall
    public static long FutureCallbackCancelled(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheAsyncHttp5xIntrospection.class, "FutureCallbackCancelled", tag, serialNo);
            }

            // A call without this sensor's flag gets its bits back unchanged, so other sensors'
            // flags in the same bit set are kept.
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                return sensors;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            beganIntrospection = true;
            IntrospectionResult retVal =
                originalIntrospection.FutureCallbackCancelled(tag, serialNo);
            // On success, the bits come from handleIntrospectionResult with the same 0L and false
            // arguments as in the other hooks that return long.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ApacheAsyncHttp5xIntrospection.FutureCallbackCancelled", tag, ex);
            // If rethrowIfNecessary returns, execution reaches the fallback return after finally,
            // which gives back the removeFlags result OR-ed with FLAG_ABORTED.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        /* Only reached on exception */
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }
}
