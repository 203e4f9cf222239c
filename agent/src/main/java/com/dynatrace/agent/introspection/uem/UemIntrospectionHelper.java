/*
 * Holds the UEM sensor together with a bit set of per-request states, and offers static tests for
 * each bit and a check of whether debug logging is on. Each state constant is a distinct power of
 * two, so states combine with bitwise OR and each helper masks out exactly one bit.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;

@GraalNativeInitializeAtBuildTime
public abstract class UemIntrospectionHelper {

	public static final UemSensor userExperienceSensor = UemSensor.get();

	/**
	 * Each flag owns one bit: for example, a state of 10 (2|8) makes isInjectAgent and
	 * isInstrumentRequest true and the other three checks false.
	 */
	public static final int STATE_TRACE_REQUEST = 1;
	public static final int STATE_INJECT_AGENT = 2;
	public static final int STATE_BLOCK_INJECTION_IN_ALL_AGENTS = 4;
	public static final int STATE_INSTRUMENT_REQUEST = 8;
	public static final int STATE_INSTRUMENT_RESPONSE = 16;

	/*
	 * = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	 * helper methods to check given states
	 * = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	 */
	
	protected static boolean isTracingRequest(int state) {
		return (state & STATE_TRACE_REQUEST) == STATE_TRACE_REQUEST;
	}

	public static boolean isInjectAgent(int state) {
		return (state & STATE_INJECT_AGENT) == STATE_INJECT_AGENT;
	}

	public static boolean isBlockInjectionInAllAgents(int state) {
		return (state & STATE_BLOCK_INJECTION_IN_ALL_AGENTS) == STATE_BLOCK_INJECTION_IN_ALL_AGENTS;
	}

	public static boolean isInstrumentRequest(int state) {
		return (state & STATE_INSTRUMENT_REQUEST) == STATE_INSTRUMENT_REQUEST;
	}

	public static boolean isInstrumentResponse(int state) {
		// This checks the STATE_INSTRUMENT_RESPONSE bit (16), not STATE_INSTRUMENT_REQUEST (8).
		return (state & STATE_INSTRUMENT_RESPONSE) == STATE_INSTRUMENT_RESPONSE;
	}


	public static boolean isDebug() {
		return isDebug(null);
	}
	
	/**
	 * Returns true when the debug flag is set, or when the given attribute's behavior enables
	 * debug logging; a null attribute leaves only the flag to decide.
	 */
	public static boolean isDebug(UemAttribute uemAttribute) {
		if(DebugFlags.debugUemIntrospectionJava) {
			// debugging enabled via java system property. Always log debug.
			return true;
		}
		if(uemAttribute != null && uemAttribute.getBehavior().enablesDebugLogging()) {
			// debug logging requested by the request's behavior
			return true;
		}
		// otherwise: no debugging enabled
		return false;
	}
	
}
