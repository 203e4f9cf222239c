/*
 * Routes every message through logInternal. Messages below currentLogLevel are dropped. The rest
 * go to the alternative logger if one is set, otherwise to the native agent once initLogger has
 * run, and before that into a buffer of at most ten entries that initLogger replays. The level,
 * the alternative logger and the initialized flag are unsynchronized static state shared by all
 * callers. Only the early buffer and the per-location rate limiter lock.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.ThreadNameSanitizer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple logging facility for the Dynatrace Java Agent.
 * <p>
 * The log level for this logger can be set from outside and all message with at least this log level will be written
 * to the native agent or to an alternative logger. Messages logged before initialization are buffered.
 * <p>
 * Convenience methods
 * {@link #log(int, String, String)}, {@link #logDebug(String, String)}, {@link #logInfo(String, String)}
 * {@link #logDebugF(String, String, Object[])}
 * could be used
 * to write messages to the logging facility. In addition,
 * {@link #logExceptionWithStackTrace(int, String, String, Throwable)} can be used to log stack traces.
 */
public final class Logger {

	private Logger() {
		// hidden
	}
	
	/**
	 * Log levels as used by the native agent.
	 */
	public static final class LogLevel {
		
		/**
		 * Each value doubles as an index into LOGLEVEL_NAMES, e.g. WARNING (5) prints as "warning"
		 * and DEBUG (7) as "debug".
		 */
		public static final int INFO = 4;
		public static final int WARNING = 5;
		public static final int SEVERE = 6;
		public static final int DEBUG = 7;
		
	}
	
	/**
	 * Text that logInternal places between the bracketed prefix and the message. Each entry is
	 * four characters wide so that padded lines align.
	 */
	public enum Padding {
		
		INFO("    "),
		SUCCESS("  + "),
		ABORT("  - ");
		
		private final String padding;
		
		private Padding(String padding) {
			this.padding = padding;
		}
		
		public String get() {
			return padding;
		}
	}
	
	/**
	 * Indexed directly by severity in SystemOutLogger and LogMessage.toString, so a severity
	 * outside 0..8 makes those throw ArrayIndexOutOfBoundsException. Index 8 ("none") has no
	 * LogLevel constant.
	 */
	private static final String[] LOGLEVEL_NAMES = { "finest", "finer", "fine", "config", "info", "warning",
			"severe", "debug", "none" };
	public final static int DEFAULT_LOGLEVEL = LogLevel.INFO;
	
	private final static LogMessageBuffer earlyMessageBuffer = new Logger.LogMessageBuffer();
	
	/**
	 * Threshold: a message is emitted when its severity is greater than or equal to this value.
	 */
	private static int currentLogLevel = DEFAULT_LOGLEVEL;
	
	/**
	 * When non-null, it receives all emitted messages and the native agent and early buffer are
	 * bypassed.
	 */
	private static AlternativeLogger alternativeLogger = null;
	
	private static boolean isInitialized = false;
	
	public static void setLogLevel(int logLevel) {
		currentLogLevel = logLevel;
	}
			
	/**
	 * Example: with level WARNING (5), isLoggable(INFO=4) is false and isLoggable(SEVERE=6) is
	 * true; setting 8 suppresses every defined level.
	 */
	public static boolean isLoggable(int severity) {
		return currentLogLevel <= severity;
	}
	
	public static void log(int severity, String prefix, String message) {
		logInternal(severity, prefix, null, message);
	}
	
	public static void logf(int severity, String prefix, String pattern, Object... args) {
		// The pattern is formatted before the level check in logInternal, so the formatting cost
		// is paid even for messages that are then dropped.
		logInternal(severity, prefix, null, String.format(pattern, args));
	}
	
	public static void logDebug(String prefix, String message) {
		logInternal(LogLevel.DEBUG, prefix, null, message);
	}
	
	public static void logDebug(String prefix, Padding padding, String message) {
		logInternal(LogLevel.DEBUG, prefix, padding, message);
	}
	
	public static void logDebugF(String prefix, String message, Object... args) {
		logInternal(LogLevel.DEBUG, prefix, null, String.format(message, args));
	}
	
	public static void logDebugF(String prefix, Padding padding, String message, Object... args) {
		logInternal(LogLevel.DEBUG, prefix, padding, String.format(message, args));
	}
	
	public static void logInfo(String prefix, String message) {
		logInternal(LogLevel.INFO, prefix, null, message); 
	}
	
