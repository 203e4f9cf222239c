package com.dynatrace.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a class/field/method is referenced by name by the native agent.
 * <p>
 * <b>Warning:</b> The existence of this annotation does not guarantee that there is a native call.
 * The purpose of this annotation is to annotate a field/method if it would / could lead to crashes if
 * it is changed in a manner incompatible to the native agent.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface ReferencedByNativeAgent {
	
}
