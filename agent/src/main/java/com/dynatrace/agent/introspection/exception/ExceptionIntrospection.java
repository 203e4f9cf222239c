/*
 * Records a thrown exception as an event on the current trace sub-path, with an attachment holding
 * its message, its class name and, within a per-second cap, the current stack. ExceptionEvent runs
 * a chain of early exits (exact class match, a trace tag, the sensor flag, a started sub-path, a
 * successful begin of introspection, an entry-point method). It then asks the configured rule
 * logic whether to include the exception, and only after that writes the attachment and adds the
 * event. Class name and message go through caching suppliers, so the rule check and the attachment
 * share one evaluation. The stack-trace rate limit lives in two static volatile fields shared by
 * all threads.
 */
package com.dynatrace.agent.introspection.exception;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.Logger.LogLevel;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.SubPath;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.exception.rules.CachedSupplier;
import com.dynatrace.agent.introspection.exception.rules.ExceptionRuleLogic;

import static com.dynatrace.agent.DebugFlags.debugExceptionIntrospectionJava;
import static com.dynatrace.agent.Logger.logDebug;
import static com.dynatrace.agent.Logger.logExceptionWithStackTrace;
import static com.dynatrace.agent.Logger.traceMethodCall;
import static com.dynatrace.agent.introspection.Introspection.CheckSensors;
import static com.dynatrace.agent.introspection.Introspection.CreateSerialNo;
import static com.dynatrace.agent.introspection.Introspection.checkTag;

public final class ExceptionIntrospection
{
    private static final String LOGGING_PREFIX = "exception ";
    private static final Sensor sensor = ExceptionSensor.get();
    private static final IntrospectionUtils util = new IntrospectionUtils(sensor, LOGGING_PREFIX);


    public void ExceptionEvent(Throwable throwable, long methodHashId, String throwableClass, boolean isError){
        // The runtime class name must equal throwableClass exactly, so subclasses are skipped:
        // throwableClass "java.io.IOException" with a FileNotFoundException instance returns here.
        if (!throwableClass.equals(throwable.getClass().getName())){
            return;
        }

        long sensors = CheckSensors(sensor.getSensorFlag());
        TraceTag tag = checkTag(sensors, false);
        if( tag == null ) {
            if( debugExceptionIntrospectionJava ) {
                logDebug(LOGGING_PREFIX, Padding.ABORT, "introspect: tag==null");
            }
            return;
        }

        // The same serial number ties the node attachment and the exception event together below.
        int serialNo = CreateSerialNo(tag);
        if( !util.checkSensorFlag(sensors) ) return;
        if( !util.checkSubPathStarted(tag) ) return;
        // Only calls that pass this begin reach the try, so the finally's endIntrospection pairs
        // with a successful begin, including on the early returns inside the try.
        if( !util.beginIntrospection(tag) ) return;

        try
        {
            // check if we ended up on an entry point method
            if( !tag.subPath.hasEntryPointMethod() ) {
                if( debugExceptionIntrospectionJava ) {
                    logDebug(LOGGING_PREFIX, Padding.ABORT, "Abort due to !tag.hasEntryPointMethod()");
                }
                return;
            }

            // define a few caching suppliers, only evaluating the method whenever the values are actually needed
            CachedSupplier<String, Throwable> throwableClassFunction = new CachedSupplier<String, Throwable>()
            {
                @Override
                protected String calculateValue(Throwable argument)
                {
                    return getThrowableClassSafe(argument);
                }
            };
            CachedSupplier<String, Throwable> messageFunction = new CachedSupplier<String, Throwable>()
            {
                @Override
                protected String calculateValue(Throwable argument)
                {
                    return getMessageSafe(argument);
                }
            };

            try
            {
                // check if the exception should be included based on the configured filter rules
                ExceptionRuleLogic ruleLogic = ExceptionSensor.get().getConfig().ruleLogic;
                // If evaluating the rules throws, the catch below only logs it and the exception
                // is still recorded.
                if (!ruleLogic.shouldInclude(throwableClassFunction, messageFunction, isError, throwable))
                {
                    if (debugExceptionIntrospectionJava)
                    {
                        logDebug(LOGGING_PREFIX, Padding.ABORT,
                            "ruleLogic.shouldInclude returned false for " + throwable.getClass().getName());
                    }
                    return;
                }
            }
            catch (Exception e)
            {
                if (debugExceptionIntrospectionJava)
                {
                    logExceptionWithStackTrace(LogLevel.DEBUG, LOGGING_PREFIX,
                        "    ExceptionEvent: Exception checking rules", e);
                }
            }

            // create an attachment for the exception event filled with the relevant information
            String message = messageFunction.getValue(throwable);
            // throwableClass equals the runtime class name here, because of the check at the top
            // of the method.
            writeExceptionAttachment(tag.subPath, serialNo, message, throwableClass);

            // add an exception event to the current call
            tag.subPath.addExceptionEvent(serialNo, methodHashId);
        }
        catch( Throwable t )
        {
            // The serial number is only added to the traced call name when it is non-negative.
            if( serialNo < 0 ) {
                traceMethodCall(sensor, ExceptionIntrospection.class, "ExceptionEvent", tag);
            } else {
                traceMethodCall(sensor, ExceptionIntrospection.class, "ExceptionEvent (" + serialNo + ")", tag);
            }
            util.rethrowIfNecessary(t);
        }
        finally
        {
            tag.endIntrospection();
        }
    }

