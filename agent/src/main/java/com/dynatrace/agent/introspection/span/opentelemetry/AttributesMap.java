/*
 * A mutable HashMap keyed by OpenTelemetry attribute keys that also implements Attributes, so
 * values gathered with ordinary put calls can be passed wherever Attributes is expected.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AttributesMap
    extends HashMap<AttributeKey<?>, Object>
    implements Attributes {

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get(AttributeKey<T> key) {
    // The unchecked cast holds only if each value was put under a key of matching type; a mismatch
    // surfaces as ClassCastException where the caller uses the result.
    return (T) super.get(key);
  }

  @Override
  public Map<AttributeKey<?>, Object> asMap() {
    // The view is read-only but not a copy, so later puts on this map show through it.
    return Collections.unmodifiableMap(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public AttributesBuilder toBuilder() {
    return Attributes.builder().putAll(this);
  }
}
