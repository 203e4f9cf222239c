/*
 * The two results a capture rule can give for a span.
 */
package com.dynatrace.agent.introspection.span.config;

public enum SpanCaptureAction
{
	CAPTURE,
	IGNORE
}
