/*
 * Introspection outcome; handleIntrospectionResult keeps the sensor flags on ON and removes them
 * on OFF.
 */
package com.dynatrace.agent.introspection;

public enum IntrospectionResult {
	ON, OFF
}