	/**
	 * Builds the line as "[prefix] " + padding + message, e.g. prefix "agent", Padding.SUCCESS and
	 * "done" give "[agent]   + done". A null prefix or padding is simply omitted.
	 */
	private static void logInternal(int severity, String prefix, Padding padding, String message) {
		StringBuilder sb = new StringBuilder();
		if (prefix != null) {
			sb.append("[").append(prefix).append("] ");
		}
		if (padding != null) {
			sb.append(padding.get());
		}
		sb.append(message);
		
		logInternal(severity, sb.toString());
	}
	
	/**
	 * Routing order: alternative logger first, then the native agent after initLogger, else the
	 * early buffer.
	 */
	private static void logInternal(int severity, String message) {
		if (isLoggable(severity)) {
			if (alternativeLogger == null) {
				if (isInitialized) {
					Agent.getNative().logNative(severity, message);
				} else {				
					earlyMessageBuffer.add(severity, message);
				}
			} else {
				alternativeLogger.log(severity, message);
			}
		}
	}
	
	public static class SystemOutLogger implements AlternativeLogger {	
		
		/**
		 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
		 */
		private static final ThreadLocal<SimpleDateFormat> df = new ThreadLocal<SimpleDateFormat>() {
			protected SimpleDateFormat initialValue() {
				return new SimpleDateFormat("HH:mm:ss.SSS");
			};
		};
				
		@Override
		public void log(int severity, String message) {
			// The thread id is masked to its low 8 bits and printed as four hex digits, e.g. id
			// 300 (0x12C) becomes "002C". The level name is left-aligned in 8 columns.
			System.out.println(String.format("%s [%04X] %-8s%s", df.get().format(new Date()), Thread.currentThread().getId() & 0x0000_0000_0000_00FFL, LOGLEVEL_NAMES[severity], message));
		}
	}
	
	public static void logException(int severity, String prefix, String label, Throwable th) {
		logException(severity, prefix, label, th, false);
	}
	
	public static void logExceptionWithStackTrace(int severity, String prefix, String label, Throwable th) {
		logException(severity, prefix, label, th, true);
	}
	
	/**
	 * Checks the level first so the possibly large stack-trace string is not built for a message
	 * that would be dropped. The debug flag forces full traces even when includeStackTrace is
	 * false.
	 */
	public static void logException(int severity, String prefix, String label, Throwable th, boolean includeStackTrace) {
		if (isLoggable(severity)) {
			if (includeStackTrace || DebugFlags.debugAlwaysLogStackTracesJava) {
				log(severity, prefix, label + "\n" + ExceptionHelper.stackTraceToString(th));
			} else {
				log(severity, prefix, label + ": " + ExceptionHelper.getMessage(th));
			}
		}
	}
	
	public static void logStacktrace(String prefix) {
		StringBuilder sb = new StringBuilder();
		sb.append("Triggered stacktrace ");
		// The new Throwable captures the current call stack; its first frame is this method
		// itself.
		final StackTraceElement[] stack = (new Throwable()).getStackTrace();
		for (int i = 0; i < stack.length; ++i) {
			sb.append(stack[i].toString()).append('\n');
		}

		log(LogLevel.DEBUG, prefix, sb.toString());
	}
	
	/**
	 * Every traceMethodCall variant catches Throwable, so a failure while tracing, including a
	 * ClassCastException when tagO is not a TraceTag, never reaches the instrumented code.
	 */
	public static void traceMethodCall(Sensor sensor, Class<?> clazz, String methodName) {
		try {
			if (sensor.isDebug()) {
				traceMethodCallInternal(sensor.getLoggingPrefix(), clazz.getSimpleName(), methodName, null, false);
			}
		} catch (Throwable te) {
			// prevent abort
		}
	}
	
	public static void traceMethodCall(Sensor sensor, Class<?> clazz, String methodName, Object tagO) {
		try {
			if (sensor.isDebug()) {
				traceMethodCallInternal(sensor.getLoggingPrefix(), clazz.getSimpleName(), methodName, (TraceTag)tagO, false);
			}
		} catch (Throwable te) {
			// prevent abort
		}
	}
	
	
	public static void traceMethodCall(Sensor sensor, Class<?> clazz, String methodName, Object tagO, long serialNo) {
		try {
			if (sensor.isDebug()) {
				traceMethodCallInternal(sensor.getLoggingPrefix(), clazz.getSimpleName(), methodName + " (" + serialNo + ")", (TraceTag)tagO, false);
			}
		} catch (Throwable te) {
			// prevent abort
		}
	}
	
