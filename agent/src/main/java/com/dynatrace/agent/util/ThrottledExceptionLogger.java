package com.dynatrace.agent.util;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;

/**
 * ThrottledExceptionLogger is responsible for counting and logging exceptions.
 * If debug is enabled, all exceptions will be logged with stacktrace.
 * If debug is disabled (standard), only N Exceptions will be logged with stacktrace.
 */
public final class ThrottledExceptionLogger {
	private final Sensor sensor;
	private int exceptionsToLogCount;
	
	public ThrottledExceptionLogger(Sensor sensor, int exceptionsToLogCount) {
		this.sensor = sensor;
		this.exceptionsToLogCount = exceptionsToLogCount;
	}
	
	public void logException(Throwable ex, String context) {
		// In debug mode every exception is logged and the remaining budget is left unchanged.
		if (sensor.isDebug()) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, sensor.getLoggingPrefix(), context, ex);
		} else if (exceptionsToLogCount > 0) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, sensor.getLoggingPrefix(), context, ex);
			exceptionsToLogCount--;
		}
	}
}
