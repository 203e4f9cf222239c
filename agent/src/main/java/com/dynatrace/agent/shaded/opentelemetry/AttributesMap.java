/*
 * Implements the OpenTelemetry Attributes interface directly on a HashMap keyed by AttributeKey,
 * so entries added with the map methods are read back through get, asMap and toBuilder.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributesBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AttributesMap extends HashMap<AttributeKey<?>, Object> implements Attributes {

  @Override
  public <T> T get(AttributeKey<T> key) {
    // The cast is unchecked; the stored value is taken to match the key's type parameter.
    return (T) super.get(key);
  }

  @Override
  public Map<AttributeKey<?>, Object> asMap() {
    // Returns a read-only view, so later changes to this map show through it.
    return Collections.unmodifiableMap(this);
  }

  @Override
  public AttributesBuilder toBuilder() {
    return Attributes.builder().putAll(this);
  }
}
