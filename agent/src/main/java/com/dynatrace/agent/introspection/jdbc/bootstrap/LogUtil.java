/*
 * Debug logging helpers for the JDBC sensor that send messages under the jdbc prefix, plus a class
 * name lookup that accepts null.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import static com.dynatrace.agent.introspection.jdbc.bootstrap.LogConst.LOGTAG_EPTRAK;
import static com.dynatrace.agent.introspection.jdbc.bootstrap.LogConst.LOGTAG_PREFIX_JDBC;

public final class LogUtil {

    private LogUtil() {
    }

    private static void logJdbc(String debugTxt) {
        Logger.logDebug(LOGTAG_PREFIX_JDBC, debugTxt);
    }

    public static void logTagged(String debugTag, String debugTxt) {
        Logger.logDebug(LOGTAG_PREFIX_JDBC, debugTag + debugTxt);
    }

    public static void logCallStack(int uppderDepth, int lowerDepth) {
        if (DebugFlags.debugJdbcEntryPointTrackingJava) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Walks frames from uppderDepth down to lowerDepth inclusive and skips indices past
            // the end of the stack, so logCallStack(5, 3) on a four-frame stack logs only frame 3.
            for (int depth = uppderDepth; depth >= lowerDepth; --depth) {
                if (depth < stackTrace.length) {
                    StackTraceElement stackElem = stackTrace[depth];
                    logJdbc(LOGTAG_EPTRAK + depth + " " + stackElem.toString());
                }
            }
        }
    }

    public static String getClassName(Object obj) {
        if (obj == null) {
            // Returns a placeholder instead of throwing, so callers can log values that may be
            // null.
            return "(null)";
        }
        return obj.getClass().getName();
    }

}
