/*
 * Holds one span event: its timestamp in epoch nanoseconds, its name and its attributes. The
 * values sit in final fields and are built only through the static create factory, because the
 * constructor is private. Getters return the stored references unchanged.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;

public class DynatraceEventData {

  private final long epochNanos;
  private final String name;
  private final Attributes attributes;

  private DynatraceEventData(long epochNanos, String name, Attributes attributes) {
    this.epochNanos = epochNanos;
    this.name = name;
    this.attributes = attributes;
  }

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
