/*
 * Static hooks called by the instrumented code, each guarding one JMSIntrospection method. Every
 * hook casts the tag, traces the call in debug mode, runs its early exit checks, brackets the
 * delegated call with beginIntrospection and endIntrospection, and catches every Throwable,
 * logging it and rethrowing only what rethrowIfNecessary decides. The enter hooks return a long
 * flag mask. It is unchanged when the sensor flag, tag or link insertion area check fails, lacks
 * this sensor's flag when beginIntrospection refuses, is mapped from the result by
 * handleIntrospectionResult on success, and lacks the flag but carries FLAG_ABORTED after a
 * swallowed exception. The void hooks just return on a failed check. The static fields are shared
 * by all hooks and threads.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/** This class calls the methods of {@link JMSIntrospection} only after the early exit checks on the sensor flags and the
 * {@link TraceTag}. Everything is surrounded by an exception interceptor to avoid doing any harm in case of bugs. */
public final class JMSIntrospectionWrapper {

    /**
     * Declared first because LOGGING_PREFIX and utils below read it, and static initializers run
     * in declaration order, so moving it below them would leave it null there.
     */
    private static final Sensor sensor = JmsSensor.get();

    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * One instance serves all calls; JMSIntrospection declares no fields, so sharing it carries no
     * per-call state.
     */
    private static final JMSIntrospection originalIntrospection = new JMSIntrospection();

    /**
     * Throws so that the class, which only offers static hooks, is never instantiated, not even
     * through reflection.
     */
    private JMSIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    // ################# SendMessage#Enter #####################

    @IntrospectionCall
    public static long SendMessageEnter(
        long sensors,   // Sensor flags
        Object traceTag, // TraceTag for current Thicklet
        int serialNo,

        Object argThis, // this

        Object message  // argument 0
    )
    {
        // prologue
        TraceTag tag = null;
        // Set only after beginIntrospection succeeds, so the finally block ends exactly the
        // introspection this call began, also when an exception is thrown.
        boolean beganIntrospection = false;

        try {
            // The cast is inside the try, so a value of the wrong type is logged as an exception
            // instead of escaping; null passes the cast and is caught by the tag check below.
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                // Tracing comes before the checks, so calls that are skipped later are traced too.
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "SendMessageEnter", tag, serialNo);
            }
             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return sensors; // don't remove flags

            // A null tag leaves the mask as it is, like a failed sensor flag check.
            if (tag == null)
                return sensors; // don't remove flags

            // A failed link insertion area check also keeps the flags, unlike a refused
            // beginIntrospection below, which removes this sensor's flag.
            if (!utils.checkLinkInsertionArea(tag))
                return sensors; // don't remove flags

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            beganIntrospection = true;

        // introspection
            IntrospectionResult retVal = originalIntrospection.SendMessageEnter(tag, serialNo, argThis, message);

