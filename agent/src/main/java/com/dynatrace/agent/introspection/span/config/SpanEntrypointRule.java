/*
 * Pairs a list of SpanMatchers with the entrypoint action that applies when they match. The list
 * is stored as given, without a copy.
 */
package com.dynatrace.agent.introspection.span.config;

import java.util.List;

public class SpanEntrypointRule 
{
	private final List<SpanMatcher> matchers;
	private final SpanEntrypointAction action;

	public SpanEntrypointRule(List<SpanMatcher> matchers, SpanEntrypointAction action)
	{
		this.matchers = matchers;
		this.action = action;
	}

	public List<SpanMatcher> getMatchers() 
	{
		return this.matchers;
	}

	public SpanEntrypointAction getAction() 
	{
		return this.action;
	}
}
