/*
 * Selects which span property a matcher reads before comparing it.
 */
package com.dynatrace.agent.introspection.span.config;

public enum SpanMatcherSource
{
	SPAN_NAME,
	SPAN_KIND,
	ATTRIBUTE,
	INSTRUMENTATION_LIBRARY_NAME,
	INSTRUMENTATION_LIBRARY_VERSION
}
