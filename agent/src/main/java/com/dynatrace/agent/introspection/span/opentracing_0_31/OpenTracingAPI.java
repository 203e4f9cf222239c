/*
 * Runtime-retained marker for methods implementing OpenTracing API calls; it carries no values.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenTracingAPI {
}
