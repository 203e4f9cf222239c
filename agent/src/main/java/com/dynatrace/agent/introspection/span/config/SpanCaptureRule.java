/*
 * Pairs a list of SpanMatchers with the capture action that applies when they match. The list is
 * kept as passed in, not copied.
 */
package com.dynatrace.agent.introspection.span.config;

import java.util.List;

public class SpanCaptureRule
{
	private final List<SpanMatcher> matchers;
	private final SpanCaptureAction action;

	public SpanCaptureRule(List<SpanMatcher> matchers, SpanCaptureAction action)
	{
		this.matchers = matchers;
		this.action = action;
	}

	public List<SpanMatcher> getMatchers()
	{
		return this.matchers;
	}

	public SpanCaptureAction getAction()
	{
		return this.action;
	}
}
