/*
 * Static entry points, each marked @IntrospectionCall, that gate calls into one shared
 * DatastaxIntrospection and keep its begin/end bracketing balanced. Each method casts the untyped
 * traceTag to TraceTag and runs a method-specific subset of checks: sensor flag, non-null tag,
 * sub-path started and link insertion area. It then calls beginIntrospection, delegates, and in
 * finally calls endIntrospection only if begin succeeded. Methods returning long hand back a
 * sensor bitmask: unchanged when a gate fails, with the sensor's flag removed when begin is
 * refused, and with that flag removed plus FLAG_ABORTED after a Throwable that rethrowIfNecessary
 * does not propagate. Object-returning methods fall back to rawReturnValue or null.
 */
package com.dynatrace.agent.introspection.cql.datastax4;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.cql.CqlSensor;
import com.dynatrace.agent.util.FlagUtil;

/**
 * <b>Note:</b> This class is auto-generated, <b>any changes will be lost</b>
 */
public final class DatastaxIntrospectionWrapper {

    /**
     * One sensor serves every entry point; its debug switch, logging prefix and sensor flag are
     * read on each call.
     */
    private static final Sensor sensor           = CqlSensor.get();
    private static final String LOGGING_PREFIX   = sensor.getLoggingPrefix();
    /**
     * Built once from the sensor and its prefix; it performs every gate check, the begin step, the
     * exception logging and the result-to-mask conversion used below.
     */
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * A single instance handles all entry points, so the methods here keep no per-call state of
     * their own besides locals.
     */
    private static final DatastaxIntrospection originalIntrospection = new DatastaxIntrospection();

    // this is just to prevent to instantiate this class accidentally via newInstance, etc.
    private DatastaxIntrospectionWrapper() {
        // Throwing means even a reflective call that bypasses the private modifier cannot yield an
        // instance.
        throw new RuntimeException("The constructor of generated " +
                "Introspection Wrapper classes should never be called.");
    }

    /**
     * Runs on entry to session execution and returns the sensor mask for the caller to continue
     * with. Gate failures return sensors untouched, while a refused begin clears only this
     * sensor's flag.
     */
    @IntrospectionCall
    public static long DefaultSessionExecuteEnter(long sensors, /* TraceTag */ Object traceTag, int serialNo, Object request, /* Class<T> */ Object resultType, Object thisSession) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // The cast sits inside try, so a traceTag of the wrong type raises ClassCastException
            // into the catch below and yields the aborted mask rather than escaping.
            tag = (TraceTag) traceTag;

