/*
 * Tests one span property against one configured value. matches picks the input by source: library
 * name, library version, kind, span name, or an attribute found by key. matchesString then applies
 * the comparison type, optional case folding and optional negation. When the chosen input is
 * absent, the result is simply isNegated(). So a missing value matches only a negated matcher.
 */
package com.dynatrace.agent.introspection.span.config;

import com.dynatrace.agent.constants.ProtobufEnums;

import java.util.Map;

public class SpanMatcher
{
	private final SpanMatcherType type;
	private final SpanMatcherSource source;
	private final String sourceKey; // attribute name
	private final String value;

	private final SpanMatcherNegationFlag negate;
	private final SpanMatcherCaseSensivityFlag caseSensitive;

	public SpanMatcher(SpanMatcherType type, SpanMatcherSource source, String sourceKey, String value, SpanMatcherNegationFlag negate, SpanMatcherCaseSensivityFlag caseSensitive)
	{
		this.type = type;
		this.source = source;
		this.sourceKey = sourceKey;
		this.value = value;
		this.negate = negate;
		this.caseSensitive = caseSensitive;
	}

	public SpanMatcherType getType()
	{
		return this.type;
	}

	public SpanMatcherSource getSource()
	{
		return this.source;
	}

	public String getSourceKey()
	{
		return this.sourceKey;
	}

	public String getValue()
	{
		return this.value;
	}

	public boolean isNegated()
	{
		return this.negate == SpanMatcherNegationFlag.NEGATED;
	}

	public SpanMatcherNegationFlag getNegate()
	{
		return this.negate;
	}

	public SpanMatcherCaseSensivityFlag getCaseSensitive()
	{
		return this.caseSensitive;
	}

	/**
	 * An unknown source returns false regardless of negation.
	 */
	public boolean matches(
		String instrumentationLibraryName, 
		String instrumentationLibraryVersion,
		ProtobufEnums.SPAN_KIND spanKind, 
		String spanName,
    	Map<String, Object> attributes)
	{
		switch (this.source)
		{
			case INSTRUMENTATION_LIBRARY_NAME:
				return this.matchesString(instrumentationLibraryName);

			case INSTRUMENTATION_LIBRARY_VERSION:
				return this.matchesString(instrumentationLibraryVersion);

			case SPAN_KIND:
				return this.matchesSpanKind(spanKind);

			case SPAN_NAME:
				return this.matchesString(spanName);

			case ATTRIBUTE:
				return this.matchesAttribute(attributes);

			default:
				return false;
		}
	}

	/**
	 * Attribute keys are compared ignoring case, and the first entry whose key matches decides the
	 * result. A null sourceKey or null map gives false even for a negated matcher, unlike a
	 * missing key, which gives isNegated().
	 */
	protected boolean matchesAttribute(Map<String, Object> attributes)
	{
		if (this.sourceKey == null)
		{
			return false;
		}
		else if (attributes == null)
		{
			return false;
		}

		for (Map.Entry<String, Object> attribute : attributes.entrySet()) 
		{
			String actualKey = attribute.getKey();

			if (actualKey.equalsIgnoreCase(this.sourceKey))
			{
		        Object attributeValue = attribute.getValue();
		        if ((attributeValue == null) || (attributeValue.getClass() != String.class))
		        {
		        	// for null or non-String values: 
		        	// return false unless negation of the condition was requested
		        	return this.isNegated();
		        }

		        return this.matchesString((String)attributeValue);
			}
		}
		
		// no attribute with a matching key:
        // return false unless negation of the condition was requested
		return this.isNegated();
	}

	/**
	 * The kind is compared through its enum constant's name() text, with the same type, case and
	 * negation rules as any string.
	 */
	protected boolean matchesSpanKind(ProtobufEnums.SPAN_KIND actual)
	{
		if (actual == null)
		{
			return this.isNegated();
		}

		return this.matchesString(actual.name());
	}

	protected boolean matchesString(String actual)
	{
		// With no value to compare, a negated matcher counts as matched and a plain one does not.
		if (actual == null)
		{
			return this.isNegated();
		}

		String expected = this.getValue();
		// For example, with STARTS_WITH, CASE_INSENSITIVE, value "Get" and actual "GET /x", both
		// sides become "get" and "get /x", so the result is true.
		if (this.getCaseSensitive() == SpanMatcherCaseSensivityFlag.CASE_INSENSITIVE)
		{
			// case-insensitive comparison by lower-casing both sides
			actual = actual.toLowerCase();
			expected = expected.toLowerCase();
		}

		boolean result;
		switch (this.type)
		{
			case CONTAINS:
				result = actual.contains(expected);
				break;

			case STARTS_WITH:
				result = actual.startsWith(expected);
				break;

			case ENDS_WITH:
				result = actual.endsWith(expected);
				break;

			case EQUALS:
				result = actual.equals(expected);
				break;

			default:
				return false;
		}

		// Negation flips only a completed comparison. An unknown type has already returned false
		// above, even when negated.
		if (this.isNegated())
		{
			result = !result;
		}

		return result;
	}
}
