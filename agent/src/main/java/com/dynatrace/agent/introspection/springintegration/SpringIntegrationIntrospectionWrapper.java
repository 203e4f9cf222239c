/*
 * Static entry points for the Spring Integration send and receive hooks, each wrapping the
 * matching method of one shared SpringIntegrationIntrospection instance. Every method runs the
 * same gates in order: cast the trace tag, check the sensor flag, require a non-null tag, run the
 * sub-path and link-insertion checks, then call beginIntrospection before delegating. Only the
 * send methods call checkSubPathStarted. A finally block calls endIntrospection only when
 * beginIntrospection succeeded. A caught Throwable is logged and offered to rethrowIfNecessary,
 * and the method then returns a fallback value.
 */
package com.dynatrace.agent.introspection.springintegration;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * The class containing all introspection entry points.
*/
public final class SpringIntegrationIntrospectionWrapper
{
    /**
     * Static fields initialize in textual order, so sensor must be assigned before LOGGING_PREFIX
     * and utils dereference it.
     */
    private static final Sensor sensor = SpringIntegrationSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final SpringIntegrationIntrospection originalIntrospection = new SpringIntegrationIntrospection();

    /**
     * Throwing here keeps the class static-only, so even a reflective instantiation fails.
     */
    private SpringIntegrationIntrospectionWrapper()
    {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * @param flags       Flags indicating which sensors are currently active.
     * @param traceTagObj The trace tag.
     * @param message     Arg 1.
     * @return Return context ID and various YES/NO flags. See IntrospectionResult for more information.
     */
    @IntrospectionCall
    public static long SpringIntegrationSendEnter(long flags, Object traceTagObj, Object message)
{
    boolean introspectionPermission;
    // Set only after beginIntrospection succeeds, so the finally block pairs each successful begin
    // with exactly one endIntrospection, and early returns before that point end nothing.
    boolean beganIntrospection = false;
    TraceTag traceTag = null;

    try
    {
        // A ClassCastException here leaves traceTag null, so the catch logs the failure without a
        // tag.
        traceTag = (TraceTag)traceTagObj;
        if (sensor.isDebug())
        {
            Logger.traceMethodCall(sensor, SpringIntegrationIntrospection.class, "SpringIntegrationSendEnter", traceTag);
        }

        introspectionPermission = utils.checkSensorFlag(flags);
        if (!introspectionPermission)
        {
            // Returning flags unchanged makes no decision for this sensor; only a refused
            // beginIntrospection below clears its flag.
            return flags;
        }

TraceTag currentTag = traceTag;
if( currentTag == null ) {
    return flags;
}

introspectionPermission = utils.checkSubPathStarted(traceTag);
if (!introspectionPermission) {
    return flags;
}

introspectionPermission = utils.checkLinkInsertionArea(traceTag);
if (!introspectionPermission) {
    return flags;
}

        //pathinfo creation permission obtaining
    introspectionPermission = utils.beginIntrospection(traceTag);
    if (!introspectionPermission) {
        // Unlike the earlier gates, a refused begin removes this sensor's flag from the returned
        // value.
        return FlagUtil.removeFlags(flags, sensor.getSensorFlag());
    }
    beganIntrospection = true;

IntrospectionResult retVal = originalIntrospection.SpringIntegrationSendEnter(
message
);
// The delegate returns ON for a non-null message and OFF for null, and handleIntrospectionResult
// folds that into flags, with the fixed arguments 0 and false.
return utils.handleIntrospectionResult(retVal, flags, 0, false);
} catch (Throwable throwable) {
    utils.logException("SpringIntegrationIntrospection.SpringIntegrationSendEnter", traceTag, throwable);
    utils.rethrowIfNecessary(throwable);
    // On failure the sensor flag is cleared and FLAG_ABORTED is set, which marks an abort rather
    // than a plain skip.
    return FlagUtil.removeFlags(flags, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
} finally {
if( beganIntrospection ) {
    // traceTag is non-null here, because beganIntrospection becomes true only after the null check
    // has passed.
    traceTag.endIntrospection();
}
}
}

    /**
     * @param flags       Flags indicating which sensors are currently active.
     * @param traceTagObj The trace tag.
     * @param message     Arg 1.
     * @return The message to pass on.
     */
    @IntrospectionCall
    public static Object SpringIntegrationSendInsertLink(long flags, Object traceTagObj, Object message)
{
    boolean introspectionPermission;
    boolean beganIntrospection = false;
    TraceTag traceTag = null;

    try
    {
        traceTag = (TraceTag)traceTagObj;
        if (sensor.isDebug())
        {
            Logger.traceMethodCall(sensor, SpringIntegrationIntrospection.class, "SpringIntegrationSendInsertLink", traceTag);
        }

        introspectionPermission = utils.checkSensorFlag(flags);
        if (!introspectionPermission)
        {
            // Every early exit in this method returns the caller's own message object, so the send
            // goes on with an unmodified message.
            return message;
        }

TraceTag currentTag = traceTag;
if( currentTag == null ) {
    return message;
}

introspectionPermission = utils.checkSubPathStarted(traceTag);
if (!introspectionPermission) {
    return message;
}

introspectionPermission = utils.checkLinkInsertionArea(traceTag);
if (!introspectionPermission) {
    return message;
}

        //pathinfo creation permission obtaining
    introspectionPermission = utils.beginIntrospection(traceTag);
    if (!introspectionPermission) {
        return message;
    }
    beganIntrospection = true;

        // The delegate finds the Message interface, inserts an async link and rebuilds the message
        // through MessageBuilder with an X-dynaTrace header. It returns the original message
        // whenever a step yields null.
        return originalIntrospection.SpringIntegrationSendInsertLink(traceTag,
                message
);
} catch (Throwable throwable) {
    utils.logException("SpringIntegrationIntrospection.SpringIntegrationSendInsertLink", traceTag, throwable);
    utils.rethrowIfNecessary(throwable);
    // Returning the input message after a caught error keeps the instrumented send working with
    // the payload it was given.
    return message;
} finally {
if( beganIntrospection ) {
    traceTag.endIntrospection();
}
}
}

    /**
     * @param flags       Flags indicating which sensors are currently active.
     * @param traceTagObj The trace tag.
     * @param ret         Arg 1.
     */
    @IntrospectionCall
    public static void SpringIntegrationSendExit(long flags, Object traceTagObj, Object ret)
{
    boolean introspectionPermission;
    boolean beganIntrospection = false;
    TraceTag traceTag = null;

    try
    {
        traceTag = (TraceTag)traceTagObj;
        if (sensor.isDebug())
        {
            Logger.traceMethodCall(sensor, SpringIntegrationIntrospection.class, "SpringIntegrationSendExit", traceTag);
        }

        introspectionPermission = utils.checkSensorFlag(flags);
        if (!introspectionPermission)
        {
            return;
        }

TraceTag currentTag = traceTag;
if( currentTag == null ) {
    return;
}

introspectionPermission = utils.checkSubPathStarted(traceTag);
if (!introspectionPermission) {
    return;
}

introspectionPermission = utils.checkLinkInsertionArea(traceTag);
if (!introspectionPermission) {
    return;
}

        //pathinfo creation permission obtaining
    introspectionPermission = utils.beginIntrospection(traceTag);
    if (!introspectionPermission) {
        return;
    }
    beganIntrospection = true;

// The delegated exit method has an empty body, so this path only runs the gates and the begin/end
// pairing.
originalIntrospection.SpringIntegrationSendExit(
ret
);
return;
} catch (Throwable throwable) {
    utils.logException("SpringIntegrationIntrospection.SpringIntegrationSendExit", traceTag, throwable);
    utils.rethrowIfNecessary(throwable);
    return;
} finally {
if( beganIntrospection ) {
    traceTag.endIntrospection();
}
}
}

    /**
     * @param flags       Flags indicating which sensors are currently active.
     * @param traceTagObj The trace tag.
     * @param tagState    Serial number.
     * @param message     Arg 1.
     * @return Return context ID and various YES/NO flags. See IntrospectionResult for more information.
     */
    @IntrospectionCall
    public static long SpringIntegrationReceiveEnter(long flags, Object traceTagObj, int tagState, Object message)
{
    boolean introspectionPermission;
    boolean beganIntrospection = false;
    TraceTag traceTag = null;

    try
    {
        traceTag = (TraceTag)traceTagObj;
        if (sensor.isDebug())
        {
            // tagState is passed to the trace output as an extra argument, unlike the other hooks.
            Logger.traceMethodCall(sensor, SpringIntegrationIntrospection.class, "SpringIntegrationReceiveEnter", traceTag, tagState);
        }

        introspectionPermission = utils.checkSensorFlag(flags);
        if (!introspectionPermission)
        {
            return flags;
        }

TraceTag currentTag = traceTag;
if( currentTag == null ) {
    return flags;
}

// There is no checkSubPathStarted gate here, because the delegate itself refuses when the tag's
// sub path is already started and otherwise starts one from the header.
introspectionPermission = utils.checkLinkInsertionArea(traceTag);
if (!introspectionPermission) {
    return flags;
}

        //pathinfo creation permission obtaining
    introspectionPermission = utils.beginIntrospection(traceTag);
    if (!introspectionPermission) {
        return FlagUtil.removeFlags(flags, sensor.getSensorFlag());
    }
    beganIntrospection = true;

// The delegate returns ON only when the message is non-null, its getHeaders map is non-null and
// holds an X-dynaTrace string, and startSubPathWithUplink accepts that string with tagState.
IntrospectionResult retVal = originalIntrospection.SpringIntegrationReceiveEnter(
traceTag,
tagState,
message
);
return utils.handleIntrospectionResult(retVal, flags, 0, false);
} catch (Throwable throwable) {
    utils.logException("SpringIntegrationIntrospection.SpringIntegrationReceiveEnter", traceTag, throwable);
    utils.rethrowIfNecessary(throwable);
    return FlagUtil.removeFlags(flags, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
} finally {
if( beganIntrospection ) {
    traceTag.endIntrospection();
}
}
}

    /**
     * @param flags       Flags indicating which sensors are currently active.
     * @param traceTagObj The trace tag.
     * @param ret         Arg 1.
     */
    @IntrospectionCall
    public static void SpringIntegrationReceiveExit(long flags, Object traceTagObj, Object ret)
{
    boolean introspectionPermission;
    boolean beganIntrospection = false;
    TraceTag traceTag = null;

    try
    {
        traceTag = (TraceTag)traceTagObj;
        if (sensor.isDebug())
        {
            Logger.traceMethodCall(sensor, SpringIntegrationIntrospection.class, "SpringIntegrationReceiveExit", traceTag);
        }

        introspectionPermission = utils.checkSensorFlag(flags);
        if (!introspectionPermission)
        {
            return;
        }

TraceTag currentTag = traceTag;
if( currentTag == null ) {
    return;
}

// Like SpringIntegrationReceiveEnter, this exit hook skips the sub-path gate and goes straight to
// the link-insertion check.
introspectionPermission = utils.checkLinkInsertionArea(traceTag);
if (!introspectionPermission) {
    return;
}

        //pathinfo creation permission obtaining
    introspectionPermission = utils.beginIntrospection(traceTag);
    if (!introspectionPermission) {
        return;
    }
    beganIntrospection = true;

// The delegate has an empty body and ignores ret.
originalIntrospection.SpringIntegrationReceiveExit(
ret
);
return;
} catch (Throwable throwable) {
    utils.logException("SpringIntegrationIntrospection.SpringIntegrationReceiveExit", traceTag, throwable);
    utils.rethrowIfNecessary(throwable);
    return;
} finally {
if( beganIntrospection ) {
    // This runs even when the delegate or the logging throws, so a begun introspection is always
    // ended.
    traceTag.endIntrospection();
}
}
}
}