	public static void traceMethodCall(Sensor sensor, Class<?> clazz, String methodName, boolean includeStackTrace) {
		try {
			if (sensor.isDebug()) {
				traceMethodCallInternal(sensor.getLoggingPrefix(), clazz.getSimpleName(), methodName, null, includeStackTrace);
			}
		} catch (Throwable te) {
			// prevent abort
		}
	}
	
	public static void traceMethodCall(Sensor sensor, Class<?> clazz, String methodName, Object tagO, boolean includeStackTrace) {
		try {
			if (sensor.isDebug()) {
				traceMethodCallInternal(sensor.getLoggingPrefix(), clazz.getSimpleName(), methodName, (TraceTag)tagO, includeStackTrace);
			}
		} catch (Throwable te) {
			// prevent abort
		}
	}
	
	/**
	 * Unlike the sensor-based variants, this one has no debug check and always traces. The
	 * resulting DEBUG message is still subject to the level threshold.
	 */
	public static void traceMethodCall(String loggingPrefix, Class<?> clazz, String methodName, Object tagO) {
		try {
			traceMethodCallInternal(loggingPrefix, clazz.getSimpleName(), methodName, (TraceTag)tagO, false);
		} catch (Throwable te) {
			// prevent abort
		}
	}
	
	/**
	 * Produces lines such as "doGet (Handler) [tagId = 12, localPathId = 3]". The tag part appears
	 * only for a started subpath, and localPathId only when it is positive.
	 */
	private static void traceMethodCallInternal(String prefix, String className, String methodName, TraceTag tag, boolean includeStackTrace) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(methodName).append(" (").append(className).append(")");
		
		if (tag != null && tag.subPath.isStarted()) {
			sb.append(" [").append("tagId = ").append(tag.subPath.getTagId());
			int localPathId = tag.subPath.getLocalPathId();
			if (localPathId > 0) {
				sb.append(", localPathId = ").append(tag.subPath.getLocalPathId());
			}
			sb.append("]");
		}
		
		if (includeStackTrace || DebugFlags.debugIncludeStackTraceInMethodCallTracingJava) {
			sb.append(", ").append(ExceptionHelper.getBacktrace(3));
		} else if (DebugFlags.debugIncludeCallerInMethodCallTracingJava) {
			sb.append(" via ").append(getVia()).append(" in thread '").append(ThreadNameSanitizer.getCurrent()).append("'");
		}
		
