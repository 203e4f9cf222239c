/*
 * Single shared sink sensor instance for SQL, built with its sensor key and reachable only through
 * get.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.constants.SensorConstants;

@SuppressWarnings("SameReturnValue")
public final class FlawFinderSqlSinkSensor extends AbstractSinkSensor {

	private static final FlawFinderSqlSinkSensor instance = new FlawFinderSqlSinkSensor();

	public static FlawFinderSqlSinkSensor get() {
		return instance;
	}

	private FlawFinderSqlSinkSensor() {
		super(SensorConstants.KEY_JAVA_FLAW_FINDER_SQL_SINK);
	}

}
