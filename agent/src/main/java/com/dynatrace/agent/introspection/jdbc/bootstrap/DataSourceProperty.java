/*
 * Pairs a data source object with a string naming its source, both fixed at construction.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

public final class DataSourceProperty {
  public final Object dataSourceObj;

  public final String source;

  public DataSourceProperty(Object dataSourceObj, String source) {
    super();
    this.dataSourceObj = dataSourceObj;
    this.source = source;
  }
}