    /**
     * Returns null instead of propagating a failure, so rule evaluation and the attachment see
     * null rather than an exception.
     */
    private static String getThrowableClassSafe(Throwable t)
    {
        try
        {
            String throwableClass = t.getClass().getName();
            if (debugExceptionIntrospectionJava)
            {
                logDebug(LOGGING_PREFIX, Padding.INFO, "throwable: " + throwableClass);
            }
            return throwableClass;
        }
        catch (Exception e)
        {
            if (debugExceptionIntrospectionJava)
            {
                logExceptionWithStackTrace(LogLevel.DEBUG, LOGGING_PREFIX,
                    "    Exception getting throwableClass for " + t, e);
            }
            return null;
        }
    }

    /**
     * getMessage may be overridden by application code and can throw; that case yields null, the
     * same as an exception with no message.
     */
    private static String getMessageSafe(Throwable t)
    {
        try
        {
            String message = t.getMessage();
            if (debugExceptionIntrospectionJava)
            {
                logDebug(LOGGING_PREFIX, "message: " + message);
            }
            return message;
        }
        catch (Exception e)
        {
            if (debugExceptionIntrospectionJava)
            {
                logExceptionWithStackTrace(LogLevel.DEBUG, LOGGING_PREFIX,
                    "    Exception getting message for " + t.getClass().getName(), e);
            }
            return null;
        }
    }

    // variables and methods for internal rate-limited stacktrace capturing

    private static volatile long curStackTraceIntervalStart = 0;
    /**
     * Together with curStackTraceIntervalStart this forms a one-second window counter; a start of
     * 0 means no window has begun yet.
     */
    private static volatile int numCapturedStackTraces = 0;

    private static void writeExceptionAttachment(SubPath subPath, int serialNo, String message,
        String throwableClass)
    {
        // create the attachment
        AttachmentBuilder attachment = subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_EXCEPTION_ID);
        // Fast access is switched off in the finally block, so it is reset even if a setter
        // throws.
        attachment.enableFastAccess();
        try
        {
            // add the message provided via getMessage(), if present
            attachment.setCachedString(
                    AttachmentConstants.EXCEPTION_MESSAGE,
                    message);

            // add the throwable class
            attachment.setCachedString(
                    AttachmentConstants.EXCEPTION_THROWABLE,
                    throwableClass);

            // add stacktrace, if enabled and CurrentStack isn't limited for the current interval
            ExceptionSensorConfig exceptionSensorConfig = ExceptionSensor.get().getConfig();
            if (exceptionSensorConfig.includeStackTrace)
            {
                // The first capture lazily opens the window, so the first exception always starts
                // at a count of 0.
                if (curStackTraceIntervalStart == 0)
                {
                    curStackTraceIntervalStart = System.currentTimeMillis();
                }

                long currentTimeStamp = System.currentTimeMillis();
                // The comparison is strict: with a window start of 5000, a call at 6000 stays in
                // the same window, while one at 6001 resets the count and starts a new window at
                // 6001.
                if ((currentTimeStamp - curStackTraceIntervalStart) > 1000L)
                {
                    // new interval started, reset counter
                    numCapturedStackTraces = 0;
                    curStackTraceIntervalStart = currentTimeStamp;
                }

                // check if we are below the limit for the current interval
                if (numCapturedStackTraces < exceptionSensorConfig.maxCapturedStackTracesPerInterval)
                {
                    // below limit, capture the stacktrace and increase counter
                    attachment.setCurrentStack(exceptionSensorConfig.maxCapturedStackTraceDepth);
                    numCapturedStackTraces++;
                }
            }
        }
        finally
        {
            // Runs after all setters, whether the stack was captured or not.
            attachment.disableFastAccess();
        }
    }
}
