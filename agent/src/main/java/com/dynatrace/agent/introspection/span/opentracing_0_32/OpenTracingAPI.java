/*
 * Marks methods that implement the OpenTracing API; runtime retention makes the mark readable
 * through reflection.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenTracingAPI {}