            // Tracing comes before the gates, so a debug log shows every invocation, including
            // ones that bail out.
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "DefaultSessionExecuteEnter", tag, serialNo);
            // Each gate returns sensors unchanged, leaving other sensors' bits exactly as the
            // caller passed them.
            if (!(utils.checkSensorFlag(sensors))) { return sensors; }
            if (tag == null) { return sensors; }
            if (!(utils.checkSubPathStarted(tag))) { return sensors; }
            if (!(utils.checkLinkInsertionArea(tag))) { return sensors; }
            // Unlike the gates above, a refused begin strips this sensor's flag from the returned
            // mask.
            if (utils.beginIntrospection(tag) == false) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
            // Set only after a successful begin, so finally pairs exactly one endIntrospection
            // with it; any return before this point leaves the tag untouched.
            beganIntrospection = true;

            IntrospectionResult retVal = originalIntrospection.DefaultSessionExecuteEnter(tag, serialNo, request, resultType, thisSession);
            // The delegate's IntrospectionResult is folded into the incoming mask; every
            // long-returning method in this class passes the same 0 and false here.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.DefaultSessionExecuteEnter", tag, ex);
            // If this returns instead of throwing, execution falls through to the aborted mask
            // below.
            utils.rethrowIfNecessary(ex);
            // The sensor's flag is cleared and FLAG_ABORTED is ORed in, so the caller can tell a
            // failed evaluation apart from a skipped one.
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        }finally {
            // Runs on every path, including early returns and caught exceptions, which is why the
            // flag rather than the tag's nullness decides whether to end.
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Same gates as the enter method, but nothing is returned; a refused begin or a failure simply
     * ends the call after logging.
     */
    @IntrospectionCall
    public static void DefaultSessionExecuteInsertLink(long sensors, /* TraceTag */ Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "DefaultSessionExecuteInsertLink", tag, serialNo);
            if (!(utils.checkSensorFlag(sensors))) { return; }
            if (tag == null) { return; }
            if (!(utils.checkSubPathStarted(tag))) { return; }
            if (!(utils.checkLinkInsertionArea(tag))) { return; }
            if (utils.beginIntrospection(tag) == false) { return; }
            beganIntrospection = true;

            originalIntrospection.DefaultSessionExecuteInsertLink(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.DefaultSessionExecuteInsertLink", tag, ex);
            utils.rethrowIfNecessary(ex);
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Unlike the execute hooks, this exit hook omits the link insertion area check and carries no
     * serial number, so its trace line is logged without one.
     */
    @IntrospectionCall
    public static void DefaultSessionGetChannelExit(long sensors, /* TraceTag */ Object traceTag, Object session, Object node, Object returnValue) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "DefaultSessionGetChannelExit", tag);
            if (!(utils.checkSensorFlag(sensors))) { return; }
            if (tag == null) { return; }
            if (!(utils.checkSubPathStarted(tag))) { return; }
            if (utils.beginIntrospection(tag) == false) { return; }
            beganIntrospection = true;

            originalIntrospection.DefaultSessionGetChannelExit(tag, session, node, returnValue);
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.DefaultSessionGetChannelExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Returns the delegate's replacement for rawReturnValue when introspection runs, otherwise
     * rawReturnValue itself, so the instrumented call always gets an object back.
     */
    @IntrospectionCall
    public static Object DefaultSessionExecuteAddAsyncCallback(long sensors, /* TraceTag */ Object traceTag, int serialNo, Object session, Object rawReturnValue) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "DefaultSessionExecuteAddAsyncCallback", tag, serialNo);
            // Checked before the sensor flag, so a null value is logged even when this sensor is
            // inactive; returning it keeps the caller's null.
            if (rawReturnValue == null) {
                utils.logFailedNullCheck("rawReturnValue");
                return rawReturnValue;
            }
            if (!(utils.checkSensorFlag(sensors))) { return rawReturnValue; }
            if (tag == null) { return rawReturnValue; }
            if (!(utils.checkSubPathStarted(tag))) { return rawReturnValue; }
            if (utils.beginIntrospection(tag) == false) { return rawReturnValue; }
            beganIntrospection = true;

            Object retVal = originalIntrospection.DefaultSessionExecuteAddAsyncCallback(tag, serialNo, session, rawReturnValue);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.DefaultSessionExecuteAddAsyncCallback", tag, ex);
            utils.rethrowIfNecessary(ex);
            // On failure the caller receives its own unmodified value rather than a partially
            // processed one.
            return rawReturnValue;
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Takes no sensor mask, so no flag check is possible. A null tag is logged as a failed null
     * check instead of being silently ignored as in the flagged methods.
     */
    @IntrospectionCall
    public static void DefaultSessionExecuteExitBeforeDefault(/* TraceTag */ Object traceTag, int serialNo, Object session) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "DefaultSessionExecuteExitBeforeDefault", tag, serialNo);
            if (tag == null) { utils.logFailedNullCheck("tag"); return; }
            if (tag == null) { return; }
            if (utils.beginIntrospection(tag) == false) { return; }
            beganIntrospection = true;

            originalIntrospection.DefaultSessionExecuteExitBeforeDefault(tag, serialNo, session);
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.DefaultSessionExecuteExitBeforeDefault", tag, ex);
            utils.rethrowIfNecessary(ex);
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Exit counterpart of DefaultSessionExecuteEnter, matched to it by serialNo; gated only on a
     * non-null tag and a successful begin.
     */
    @IntrospectionCall
    public static void DefaultSessionExecuteExit(/* TraceTag */ Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "DefaultSessionExecuteExit", tag, serialNo);
            if (tag == null) { utils.logFailedNullCheck("tag"); return; }
            if (tag == null) { return; }
            if (utils.beginIntrospection(tag) == false) { return; }
            beganIntrospection = true;

            originalIntrospection.DefaultSessionExecuteExit(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.DefaultSessionExecuteExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Differs from the session enter in one respect: a null statement clears this sensor's flag,
     * and that check runs before checkSensorFlag.
     */
    @IntrospectionCall
    public static long BatchStatementAddEnter(long sensors, /* TraceTag */ Object traceTag, int serialNo, Object statement) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "BatchStatementAddEnter", tag, serialNo);

            if (statement == null) {
                utils.logFailedNullCheck("statement");
                // Clearing the flag rather than returning sensors unchanged removes this sensor
                // from the mask for this call even if it was set.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            if (!(utils.checkSensorFlag(sensors))) { return sensors; }
            if (tag == null) { return sensors; }
            if (!(utils.checkSubPathStarted(tag))) { return sensors; }
            if (!(utils.checkLinkInsertionArea(tag))) { return sensors; }
            if (utils.beginIntrospection(tag) == false) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
            beganIntrospection = true;

            IntrospectionResult retVal = originalIntrospection.BatchStatementAddEnter(tag, serialNo, statement);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.BatchStatementAddEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Same flow and mask handling as DefaultSessionExecuteEnter, with only the serial number
     * passed through to the delegate.
     */
    @IntrospectionCall
    public static long BatchStatementAddAllEnterBeforeDefault(long sensors, /* TraceTag */ Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "BatchStatementAddAllEnterBeforeDefault", tag, serialNo);
            if (!(utils.checkSensorFlag(sensors))) { return sensors; }
            if (tag == null) { return sensors; }
            if (!(utils.checkSubPathStarted(tag))) { return sensors; }
            if (!(utils.checkLinkInsertionArea(tag))) { return sensors; }
            if (utils.beginIntrospection(tag) == false) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
            beganIntrospection = true;

            IntrospectionResult retVal = originalIntrospection.BatchStatementAddAllEnterBeforeDefault(tag, serialNo);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.BatchStatementAddAllEnterBeforeDefault", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Receives the statements being added; it skips the sub-path check but still requires the link
     * insertion area, and a null Iterable is logged and ignored.
     */
    @IntrospectionCall
    public static void BatchStatementAddAllEnter(long sensors, /* TraceTag */ Object traceTag, Iterable<?> statements) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) Logger.traceMethodCall(sensor, DatastaxIntrospection.class, "BatchStatementAddAllEnter", tag);

            if (statements == null) {
                utils.logFailedNullCheck("statements");
                return;
            }
            if (!(utils.checkSensorFlag(sensors))) { return; }
            if (tag == null) { return; }
            if (!(utils.checkLinkInsertionArea(tag))) { return; }
            if (utils.beginIntrospection(tag) == false) { return; }
            beganIntrospection = true;

            originalIntrospection.BatchStatementAddAllEnter(tag, statements);
        } catch (Throwable ex) {
            utils.logException("DatastaxIntrospection.BatchStatementAddAllEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Unlike the methods above, neither this nor the other bind-value hooks trace or log: a
     * Throwable is only offered to rethrowIfNecessary and otherwise discarded.
     */
    @IntrospectionCall
    public static void EnterBindValuesEntryPoint(long sensors, /* TraceTag */ Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (!(utils.checkSensorFlag(sensors))) { return; }
            if (tag == null) { return; }
            if (!(utils.checkSubPathStarted(tag))) { return; }
            if (!(utils.checkLinkInsertionArea(tag))) { return; }
            if (utils.beginIntrospection(tag) == false) { return; }
            beganIntrospection = true;

            originalIntrospection.EnterBindValuesEntryPoint(tag, serialNo);
        } catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Has no sensor mask, so only the tag and link insertion area gate it; it is paired with
     * EnterBindValuesEntryPoint through serialNo.
     */
    @IntrospectionCall
    public static void LeaveBindValuesEntryPoint(/* TraceTag */ Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null) { return; }
            if (!(utils.checkLinkInsertionArea(tag))) { return; }
            if (utils.beginIntrospection(tag) == false) { return; }
            beganIntrospection = true;

            originalIntrospection.LeaveBindValuesEntryPoint(tag, serialNo);
        } catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Returns null when any gate fails, begin is refused or evaluation throws, so callers cannot
     * tell "not evaluated" from a null result. The tag only gates the call and is not passed to
     * the delegate.
     */
    @IntrospectionCall
    public static Object GetBindValues(long sensors, /* TraceTag */ Object traceTag, Object boundStatement) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (!(utils.checkSensorFlag(sensors))) { return null; }
            if (tag == null) { return null; }
            if (utils.beginIntrospection(tag) == false) { return null; }
            beganIntrospection = true;

            Object retVal = originalIntrospection.GetBindValues(boundStatement);
            return retVal;
        } catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
            return null;
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * The tag again only gates and brackets the call; the delegate receives both statements and
     * the cloneBindValues choice.
     */
    @IntrospectionCall
    public static void TransferBindValues(long sensors, /* TraceTag */ Object traceTag, Object boundStatement1, Object boundStatement2, boolean cloneBindValues) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (!(utils.checkSensorFlag(sensors))) { return; }
            if (tag == null) { return; }
            if (utils.beginIntrospection(tag) == false) { return; }
            beganIntrospection = true;

            originalIntrospection.TransferBindValues(boundStatement1, boundStatement2, cloneBindValues);
        } catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Combines transfer and read in one bracketed call and, like GetBindValues, returns null on
     * every skipped or failed path.
     */
    @IntrospectionCall
    public static Object TransferAndGetBindValues(long sensors, /* TraceTag */ Object traceTag, int serialNo, Object boundStatement1, Object boundStatement2) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (!(utils.checkSensorFlag(sensors))) { return null; }
            if (tag == null) { return null; }
            if (utils.beginIntrospection(tag) == false) { return null; }
            beganIntrospection = true;

            Object retVal = originalIntrospection.TransferAndGetBindValues(tag, serialNo, boundStatement1, boundStatement2);
            return retVal;
        } catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
            return null;
        }finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

    }

}
