package com.dynatrace.agent.introspection.casp.flawfinder;

/**
 * Singleton sensor for HTTP servlet sources. The zero flag passed to the superclass means it has
 * no sensor flag of its own.
 */
@SuppressWarnings("SameReturnValue")
public final class FlawFinderHttpServletSourceSensor extends AbstractFlawFinderSensor {

	private static final FlawFinderHttpServletSourceSensor instance = new FlawFinderHttpServletSourceSensor();

	public static FlawFinderHttpServletSourceSensor get() {
		return instance;
	}

	private FlawFinderHttpServletSourceSensor() {
		super("com.compuware.apm.knowledgesensor.java.casp.flawfinder.source.httpservlet", 0L);
	}

}
