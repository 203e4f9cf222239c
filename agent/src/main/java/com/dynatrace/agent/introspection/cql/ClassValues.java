/*
 * Declares per-class getter/setter accessors, keyed by the method names in CqlFieldNames, for
 * reading and writing the bind-value holder of a bound statement and the first statement of a
 * batch statement, each typed as Object.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.classvalue.gettersetter.GetterSetter;
import com.dynatrace.agent.util.classvalue.gettersetter.GetterSetterClassValue;

public final class ClassValues {

	public static class BoundStatement {
		public static final ClassValue<GetterSetter> BIND_VALUES = new GetterSetterClassValue(CqlFieldNames.BoundStatement.GET_BIND_VALUES, CqlFieldNames.BoundStatement.SET_BIND_VALUES, Object.class);
	}

	public static class BatchStatement {
		public static final ClassValue<GetterSetter> FIRST_STATEMENT = new GetterSetterClassValue(CqlFieldNames.BatchStatement.GET_FIRST_STATEMENT, CqlFieldNames.BatchStatement.SET_FIRST_STATEMENT, Object.class);
	}
}
