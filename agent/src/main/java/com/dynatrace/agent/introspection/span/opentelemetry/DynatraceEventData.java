/*
 * An immutable record of one span event: its time in epoch nanoseconds, its name and its
 * attributes, built only through create.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import io.opentelemetry.api.common.Attributes;

public class DynatraceEventData {
  private final long epochNanos;
  private final String name;
  private final Attributes attributes;

  private DynatraceEventData(long epochNanos, String name, Attributes attributes) {
    this.epochNanos = epochNanos;
    this.name = name;
    this.attributes = attributes;
  }

  /**
   * Forwards its arguments unchecked, so null names or attributes are stored as given.
   */
  public static DynatraceEventData create(long epochNanos, String name, Attributes attributes) {
    return new DynatraceEventData(epochNanos, name, attributes);
  }

  public long getEpochNanos() {
    return epochNanos;
  }

  public String getName() {
    return name;
  }

  public Attributes getAttributes() {
    return attributes;
  }
}
