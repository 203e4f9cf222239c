package com.dynatrace.agent.introspection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If a method's signature matches any <code>Introspection</code> method
 * signature, then it must be annotated with this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface IntrospectionCall {
}
