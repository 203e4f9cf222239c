/*
 * Sends messages to the agent Logger at debug, info or warning level, always under the same padded
 * component label. Each path checks Logger.isLoggable before doing any work, so String.format is
 * skipped for disabled levels. Formatting uses Locale.ENGLISH so the output does not depend on the
 * default locale. With a throwable, DebugFlags.debugLogSoftwareComponentExtractionJava decides
 * whether the stack trace is written.
 */
package com.dynatrace.agent.casp.log;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.util.Locale;

public class CaspLoggerFacade {

    private CaspLoggerFacade() {
    }

    public static void debug(String message) {
        log(Logger.LogLevel.DEBUG, message);
    }

    public static void debug(String format, Object... args) {
        log(Logger.LogLevel.DEBUG, format, args);
    }

    public static void debug(Throwable throwable, String format, Object... args) {
        log(Logger.LogLevel.DEBUG, throwable, format, args);
    }

    public static void warning(String message) {
        log(Logger.LogLevel.WARNING, message);
    }

    public static void warning(String format, Object... args) {
        log(Logger.LogLevel.WARNING, format, args);
    }

    public static void info(Throwable throwable, String format, Object... args) {
        log(Logger.LogLevel.INFO, throwable, format, args);
    }

    public static void info(String format, Object... args) {
        log(Logger.LogLevel.INFO, format, args);
    }

    public static void warning(Throwable throwable, String format, Object... args) {
        log(Logger.LogLevel.WARNING, throwable, format, args);
    }

    /**
     * Passes the message unformatted, so a literal % in it is kept as text here, while the format
     * overloads would parse it as a format specifier.
     */
    private static void log(int level, String message) {
        if (!Logger.isLoggable(level)) {
            return;
        }
        Logger.log(level, "casp      ", message);
    }

    private static void log(int level, String format, Object... args) {
        if (!Logger.isLoggable(level)) {
            return;
        }
        Logger.log(level, "casp      ", String.format(Locale.ENGLISH, format, args));
    }

    private static void log(int level, Throwable throwable, String format, Object... args) {
        if (!Logger.isLoggable(level)) {
            return;
        }
        // Read on each call, so a change to the flag takes effect on the next logged exception.
        boolean logStacktrace = DebugFlags.debugLogSoftwareComponentExtractionJava;
        Logger.logException(level, "casp      ", String.format(Locale.ENGLISH, format, args), throwable, logStacktrace);
    }
}
