/*
 * Exposes static entry points that guard and delegate to one shared CtgServerIntrospection
 * instance. Every method except readTagFromStream casts the incoming trace tag and then checks, in
 * order, the sensor flag, a non-null tag, the link insertion area and beginIntrospection. It
 * delegates only after all of these pass. The finally block ends introspection only when it
 * actually began. Throwables are logged and given to rethrowIfNecessary; if that returns, a
 * neutral value comes back: the unchanged input, an adjusted sensor mask, or nothing.
 */
package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

import java.io.DataInputStream;
import java.io.IOException;

public final class CtgServerIntrospectionWrapper
{

    /**
     * Static initializers run in textual order, so sensor must stay declared above LOGGING_PREFIX
     * and utils, which read it.
     */
    private static final Sensor sensor = CtgSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * The delegate has only static constants and no instance fields, so sharing it across all
     * calls carries no per-request state.
     */
    private static final CtgServerIntrospection originalIntrospection = new CtgServerIntrospection();

    /**
     * Throwing here means the class is only ever used through its static methods.
     */
    private CtgServerIntrospectionWrapper()
    {
        // private constructor to prevent instantiation
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * No flag, tag or bracketing checks apply here. An IOException from the delegate's first
     * readInt, which sits before its try block, passes straight through to the caller.
     */
    @IntrospectionCall
    public static Object readTagFromStream(DataInputStream in) throws IOException
    {
        if (sensor.isDebug())
        {
            Logger.traceMethodCall(sensor, CtgServerIntrospection.class, "readTagFromStream", null);
        }

        Object retVal = null;
        retVal = originalIntrospection.readTagFromStream(in);
        return retVal;
    }

    /**
     * The caller always gets back a usable identifier: the input unchanged on any failed guard or
     * handled exception, or with the agent suffix appended on success.
     */
    @IntrospectionCall
    public static String appendInstrumentedFlag(long sensors, Object traceTag, String strServerJVM)
    {
        // traceTag
        TraceTag tag = null;
        // has introspection already begun
        boolean beganIntrospection = false;
        try
        {
            // The cast sits inside the try, so a traceTag that is not a TraceTag raises a
            // ClassCastException that is handled like any other throwable.
            tag = (TraceTag) traceTag;

            if (sensor.isDebug())
            {
                Logger.traceMethodCall(sensor, CtgServerIntrospection.class, "appendInstrumentedFlag", tag);
            }

            // Check null before begin introspection for return value
            if (strServerJVM == null)
            {
                utils.logFailedNullCheck("strServerJVM");
                return strServerJVM;
            }

            if (!utils.checkSensorFlag(sensors))
            {
                return strServerJVM;
            }

            if (tag == null)
            {
                return strServerJVM;
            }

            if (!utils.checkLinkInsertionArea(tag))
            {
                return strServerJVM;
            }

            if (!utils.beginIntrospection(tag))
            {
                return strServerJVM;
            }
            // The flag is set only after beginIntrospection succeeds, so the finally block never
            // ends an introspection that was never started.
            beganIntrospection = true;

            String retVal = null;
            retVal = originalIntrospection.appendInstrumentedFlag(strServerJVM);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("CtgServerIntrospection.appendInstrumentedFlag", tag, ex);
            utils.rethrowIfNecessary(ex);
            return strServerJVM;
        }
        finally
        {
            // Finally also runs on the return inside the try and when the delegate throws, so
            // every successful begin is paired with exactly one endIntrospection.
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }

    }

    /**
     * Returns the sensor bitmask. Early guard failures return it unchanged, but a failed
     * beginIntrospection clears this sensor's flag. For example, if sensors holds this sensor's
     * flag plus one other, the result keeps only the other flag.
     */
    @IntrospectionCall
    public static long startPath(long sensors, Object traceTag, int serialNo, Object customTagO, Object gatewayRequest)
    {
        // traceTag
        TraceTag tag = null;
        // has introspection already begun
        boolean beganIntrospection = false;
        try
        {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug())
            {
                Logger.traceMethodCall(sensor, CtgServerIntrospection.class, "startPath", tag, serialNo);
            }

            if (!utils.checkSensorFlag(sensors))
            {
                return sensors;
            }

            if (tag == null)
            {
                return sensors;
            }

            if (!utils.checkLinkInsertionArea(tag))
            {
                return sensors;
            }

            if (!utils.beginIntrospection(tag))
            {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;

            // The delegate returns OFF for uninteresting requests or when no sub-path could be
            // started, and ON otherwise. handleIntrospectionResult then turns that into the
            // returned mask.
            IntrospectionResult retVal = null;
            // Body start
            retVal = originalIntrospection.startPath(tag, serialNo, customTagO, gatewayRequest);
            // Body finish
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        }
        catch (Throwable ex)
        {
            // Exception handling
            utils.logException("CtgServerIntrospection.startPath", tag, ex);
            // If this returns instead of throwing, the sensor is both switched off and marked with
            // FLAG_ABORTED.
            utils.rethrowIfNecessary(ex);
            // Disable sensor on exception
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }

    }

    /**
     * An UnsupportedEncodingException from the delegate's link calculation lands in the catch
     * below, so a failure only skips the link.
     */
    @IntrospectionCall
    public static void insertEXCILink(long sensors, Object traceTag, String applIdIn, String applIdQualifier, String jobNameIn, long uowId)
    {
        // traceTag
        TraceTag tag = null;
        // has introspection already begun
        boolean beganIntrospection = false;
        try
        {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug())
            {
                Logger.traceMethodCall(sensor, CtgServerIntrospection.class, "insertEXCILink", tag);
            }

            if (!utils.checkSensorFlag(sensors))
            {
                return;
            }

            if (tag == null)
            {
                return;
            }

            if (!utils.checkLinkInsertionArea(tag))
            {
                return;
            }

            if (!utils.beginIntrospection(tag))
            {
                return;
            }
            beganIntrospection = true;

            // Body start
            originalIntrospection.insertEXCILink(tag, applIdIn, applIdQualifier, jobNameIn, uowId);
            // Body finish
        }
        catch (Throwable ex)
        {
            // Exception handling
            utils.logException("CtgServerIntrospection.insertEXCILink", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }

    }

    /**
     * The link array is passed through without a null or length check at this level.
     */
    @IntrospectionCall
    public static void insertTransGroupIdLink(long sensors, Object traceTag, byte[] link)
    {
        // traceTag
        TraceTag tag = null;
        // has introspection already begun
        boolean beganIntrospection = false;
        try
        {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug())
            {
                Logger.traceMethodCall(sensor, CtgServerIntrospection.class, "insertTransGroupIdLink", tag);
            }

            if (!utils.checkSensorFlag(sensors))
            {
                return;
            }

            if (tag == null)
            {
                return;
            }

            if (!utils.checkLinkInsertionArea(tag))
            {
                return;
            }

            if (!utils.beginIntrospection(tag))
            {
                return;
            }
            beganIntrospection = true;

            // Body start
            originalIntrospection.insertTransGroupIdLink(tag, link);
            // Body finish
        }
        catch (Throwable ex)
        {
            // Exception handling
            utils.logException("CtgServerIntrospection.insertTransGroupIdLink", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }

    }

}
