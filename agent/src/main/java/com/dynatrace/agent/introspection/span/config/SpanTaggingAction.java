/*
 * The two results a tagging rule can give for a span.
 */
package com.dynatrace.agent.introspection.span.config;

public enum SpanTaggingAction 
{
	TAG,
	NO_TAG
}
