package com.dynatrace.agent.util.reflector.invoker;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.util.reflector.ReflectorException;

/**
 * Log handler with sensor-specific logging logic.
 */
public final class SensorLogHandler implements LogHandlerInterface {
  /**
   * Only the sensor's debug flag and logging prefix are read, and they are read on every call, so
   * a change to the flag takes effect at once.
   */
  private final Sensor sensor;

  public SensorLogHandler(Sensor sensor) {
    this.sensor = sensor;
  }

  public boolean logNotFound() {
    return sensor.isDebug();
  }

  public void logNotFound(String msg) {
    Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, msg);
  }

  public boolean logAccessException() {
    return sensor.isDebug();
  }

  public void logAccessException(String msg, Exception exception) {
    // Debug mode logs at level 7 and otherwise at level 5, so access failures are reported even
    // when debug is off.
    int loglevel = sensor.isDebug() ? Logger.LogLevel.DEBUG : Logger.LogLevel.WARNING;
    Logger.logExceptionWithStackTrace(loglevel, sensor.getLoggingPrefix(), msg, exception);
  }

  public boolean logReflectorException() {
    // Reflector exceptions are always reported, whatever the debug mode.
    return true;
  }

  /**
   * Logs the given reflector exception.
   * - in debug mode: log exception with stack trace
   * - in release mode: only log exception message (this includes information about the problem, without going into
   * too much detail)
   */
  public void logReflectorException(String msg, ReflectorException exception) {
    if (sensor.isDebug()) {
      Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, sensor.getLoggingPrefix(), msg, exception);
    } else {
      // Only the exception's string form is appended to the message, without a stack trace.
      Logger.log(Logger.LogLevel.WARNING, sensor.getLoggingPrefix(), msg + ": " + exception);
    }
  }
}
