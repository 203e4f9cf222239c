/*
 * Marks whether a matcher's result is inverted, including for absent values.
 */
package com.dynatrace.agent.introspection.span.config;

public enum SpanMatcherNegationFlag
{
	NEGATED,
	NOT_NEGATED
}
