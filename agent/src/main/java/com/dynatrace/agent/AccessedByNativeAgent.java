/*
 * Marks fields with a getter and a setter flag, both true by default; it stays in class files but
 * is not visible through reflection.
 */
package com.dynatrace.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.FIELD })
public @interface AccessedByNativeAgent {

    boolean getter() default true;

    boolean setter() default true;
}
