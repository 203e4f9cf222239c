/*
 * Selects how the actual string is compared with the expected value.
 */
package com.dynatrace.agent.introspection.span.config;

public enum SpanMatcherType
{
	CONTAINS,
	STARTS_WITH,
	ENDS_WITH,
	EQUALS
}
