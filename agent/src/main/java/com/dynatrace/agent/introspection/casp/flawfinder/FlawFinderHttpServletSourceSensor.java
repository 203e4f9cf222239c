/*
 * Single shared sensor instance for HTTP servlet taint sources, built with its sensor key and 0L
 * and reachable only through get.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.constants.SensorConstants;

@SuppressWarnings("SameReturnValue")
public final class FlawFinderHttpServletSourceSensor extends AbstractFlawFinderSensor {

	private static final FlawFinderHttpServletSourceSensor instance = new FlawFinderHttpServletSourceSensor();

	public static FlawFinderHttpServletSourceSensor get() {
		return instance;
	}

	private FlawFinderHttpServletSourceSensor() {
		super(SensorConstants.KEY_JAVA_FLAW_FINDER_HTTP_SERVLET_SOURCE, 0L);
	}

}
