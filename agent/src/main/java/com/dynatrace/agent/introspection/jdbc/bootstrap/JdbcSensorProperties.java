/*
 * Holds the four JDBC sensor settings, using the same defaults the sensor applies when a
 * configuration key is missing. The sensor fills in a new instance for each configuration entry
 * and publishes it whole.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

public final class JdbcSensorProperties {
  private boolean enableNormalization = true;
  private boolean enableResultStatistic = true;
  private boolean enableBindValueCapturing = false;
  /**
   * Set as given, with no range check. Normalization and result statistics default to on, and bind
   * values to off.
   */
  private int sqlStringCaptureLength = 4096;

  public int getSqlStringCaptureLength() {
    return sqlStringCaptureLength;
  }

  public void setSqlStringCaptureLength(int maxSqlStringCaptureLength) {
    this.sqlStringCaptureLength = maxSqlStringCaptureLength;
  }

  public boolean isEnableNormalization() {
    return enableNormalization;
  }

  public void setEnableNormalization(boolean enableNormalization) {
    this.enableNormalization = enableNormalization;
  }

  public boolean isEnableResultStatistic() {
    return enableResultStatistic;
  }

  public void setEnableResultStatistic(boolean enableResultStatistic) {
    this.enableResultStatistic = enableResultStatistic;
  }

  public boolean isEnableBindValueCapturing() {
    return enableBindValueCapturing;
  }

  public void setEnableBindValueCapturing(boolean enableBindValueCapturing) {
    this.enableBindValueCapturing = enableBindValueCapturing;
  }
}
