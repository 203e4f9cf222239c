package com.dynatrace.agent.introspection.span.opentelemetry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link OpenTelemetryAPI} is an annotation which is considered to mark any method that is used by
 * OpenTelemetry code instrumentations at runtime. Methods annotated with this are considered to be
 * API interfaces by OpenTelemetry code instrumentations.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenTelemetryAPI { }
