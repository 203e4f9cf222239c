/*
 * Holds one typed key/value attribute for the native agent. Each constructor sets valueType to
 * mark which single value field carries the data. The other value fields get fixed defaults:
 * false, 0, or null.
 */
package com.dynatrace.agent.introspection.span.config;

import com.dynatrace.agent.AccessedByNativeAgent;

public class Attribute 
{
	@AccessedByNativeAgent
	final String key;

	// 1 = boolean, 3 = long, 4 = double, 5 = string
	@AccessedByNativeAgent
	final int valueType;

	@AccessedByNativeAgent
	final String stringValue;

	@AccessedByNativeAgent
	final boolean booleanValue;

	@AccessedByNativeAgent
	final double doubleValue;

	@AccessedByNativeAgent
	final long longValue;

	public Attribute(String key, String stringValue) 
	{
		this.key = key;
		this.valueType = 5;
		this.stringValue = stringValue;

		this.booleanValue = false;
		this.doubleValue = 0d;
		this.longValue = 0L;
	}

	public Attribute(String key, boolean booleanValue) 
	{
		this.key = key;
		this.valueType = 1;
		this.booleanValue = booleanValue;

		this.stringValue = null;
		this.doubleValue = 0d;
		this.longValue = 0L;
	}

	public Attribute(String key, long longValue) 
	{
		this.key = key;
		this.valueType = 3;
		this.longValue = longValue;

		this.stringValue = null;
		this.booleanValue = false;
		this.doubleValue = 0d;
	}

	public Attribute(String key, double doubleValue) 
	{
		this.key = key;
		this.valueType = 4;
		this.doubleValue = doubleValue;

		this.stringValue = null;
		this.booleanValue = false;
		this.longValue = 0L;
	}
}
