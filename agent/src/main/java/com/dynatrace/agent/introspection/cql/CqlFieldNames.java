package com.dynatrace.agent.introspection.cql;

/**
 * Gathers all field names that are needed for CQL introspection.
 */
final class CqlFieldNames {

	/**
	 * These names must match the accessor methods that are added to the driver classes. A mismatch
	 * breaks the lookups in ClassValues.
	 */
	static class BoundStatement {
		static final String SET_BIND_VALUES = "dynatraceSetBindValues";
		static final String GET_BIND_VALUES = "dynatraceGetBindValues";
	}

	static class BatchStatement {
		static final String SET_FIRST_STATEMENT = "dynatraceSetFirstStatement";
		static final String GET_FIRST_STATEMENT = "dynatraceGetFirstStatement";
	}
}
