package com.dynatrace.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents the default return value of a method. Kept in the class files but not accessible at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@interface DefaultReturnValue {
    /**
     * Value is free text describing what the method returns.
     */
    String value();
}
