/*
 * Per-sensor helper for introspection code. Guard methods check the sensor flag, the trace tag's
 * sub-path, link-insertion area and begin state, and on failure log a debug abort with caller,
 * introspection method and thread. Result handling adjusts the sensor flag bits,
 * rethrowIfNecessary decides which throwables escape, and logException reports caught exceptions
 * with a per-thread guard against recursion. One static lock is shared by every instance.
 */
package com.dynatrace.agent.introspection;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.casp.flawfinder.sinks.DynatraceAppSecAttackDetectedException;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.ThreadNameSanitizer;

import java.util.concurrent.locks.ReentrantLock;

@GraalNativeInitializeAtBuildTime
public class IntrospectionUtils {

    /**
     * Static, so all instances and sensors contend on the same lock; a thread must hold it before
     * releaseGlobalLock, or unlock throws IllegalMonitorStateException.
     */
    private static final ReentrantLock GLOBAL_LOCK = new ReentrantLock();

    /**
     * Non-null only while logException is running on the current thread.
     */
    private static final ThreadLocal<Boolean> inExceptionLog = new ThreadLocal<Boolean>();

    private final Sensor sensor;
    private final long sensorFlag;

    private final String loggingPrefix;

    public IntrospectionUtils(Sensor sensor, String loggingPrefix) {
        this.sensor = sensor;
        // Cached once, so a later change to the sensor's flag is not seen by this helper.
        this.sensorFlag = sensor.getSensorFlag();
        this.loggingPrefix = loggingPrefix;
    }

    public void acquireGlobalLock() {
        GLOBAL_LOCK.lock();
    }

    public void releaseGlobalLock() {
        GLOBAL_LOCK.unlock();
    }

    /**
     * StackOverflowError is a VirtualMachineError, so it must be checked first to be swallowed.
     * Other VM errors, ThreadDeath and attack-detected exceptions are rethrown, and anything else
     * returns so the caller carries on.
     */
    public void rethrowIfNecessary(Throwable ex) {
        if (ex instanceof StackOverflowError) {
            // swallowed, not rethrown
            return;
        }

        if (ex instanceof VirtualMachineError) {
            throw (VirtualMachineError) ex;

        } else if (ex instanceof ThreadDeath) {
            throw (ThreadDeath) ex;

        } else if (ex instanceof DynatraceAppSecAttackDetectedException) {
            throw (DynatraceAppSecAttackDetectedException) ex;
        }
    }

    /**
     * ON adds the allocated-memory flag only when requested, otherwise sensors come back
     * unchanged; OFF removes this sensor's flag together with sensorFlagsToRemove. A null result
     * makes the switch throw NullPointerException.
     */
    public long handleIntrospectionResult(
        IntrospectionResult result,
        long sensors,
        long sensorFlagsToRemove,
        boolean captureAllocatedMemoryOnExit
    ) {
        switch (result) {
        case ON:
            if (captureAllocatedMemoryOnExit) {
                sensors |= SensorConstants.FLAG_ALLOCATED_MEMORY;
            }
            break;
        case OFF:
            sensors = FlagUtil.removeFlags(
                sensors,
                sensorFlag | sensorFlagsToRemove
            );
            break;
        }
        return sensors;
    }


    public boolean checkSensorFlag(long sensors) {
        // Zero short-circuits before isFlagActive and is treated as inactive.
        if (sensors != 0 && FlagUtil.isFlagActive(sensors, sensorFlag)) {
            return true;
        } else {
            // if sensors == 0 or our sensor flag is inactive -> abort
            if (isLogDebug()) {
                // The message is built only when debug logging is on, avoiding string work on the
                // normal path.
                logDebugAbort("introspect: !SensorActive(sensors=" + Sensor.getActiveSensorsAsString(sensors) + ")");
            }

            return false;
        }
    }

