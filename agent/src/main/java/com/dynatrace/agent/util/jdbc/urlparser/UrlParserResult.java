package com.dynatrace.agent.util.jdbc.urlparser;

/** This class represents result values for URLParsingHelper.parseUrl(). */
public final class UrlParserResult {
  /**
   * Data base host. A local host name is substituted when the parsed host is missing or refers to
   * the local machine.
   *
   * <p>Value is filled after successfully calling <code>
   * URLParsingHelper.parseUrl(url)</code> when driver is supported.
   */
  public String dbHost;

  /**
   * TCP port number the data base listens to.
   *
   * <p>Value is filled after successfully calling <code>
   * URLParsingHelper.parseUrl(url)</code> when driver is supported.
   */
  public String dbPort;

  /**
   * Data base name
   *
   * <p>Value is filled after successfully calling <code>URLParsingHelper.parseUrl(url)</code> when
   * driver is supported.
   */
  public String dbName;

  /**
   * Data base human readable name.
   *
   * <p>Value is filled after successfully calling <code>URLParsingHelper.parseUrl(url)</code> when
   * driver is supported.
   *
   * @see URLParsingHelper
   */
  public String dbType;

  /**
   * MS SQL Data base instance name. It is the named data base instance.
   *
   * <p>Value is filled after successfully calling <code>
   * URLParsingHelper.parseUrl(url)</code> when driver is supported.
   *
   * @see URLParsingHelper
   */
  public String dbInstanceName;

  /**
   * DB topology. Supported DB topology is either single node (value 0) or SQLite database (value
   * 2).
   */
  public int dbTopology = 0;

  /**
   * Flag identifying that parsing occurred but there is no database host defined or found. When
   * set, the host is not normalized.
   */
  public boolean dbHostUnavailable;

  /** This is DB address string which is passed between method calls. */
  String address;

  /** This is a list of properties which is passed between method calls. */
  String dbProps;

  @Override
  public String toString() {
    return "UrlParserResult [dbName="
        + dbName
        + ", dbHost="
        + dbHost
        + ", dbType="
        + dbType
        + ", dbPort="
        + dbPort
        + ", dbInstanceName="
        + dbInstanceName
        + ", dbTopology="
        + dbTopology
        + ", address="
        + address
        + ", dbProps="
        + dbProps
        + "]";
  }

  /**
   * Copies only the public fields; address and dbProps are intermediate and are not copied.
   */
  void apply(UrlParserResult other) {
    this.dbName = other.dbName;
    this.dbHost = other.dbHost;
    this.dbType = other.dbType;
    this.dbPort = other.dbPort;
    this.dbInstanceName = other.dbInstanceName;
    this.dbTopology = other.dbTopology;
    // The flag is copied so that host normalization is skipped in the same way for the target.
    this.dbHostUnavailable = other.dbHostUnavailable;
  }
}
