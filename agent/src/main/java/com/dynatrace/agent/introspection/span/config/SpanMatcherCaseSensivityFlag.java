/*
 * Chooses whether string matching folds both sides to lower case.
 */
package com.dynatrace.agent.introspection.span.config;

public enum SpanMatcherCaseSensivityFlag
{
	CASE_SENSITIVE,
	CASE_INSENSITIVE
}
