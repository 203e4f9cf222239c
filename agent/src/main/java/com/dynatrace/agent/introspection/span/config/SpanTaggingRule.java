/*
 * Pairs a list of SpanMatchers with the tagging action that applies when they match. The list
 * reference is kept as given.
 */
package com.dynatrace.agent.introspection.span.config;

import java.util.List;

public class SpanTaggingRule 
{
	private final List<SpanMatcher> matchers;
	private final SpanTaggingAction action;

	public SpanTaggingRule(List<SpanMatcher> matchers, SpanTaggingAction action)
	{
		this.matchers = matchers;
		this.action = action;
	}

	public List<SpanMatcher> getMatchers() 
	{
		return this.matchers;
	}

	public SpanTaggingAction getAction() 
	{
		return this.action;
	}
}
