/*
 * Accumulates deduplicated JDBC detection details in four sets and writes them to the agent log
 * when a logging interval has elapsed. Each addRecord call adds the record, checks the interval,
 * and may then log and reset. The sets, timestamp and logging all run under the instance lock.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.jdbc.connectiondata.MasterConnectionData;

import java.util.HashSet;

/**
 * Collects driver names and, when the detection is insufficiently precise, the connection
 * classes, JDBC classes and URLs, and logs them once per logging interval.
 */
public final class IcdStatsLogger {
  private static final String LINE_OPENING_TAG = "<ruxitJdbcStats>";
  private static final String LINE_CLOSING_TAG = "</ruxitJdbcStats>";
  private static final String DRIVER_NAME_OPENING_TAG = "<driverName>";
  private static final String DRIVER_NAME_CLOSING_TAG = "</driverName>";
  private static final String CONN_CLASS_OPENING_TAG = "<connClass>";
  private static final String connClassTagClose = "</connClass>";
  private static final String JDBC_CLASS_OPENING_TAG = "<jdbcClass>";
  private static final String JDBC_CLASS_CLOSING_TAG = "</jdbcClass>";
  private static final String URL_OPENING_TAG = "<url>";
  private static final String URL_CLOSING_TAG = "</url>";

  private HashSet<String> driverNames;
  private HashSet<String> jdbcClassnames;
  private HashSet<String> connectionClassnames;
  private HashSet<String> urls;

  /**
   * Start of the current interval, set by reset. The interval check in addRecord measures elapsed
   * time from here.
   */
  private long lastLogTimestampMs;

  private final long loggingIntervalMs;

  public IcdStatsLogger(long nowTimestampMs, long loggingIntervalMs) {
    // reset does not read loggingIntervalMs, so calling it before the final field is assigned is
    // harmless.
    reset(nowTimestampMs);
    this.loggingIntervalMs = loggingIntervalMs;
  }

  private void reset(long nowTimestampMs) {
    this.driverNames = new HashSet<String>();
    this.jdbcClassnames = new HashSet<String>();
    this.connectionClassnames = new HashSet<String>();
    this.urls = new HashSet<String>();
    this.lastLogTimestampMs = nowTimestampMs;
  }

  /**
   * Expects icd and its dbDriverName, dbName and dbUrl holders to be non-null, since their fields
   * are read directly. Repeated records collapse because HashSet keeps only distinct strings.
   */
  public synchronized void addRecord(MasterConnectionData icd, long nowTimestampMs) {
    // add driver name and its confidence to the dictionary
    if (icd.dbDriverName.data != null) {
      // One entry per distinct triple of driver name, driver confidence and database-name
      // confidence. For example, "x|20|80" and "x|40|80" are stored separately.
      driverNames.add(
        icd.dbDriverName.data
          + "|"
          + icd.dbDriverName.confidence
          + "|"
          + icd.dbName.confidence
      );
    }

    // log when any of the connection properties might have a greater chance of being detected
    // accurately
    final boolean canDbNameDetectionBeImproved = icd.dbName.confidence < 70;
    // Class names and URL are collected when either confidence is below its threshold: 70 for the
    // database name and 30 for the driver. A record with confidences 80 and 20 qualifies through
    // the driver check alone.
    final boolean canDriverDetectionBeImproved = icd.dbDriverName.confidence < 30;
    if (canDbNameDetectionBeImproved || canDriverDetectionBeImproved) {
      if (icd.innermostJdbcClass != null) {
        jdbcClassnames.add(icd.innermostJdbcClass);
      }
      if (icd.innermostConnectionClass != null) {
        connectionClassnames.add(icd.innermostConnectionClass);
      }
      if (icd.dbUrl.data != null) {
        urls.add(icd.dbUrl.data);
      }
    }

    // once in every log interval, log any new log entries
    final long diffMs = nowTimestampMs - lastLogTimestampMs;
    // Example: lastLogTimestampMs 1000, interval 60000, now 61000 gives diffMs 60000, so the sets
    // are logged. A clock that moves backwards gives a negative diff and defers logging.
    if (diffMs >= loggingIntervalMs) {
      logSet(driverNames, DRIVER_NAME_OPENING_TAG, DRIVER_NAME_CLOSING_TAG);
      logSet(connectionClassnames, CONN_CLASS_OPENING_TAG, connClassTagClose);
      logSet(jdbcClassnames, JDBC_CLASS_OPENING_TAG, JDBC_CLASS_CLOSING_TAG);
      logSet(urls, URL_OPENING_TAG, URL_CLOSING_TAG);
      // Starts a fresh interval with empty sets, so each entry is logged at most once per
      // interval. The record added in this call is logged before the reset.
      reset(nowTimestampMs);
    }
  }

  /**
   * Writes one INFO line per item, nested in both tags, for example
   * <ruxitJdbcStats><url>x</url></ruxitJdbcStats>. An empty set writes nothing.
   */
  private static void logSet(HashSet<String> itemSet, String openingTag, String closingTag) {
    for (String item : itemSet) {
      Logger.log(
        Logger.LogLevel.INFO,
        "jdbc      ",
        LINE_OPENING_TAG + openingTag + item + closingTag + LINE_CLOSING_TAG);
    }
  }
}
