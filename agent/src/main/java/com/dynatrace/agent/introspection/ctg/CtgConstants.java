/*
 * Package-private constants for gateway introspection: default values for reflective getters, a
 * tag container name and marker, request type labels, and the three server modes that
 * checkForInstrumentedServer returns (0, 1 or 2).
 */
package com.dynatrace.agent.introspection.ctg;

class CtgConstants {
	static final String NO_STRING = null;
	static final Integer NO_INT = -1;
	
	static final String CICS_DYNATRACE_TAG_CONTAINER = "Dynatrace";
	static final String DYNATRACE_FORWARDTAG = "\"forwardtag\"";
	
	static class RequestTypes {
		static final String BASE = "BASE";
		static final String ECI = "ECI";
		static final String EPI = "EPI";
		static final String ESI = "ESI";
		static final String ADMIN = "Admin";
		static final String AUTH = "Auth";
		static final String XA = "XA";
	}
	
	// classify server instrumentation modes
	static final int SERVER_NOT_INSTRUMENTED = 0;
	static final int SERVER_INSTRUMENTED_CLASSIC = 1; // classic dT agent
	static final int SERVER_INSTRUMENTED_ONEAGENT = 2; // OneAgent 
	
	 
}
