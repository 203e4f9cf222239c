/*
 * Single shared sink sensor instance for JNDI, built with its sensor key and reachable only
 * through get.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.constants.SensorConstants;

@SuppressWarnings("SameReturnValue")
public final class FlawFinderJndiSinkSensor extends AbstractSinkSensor {

	private static final FlawFinderJndiSinkSensor instance = new FlawFinderJndiSinkSensor();

	public static FlawFinderJndiSinkSensor get() {
		return instance;
	}

	private FlawFinderJndiSinkSensor() {
		super(SensorConstants.KEY_JAVA_FLAW_FINDER_JNDI_SINK);
	}

}
