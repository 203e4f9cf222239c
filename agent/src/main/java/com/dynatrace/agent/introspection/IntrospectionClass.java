/*
 * Tags a type with its Sensor class; SOURCE retention means the compiler discards the annotation,
 * so it is invisible at runtime.
 */
package com.dynatrace.agent.introspection;

import com.dynatrace.agent.Sensor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface IntrospectionClass {
    Class<? extends Sensor> sensor();
}
