package com.dynatrace.agent.introspection.span.config;

/**
 * Name and attributes of one span event, handed on to the native agent when the event is added.
 * The attributes are null when the event has none.
 */
public class SpanEventData
{
	private final String name;
	private final Attribute[] attributes;

	public SpanEventData(String name, Attribute[] attributes)
	{
		this.name = name;
		// The array is stored as passed, not copied, so later changes by the caller show through.
		this.attributes = attributes;
	}

	public String getName()
	{
		return this.name;
	}

	public Attribute[] getAttributes()
	{
		return this.attributes;
	}
}
