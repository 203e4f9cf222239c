/*
 * The two results an entrypoint rule can give for a span.
 */
package com.dynatrace.agent.introspection.span.config;

public enum SpanEntrypointAction 
{
	ENTRYPOINT,
	NO_ENTRYPOINT
}