            // handleIntrospectionResult turns the result into the returned mask; an OFF result
            // drops the JMS flag, so the exit hooks skip this call.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.SendMessageEnter", tag, ex);
            // When nothing is rethrown, control falls through to the return after the finally
            // block has run.
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }

        // Reached only after a caught Throwable that was not rethrown. For example, with sensors
        // holding the JMS flag and one other flag, the result keeps the other flag, clears the JMS
        // flag and sets FLAG_ABORTED.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    // ################# SendDestinationMessage#Enter #####################

    @IntrospectionCall
    public static long SendDestinationMessageEnter(
        long sensors,   // Sensor flags
        Object traceTag, // TraceTag for current Thicklet
        int serialNo,

        Object argThis, // this

        Object message,     // argument 1
        Object destination  // argument 0
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            // Same steps as SendMessageEnter; only the delegated call differs, and it also
            // forwards the destination.
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "SendDestinationMessageEnter", tag, serialNo);
            }
             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return sensors; // don't remove flags

            if (tag == null)
                return sensors; // don't remove flags

            if (!utils.checkLinkInsertionArea(tag))
                return sensors; // don't remove flags

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            beganIntrospection = true;

        // introspection
            IntrospectionResult retVal = originalIntrospection.SendDestinationMessageEnter(tag, serialNo, argThis, message, destination);

            // The mask is built the same way as in SendMessageEnter.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.SendDestinationMessageEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }

        // Same fallback as in SendMessageEnter after an intercepted exception.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    // ################# Insert link into JMSMessage (Send (Destination) Message Exit) #####################

    @IntrospectionCall
    public static void SendMessageInsertLink(
        long sensors,    // Sensor flags
        Object traceTag, // TraceTag for current Thicklet
        int serialNo,
        Object message   // argument 0
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            // This is a void hook with no flag mask to return, so every failed check just returns.
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "SendMessageInsertLink", tag, serialNo);
            }
            // A null message is rejected and logged even before the sensor flag check, since there
            // is nothing to insert a link into.
            if (message == null) {
                utils.logFailedNullCheck("message");

                return;
            }

             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return;

            if (tag == null)
                return;

            // Link insertion needs a started sub path; only the two send exit hooks make this
            // check.
            if (!utils.checkSubPathStarted(tag))
                return;

            // It also runs the link insertion area check, which SendCommonExit does not.
            if (!utils.checkLinkInsertionArea(tag))
                return;

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return;
            beganIntrospection = true;

        // introspection
            originalIntrospection.SendMessageInsertLink(tag, serialNo, message);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.SendMessageInsertLink", tag, ex);
            // Whatever is not rethrown is swallowed, and the instrumented send continues without a
            // link.
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }
    }

    // ################# Common end of SendMessage#Exit #####################

    @IntrospectionCall
    public static void SendCommonExit(
        long sensors,    // Sensor flags
        Object traceTag, // TraceTag for current Thicklet
        int serialNo,
        Object message   // argument 0
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            // Same void pattern as SendMessageInsertLink, but without a null check on the message.
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "SendCommonExit", tag, serialNo);
            }
             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return;

            if (tag == null)
                return;

            // Needs a started sub path like SendMessageInsertLink, but unlike the other hooks
            // there is no checkLinkInsertionArea call, because JMSIntrospection.SendCommonExit
            // must run while the area opened by SendMessageInsertLink is still active in order to
            // close it.
            if (!utils.checkSubPathStarted(tag))
                return;

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return;
            beganIntrospection = true;

        // introspection
            originalIntrospection.SendCommonExit(tag, serialNo, message);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.SendCommonExit", tag, ex);
            // An exception here can leave the producer tracker entered, since leaving it happens
            // inside the delegated call.
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }
    }

    // ################# MessageListener#onMessage Enter #####################

    @IntrospectionCall
    public static long OnMessageEnter(
        long sensors,   // Sensor flags
        Object traceTag, // TraceTag for current Thicklet
        int serialNo,

        Object argThis  , // this
        Object message  // argument 0
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "OnMessageEnter", tag, serialNo);
            }
            // A null message removes this sensor's flag, so the exit hook does not run for this
            // call, whereas the failed checks below keep the flags.
            if (message == null) {
                utils.logFailedNullCheck("message");

                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); // message should not be null
            }

             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return sensors; // don't remove flags

            if (tag == null)
                return sensors; // don't remove flags

            if (!utils.checkLinkInsertionArea(tag))
                return sensors; // don't remove flags

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            beganIntrospection = true;

        // introspection
            IntrospectionResult retVal = originalIntrospection.OnMessageEnter(tag, serialNo, argThis, message);

            // ON keeps the flag so OnMessageExit runs; OFF, for a repeated message or a refused
            // tracker entry, drops it.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.OnMessageEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }

        // Same fallback mask as in the send enter hooks after an intercepted exception.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    // ################# MessageListener#onMessage Exit #####################

    @IntrospectionCall
    public static void OnMessageExit(
        long sensors,    // Sensor flags
        Object traceTag, // TraceTag for current Thicklet
        int serialNo
        // no arguments
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            // OnMessageExit gets no message and runs under the same tag and link insertion area
            // checks as its enter hook.
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "OnMessageExit", tag, serialNo);
            }
             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return;

            if (tag == null)
                return;

            if (!utils.checkLinkInsertionArea(tag))
                return;

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return;
            // From here the delegated exit leaves onMessageEntryPointTracker and resets the
            // consumer state when the serialNo matches.
            beganIntrospection = true;

        // introspection
            originalIntrospection.OnMessageExit(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.OnMessageExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }
    }


    /**
     * This pair of hooks gets no serialNo, so both the trace call and JMSIntrospection get the tag
     * alone.
     */
    @IntrospectionCall
    public static void IbmMqFetchDestinationDataEnter(
        long sensors,    // Sensor flags
        Object traceTag, // TraceTag for current Thicklet

        Object argThis // this
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "IbmMqFetchDestinationDataEnter", tag);
            }
             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return;

            if (tag == null)
                return;

            if (!utils.checkLinkInsertionArea(tag))
                return;

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return;
            beganIntrospection = true;

        // introspection
            originalIntrospection.IbmMqFetchDestinationDataEnter(tag, argThis);
        } catch (Throwable ex) {
            // Exceptions from the reflective reads of the destination, such as a getter result of
            // null that cannot be unboxed to boolean, end up here.
            utils.logException("JMSIntrospection.IbmMqFetchDestinationDataEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }
    }


    /**
     * Clears the destination data that the enter hook stored, under the same checks.
     */
    @IntrospectionCall
    public static void IbmMqFetchDestinationDataExit(
        long sensors,    // Sensor flags
        Object traceTag // TraceTag for current Thicklet
        // no arguments
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "IbmMqFetchDestinationDataExit", tag);
            }
             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return;

            if (tag == null)
                return;

            if (!utils.checkLinkInsertionArea(tag))
                return;

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return;
            beganIntrospection = true;

        // introspection
            originalIntrospection.IbmMqFetchDestinationDataExit(tag);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.IbmMqFetchDestinationDataExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }
    }


    // ################# Receive#Enter #####################

    @IntrospectionCall
    public static long ReceiveEnter(
        long sensors,   // Sensor flags
        Object traceTag, // TraceTag for current Thicklet
        int serialNo,

        Object argThis // this
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            // ReceiveEnter uses the same checks and flag handling as the other enter hooks.
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "ReceiveEnter", tag, serialNo);
            }
             // Early exit checks

            if (!utils.checkSensorFlag(sensors))
                return sensors; // don't remove flags

            if (tag == null)
                return sensors; // don't remove flags

            if (!utils.checkLinkInsertionArea(tag))
                return sensors; // don't remove flags

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            beganIntrospection = true;

        // introspection
            IntrospectionResult retVal = originalIntrospection.ReceiveEnter(tag, serialNo, argThis);

            // ON keeps the flag so ReceiveExit can later complete the updateable server attachment
            // created at entry.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.ReceiveEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }

        // Same fallback mask after an intercepted exception.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }


    // ################# Receive#Exit #####################

    @IntrospectionCall
    public static void ReceiveExit(
        Object traceTag, // TraceTag for current Thicklet
        int serialNo,

        long methodHashId,

        Object argThis,    // this

        Object message     // return value
    )
    {
        // prologue
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            // ReceiveExit gets no sensor flags, so only the tag and link insertion area checks
            // gate it.
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSIntrospection.class, "ReceiveExit", tag, serialNo);
            }
             // Early exit checks

            if (tag == null)
                return;

            // With no flag mask to check, a failed area check is the only way besides a null tag
            // to skip the exit.
            if (!utils.checkLinkInsertionArea(tag))
                return;

            // Begin introspection
            if (!utils.beginIntrospection(tag))
                return;
            beganIntrospection = true;

        // introspection
            originalIntrospection.ReceiveExit(tag, serialNo, methodHashId, argThis, message);
        } catch (Throwable ex) {
            utils.logException("JMSIntrospection.ReceiveExit", tag, ex);
            // Exceptions from completing the server attachment are logged here and, unless
            // rethrown, do not reach the caller of receive.
            utils.rethrowIfNecessary(ex);
        } finally {
            // epilogue
            if (beganIntrospection)
                tag.endIntrospection();
        }
    }


}
