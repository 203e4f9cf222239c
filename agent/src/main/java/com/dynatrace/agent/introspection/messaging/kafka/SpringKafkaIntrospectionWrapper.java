package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
* Class for Java Agent introspection.
**/
public final class SpringKafkaIntrospectionWrapper {
    /** Sensor meta-info. */
    private static final Sensor sensor = KafkaReceiveEntrypointSensor.get();
    /** Logging prefix. */
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    /** Introspection utils instance. */
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /** Instance of the original introspection class. */
    private static final SpringKafkaIntrospection originalIntrospection = new SpringKafkaIntrospection();

    /**
    * This constructor is forbidden.
    */
    private SpringKafkaIntrospectionWrapper() {
        // The class only offers static entry points, so creating an instance is treated as an
        // error.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
    * Proxy method that wraps introspection method call.
    * @param sensors bitmap with sensor flags indicating if the sensor was enabled according to the agent configuration.
    * @param traceTag tracing context tag. This is the link to the dynamic tracing values.
    * @param serialNo serial number of a single weaved method.
    * @param consumerRecord the consumer record being processed.
    * @return Modified bitmap with sensor flag that should be checked in next introspection call.
    */
    @IntrospectionCall
    public static long OnMessageEnter(long sensors, Object traceTag, int serialNo, Object consumerRecord) {
        IntrospectionResult retVal;
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // The cast sits inside the try, so a traceTag of the wrong type ends in the catch
            // block instead of escaping; tag then stays null when it is logged.
            tag = (TraceTag)traceTag;
            // Tracing of the call is logged before any check, so it also appears for calls that
            // return early.
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringKafkaIntrospection.class, "OnMessageEnter", tag, serialNo);
            }
            // A null record clears this sensor's flag in the returned bitmap, unlike the plain
            // early returns below that hand back sensors unchanged; the check runs before the
            // sensor flag test, so a null record clears the flag even when it is already off.
            if (consumerRecord == null) {
                utils.logFailedNullCheck("consumerRecord");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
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
            // When introspection cannot begin the sensor flag is removed, whereas a missing tag or
            // a failed insertion area check returns the bitmap as it came in.
            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            retVal = originalIntrospection.OnMessageEnter(tag, serialNo, consumerRecord);
            // The record's result decides the returned bitmap, which the next introspection call
            // checks again.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("SpringKafkaIntrospection.OnMessageEnter", tag, ex);
            // Anything rethrowIfNecessary does not rethrow is swallowed here, so a failure inside
            // introspection normally does not reach the woven application method.
            utils.rethrowIfNecessary(ex);
            // The 0x4000000000000000L bit is ORed in only on this exception path, so a caller can
            // tell a thrown introspection from an ordinary disable; the sensor flag itself is
            // cleared as well.
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // endIntrospection runs only when beginIntrospection returned true, so every early
            // return before that point leaves the tag untouched and begin and end stay paired.
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
    * Proxy method that wraps introspection method call.
    * @param traceTag tracing context tag. This is the link to the dynamic tracing values.
    * @param serialNo serial number of a single weaved method.
    */
    @IntrospectionCall
    public static void OnMessageExit(Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringKafkaIntrospection.class, "OnMessageExit", tag, serialNo);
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
            originalIntrospection.OnMessageExit(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("SpringKafkaIntrospection.OnMessageExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
    * Proxy method that wraps introspection method call.
    * @param sensors bitmap with sensor flags indicating if the sensor was enabled according to the agent configuration.
    * @param traceTag tracing context tag. This is the link to the dynamic tracing values.
    * @param serialNo serial number of a single weaved method.
    * @return Modified bitmap with sensor flag that should be checked in next introspection call.
    */
    @IntrospectionCall
    public static long AnnotatedMethodEnter(long sensors, Object traceTag, int serialNo) {
        IntrospectionResult retVal;
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringKafkaIntrospection.class, "AnnotatedMethodEnter", tag, serialNo);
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
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            retVal = originalIntrospection.AnnotatedMethodEnter(tag, serialNo);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("SpringKafkaIntrospection.AnnotatedMethodEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            // Same as the other enter method: on an exception the sensor flag is cleared and the
            // 0x4000000000000000L bit is set, marking that the call failed by throwing.
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
    * Proxy method that wraps introspection method call.
    * @param traceTag tracing context tag. This is the link to the dynamic tracing values.
    * @param serialNo serial number of a single weaved method.
    */
    @IntrospectionCall
    public static void AnnotatedMethodExit(Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringKafkaIntrospection.class, "AnnotatedMethodExit", tag, serialNo);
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
            originalIntrospection.AnnotatedMethodExit(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("SpringKafkaIntrospection.AnnotatedMethodExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
    * Proxy method that wraps introspection method call.
    * @param traceTag tracing context tag. This is the link to the dynamic tracing values.
    * @param serialNo serial number of a single weaved method.
    */
    @IntrospectionCall
    public static void AnnotatedMethodExitSendTo(Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringKafkaIntrospection.class, "AnnotatedMethodExitSendTo", tag, serialNo);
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
            originalIntrospection.AnnotatedMethodExitSendTo(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("SpringKafkaIntrospection.AnnotatedMethodExitSendTo", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
    * Proxy method that wraps introspection method call.
    * @param sensors bitmap with sensor flags indicating if the sensor was enabled according to the agent configuration.
    * @param traceTag tracing context tag. This is the link to the dynamic tracing values.
    * @param serialNo serial number of a single weaved method.
    */
    @IntrospectionCall
    public static void AnnotatedMethodEntryPointCreateAttachment(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringKafkaIntrospection.class, "AnnotatedMethodEntryPointCreateAttachment", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            // Unlike the other hooks, an attachment is only created once a sub path has been
            // started on the tag; this check comes before the insertion area check.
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
            originalIntrospection.AnnotatedMethodEntryPointCreateAttachment(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("SpringKafkaIntrospection.AnnotatedMethodEntryPointCreateAttachment", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
