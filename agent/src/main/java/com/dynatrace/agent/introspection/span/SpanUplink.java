/*
 * Wraps a LocalLink together with a sensor node path handle and a node tree position, so a span
 * can be tied back to a point in the agent's node tree. Instances come only from the two static
 * factories, and both refuse a null LocalLink.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.LocalLink;

public class SpanUplink 
{
	private final long sensorNodePathHandle;
	private final int nodeTreePosition;
	private final LocalLink localLink;

	/**
	 * Used when only a link is known: the path handle is set to CorrelationInterface.NO_PATH and
	 * the position to 0.
	 */
	private SpanUplink(LocalLink localLink)
	{
		this.sensorNodePathHandle = CorrelationInterface.NO_PATH;
		this.nodeTreePosition = 0;
		this.localLink = localLink;
	}

	private SpanUplink(long sensorNodePathHandle, int nodeTreePosition, LocalLink localLink)
	{
		this.sensorNodePathHandle = sensorNodePathHandle;
		this.nodeTreePosition = nodeTreePosition;
		this.localLink = localLink;
	}

	/**
	 * Returns null instead of an instance when localLink is null, so every SpanUplink that exists
	 * holds a non-null LocalLink.
	 */
	public static SpanUplink of(LocalLink localLink)
	{
		if (localLink == null)
		{
			return null;
		}

		return new SpanUplink(localLink);
	}

	/**
	 * The path handle and position are stored unchecked; only the link is tested, and a null link
	 * yields null.
	 */
	public static SpanUplink of(long sensorNodePathHandle, int nodeTreePosition, LocalLink localLink)
	{
		if (localLink == null)
		{
			return null;
		}

		return new SpanUplink(sensorNodePathHandle, nodeTreePosition, localLink);
	}

	public long getSensorNodePathHandle()
	{
		return sensorNodePathHandle;
	}

	public int getNodeTreePosition()
	{
		return nodeTreePosition;
	}

	public LocalLink getLocalLink()
	{
		return localLink;
	}
}
