/*
 * Marker annotation for types; RetentionPolicy.CLASS records it in class files, but reflection
 * cannot read it at run time.
 */
package com.dynatrace.agent.graalnative;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface GraalNativeInitializeAtRunTime {
}