    public boolean checkSubPathStarted(TraceTag tag) {
        if (!tag.isSubPathStarted()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: !tag.isSubPathStarted()");
            }
            return false;
        }
        return true;
    }

    public boolean checkLinkInsertionArea(TraceTag tag) {
        if (tag.linkInsertionArea.isActive()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: tag.linkInsertionArea.isActive()");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the tag's own beginIntrospection result and logs only the false case.
     */
    public boolean beginIntrospection(TraceTag tag) {
        if (!tag.beginIntrospection()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: !tag.beginIntrospection()");
            }
            return false;
        }
        return true;
    }

    /**
     * Logging only; the caller still decides whether to abort.
     */
    public void logFailedNullCheck(String parameterName) {
        if (isLogDebug()) {
            logDebugAbort("introspect: " + parameterName + " == null");
        }
    }

    public void logFailedTypeCheck(String parameterName, String parameterTypeName) {
        if (isLogDebug()) {
            logDebugAbort("introspect: !(" + parameterName + " instanceof " + parameterTypeName + ")");
        }
    }

    /**
     * Attack-detected exceptions are skipped. A nested call on the same thread returns at once,
     * and any Exception raised while logging is reduced to one warning. Errors are not caught and
     * propagate.
     */
    public void logException(String methodNameWithClass, TraceTag tag, Throwable ex) {
        if (ex instanceof DynatraceAppSecAttackDetectedException) {
            // attack detected exceptions are not logged here
            return;
        }

        if (inExceptionLog.get() != null) {
            // We already called this - to prevent deep recursions, we simply return here.
            return;
        }
        try {
            inExceptionLog.set(Boolean.TRUE);
            logException0(methodNameWithClass, tag, ex);
        } catch (Exception e) {
            // Carefully prevent recursive exceptions (in case our own code throws a new one)
            Logger.log(Logger.LogLevel.WARNING, loggingPrefix, "Internal error while handling exception in IntrospectionUtils");
        } finally {
            // Cleared in finally so the guard is reset even when logging throws; otherwise every
            // later call on this thread would be skipped.
            inExceptionLog.remove();
        }
    }

    /**
     * Message example: "Caught exception in Foo.bar: IllegalStateException (message: 'x')".
     */
    private void logException0(String methodNameWithClass, TraceTag tag, Throwable ex) {
        if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
            sensor.logException(
                5,
                "Caught exception in " + methodNameWithClass + ": " + ex.getClass().getSimpleName() + " (message: '" + ex.getMessage() + "')",
                ex,
                tag
            );
        }
    }

    /**
     * Requires both the sensor's debug mode and DEBUG level in the logger.
     */
    private boolean isLogDebug() {
        return sensor.isDebug() && Logger.isLoggable(Logger.LogLevel.DEBUG);
    }

    private void logDebugAbort(String message) {
        Logger.logDebug(loggingPrefix, Logger.Padding.ABORT, message + " " + formatCallerInfo());
    }

    /**
     * All frames of IntrospectionUtils come first, e.g. [formatCallerInfo, logDebugAbort,
     * checkSensorFlag, X.introspect, Y.call]. The first frame outside this class (X.introspect) is
     * the introspection method, and the one after it (Y.call) is its caller.
     */
    private static String formatCallerInfo() {
        Throwable t = new Throwable(); // this is quite expensive to allocate, but we only do it in debug logging.
        StackTraceElement[] elements = t.getStackTrace();

        int indexOfFirstFrameAfterIntrospectionUtils = findFrameAfterIntrospectionUtils(elements);

        StackTraceElement caller = elements[indexOfFirstFrameAfterIntrospectionUtils + 1]; // get caller - the next frame after our introspection method
        StackTraceElement callee = elements[indexOfFirstFrameAfterIntrospectionUtils]; // get callee - the direct callee, i.e. the first frame after IntrospectionUtils

        String callerName = formatStackFrame(caller, true); // Fully qualified class name since that may be non-obvious
        String calleeName = formatStackFrame(callee, false); // simple class name only

        return "[Caller=" + callerName + ", Introspection=" + calleeName + ", Thread=" + ThreadNameSanitizer.getCurrent() + "]";
    }

    private static String formatStackFrame(StackTraceElement stackFrame, boolean fullName) {
        if (stackFrame == null) {
            return "null";
        }

        String method = stackFrame.getMethodName();
        String type = stackFrame.getClassName();

        if (!fullName) {
            // Keeps the text after the last dot, e.g. "a.b.C" gives "C"; with no dot, lastIndexOf
            // returns -1, so the whole name is kept.
            type = type.substring(type.lastIndexOf('.') + 1);
        }

        return type + "." + method;
    }

    private static int findFrameAfterIntrospectionUtils(StackTraceElement[] stackTrace) {
        // find first stack frame that isn't our introspection class

        for (int i = 0; i < stackTrace.length; ++i) {
            StackTraceElement stackFrame = stackTrace[i];
            String type = stackFrame.getClassName();

            if (type == null) {
                // shouldn't really happen
                continue;
            }

            // Exact name match, so nested or other classes count as outside frames.
            if (!IntrospectionUtils.class.getName().equals(type)) {
                // first stack frame not of "our" class
                return i;
            }
        }

        return 3; // default case [make the best out of this]
    }


}