		logDebug(prefix, sb.toString());
	}
	
	/**
	 * Walks frames from innermost outward: the first agent frame sets inAgent, and the next
	 * non-agent frame after it is returned as "Class.method". Returns "-" when no such frame
	 * exists.
	 */
	private static String getVia() {
        // returns the first non-agent frame that called into the agent
        StackTraceElement[] stackTrace = new DummyException().getStackTrace();

        boolean inAgent  = false;
        for (int i = 0; i < stackTrace.length; i++) {
            String className = stackTrace[i].getClassName();
            boolean isAgentFrame = Agent.isAgentClass(className);

            if (!inAgent && isAgentFrame) {
                inAgent = true;
            } else if (inAgent && !isAgentFrame) {
                return className + "." + stackTrace[i].getMethodName();
            }
        }
        return "-";
    }
	
	/**
	 * Exists only so getVia can capture a stack trace.
	 */
	private static class DummyException extends Exception {
	}
	
	/**
	 * The flag is set before dump so that replayed messages go to the native agent instead of back
	 * into the buffer.
	 */
	public static void initLogger() {
		isInitialized = true;
		earlyMessageBuffer.dump();
	}
	
	public static AlternativeLogger getAlternativeLogger() {
		return alternativeLogger;
	}

	public static void setAlternativeLogger(AlternativeLogger logger) {
		alternativeLogger = logger;
	}

	/**
	 * true clears any alternative logger so output goes native. false installs a SystemOutLogger
	 * only when no alternative logger is set, keeping an existing one.
	 */
	public static void setLogNative(boolean isLogNative) {
		if (isLogNative) {
			alternativeLogger = null;
		} else {
			if (alternativeLogger == null) {
				alternativeLogger = new SystemOutLogger();
			}
		}
	}

	public static class LogMessage {
		
		public final int logLevel;
		public final String message;
		
		public LogMessage(int logLevel, String message) {
			this.logLevel = logLevel;
			this.message = message;
		}
		
		public String toString() {
			return LOGLEVEL_NAMES[logLevel] + " " + message;
		}				
	}
	
	/**
	 * Allocated lazily on first add and emptied by dump. It never holds more than
	 * INIT_LOG_ARRAY_SIZE messages.
	 */
	private static class LogMessageBuffer {
		private static final int INIT_LOG_ARRAY_SIZE = 10;
		
		private LogMessage[] messages;
		private int size;
		
		public void dump() {
			// The array is detached under the lock and replayed outside it, so logging during
			// replay does not hold the buffer's monitor.
			final LogMessage[] m;
			final int s;
			synchronized (this) {
				m = this.messages; 
				s = this.size;
				this.messages = null;
				this.size = 0;
			}
			for (int i=0; i<s; i++) {
				// Replaying through logInternal re-checks each message against the level at dump
				// time and honors an alternative logger set meanwhile.
				logInternal(m[i].logLevel, null, null, m[i].message);
			}
		}

		public synchronized void add(int logLevel, String message) {
			if (messages == null) {
				messages = new LogMessage[INIT_LOG_ARRAY_SIZE];
				size = 0;				
			}
			
			// Once ten messages are held, the eleventh and later are silently dropped.
			if (size>=INIT_LOG_ARRAY_SIZE)
				return;

			messages[size++] = new LogMessage(logLevel, message);
		}
	}
	
	public interface AlternativeLogger {
		public abstract void log(int severity, String message);

	}
	
	/**
	 * class to store information about the source code location a log message was triggered from in order to not log all of the messages
	 *
	 */
	private static class SourceLocationInfo {
		private long timestampOfLastLog;
		private int numSupressedLogs;
	}
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long ONE_LOG_PER_DAY = 24 * 60 * 60 * 1000; // day in ms
	
	/**
	 * Keyed by the caller's StackTraceElement string (class, method, file and line). It gains one
	 * entry per distinct location and entries are never removed.
	 */
	private static final Map<String, SourceLocationInfo> sourceLocationInfos = new HashMap<String, SourceLocationInfo>();

	/**
	 * helper method for messages that can be logged on the same source code location only once in a given interval (in order to prevent log spamming)
	 * 
	 * @param loggingIntervalInMillis the minimum interval between two logs from the same source code location (line number in the file)
	 * @return {@code true} if logging is allowed in this source code location
	 */
	public static boolean isLoggingAllowedAtThisSourceCodeLocation(long loggingIntervalInMillis) {
		// Element 0 is this method, so element 1 is the line that called it.
		StackTraceElement[] stackTrace = new Exception().getStackTrace();
		if (stackTrace == null || stackTrace.length < 2) {
			return false;
		}
		StackTraceElement element = stackTrace[1];
		String location = element.toString();
		if (location == null) {
			return false;
		}
		
		long now = System.currentTimeMillis();
		int numSupressedLogs = 0;
		synchronized (sourceLocationInfos) {
			SourceLocationInfo sourceLocationInfo = sourceLocationInfos.get(location);
			if (sourceLocationInfo == null) {
				sourceLocationInfo = new SourceLocationInfo();
				sourceLocationInfo.timestampOfLastLog = now;
				sourceLocationInfos.put(location, sourceLocationInfo);
			} else {
				// Example: with an interval of 1000 and the last log at t=5000, a call at 5800 is
				// suppressed and counted. A call at 6001 is allowed and reports the count, which
				// is then reset. The first call from any location is always allowed.
				if (now <= sourceLocationInfo.timestampOfLastLog + loggingIntervalInMillis) {
					sourceLocationInfo.numSupressedLogs++;
					return false;
				} else {
					sourceLocationInfo.timestampOfLastLog = now;
					numSupressedLogs = sourceLocationInfo.numSupressedLogs;
					sourceLocationInfo.numSupressedLogs = 0;
				}
			}
		}
		
		// log info
		if (numSupressedLogs > 0) {
			// Logged before returning true, so this note precedes the message the caller writes
			// next.
			log(LogLevel.INFO, "agent     ", "Logs similar to the following were suppressed " + numSupressedLogs + " times");
		}
		return true;
	}
	
}
