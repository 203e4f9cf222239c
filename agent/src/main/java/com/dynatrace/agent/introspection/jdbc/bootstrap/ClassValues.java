package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.classvalue.gettersetter.GetterSetter;
import com.dynatrace.agent.util.classvalue.gettersetter.GetterSetterClassValue;
import com.dynatrace.agent.util.jdbc.apis.KnownDriverApi;

/**
 * Class-keyed values holding driver API lookups and accessor pairs for fields attached to JDBC
 * classes.
 */
public final class ClassValues {
	/**
	 * values which are shared across different interfaces
	 * 
	 */
	public static final class Shared {
		/**
		 * Resolved from the class name on first lookup for each class.
		 */
		public static final ClassValue<KnownDriverApi> knownDriverApi = new ClassValue<KnownDriverApi>() {
			@Override
			protected KnownDriverApi initialize(Class<?> cls) {
				return KnownApis.getDriverApi(cls.getName());
			}
		};
		
		// stores the connection data
		public static final ClassValue<GetterSetter> immutableConnectionData = new GetterSetterClassValue("ruxitGetImmutableConnectionData", 
																										 "ruxitSetImmutableConnectionData", Object.class);
	}

	/**
	 * Values which are shared/used across different statement versions.
	 * 
	 */
	public static final class Statement {
		/**
		 * Each entry pairs a getter name and a setter name with the value type the accessors
		 * handle.
		 */
		public static final ClassValue<GetterSetter> sqlString       = new GetterSetterClassValue("ruxitGetSqlString",        "ruxitSetSqlString",
																									 String.class);
		// holds information if PreparedStatement is callable statement, mutable
		public static final ClassValue<GetterSetter> isPreparedCall  = new GetterSetterClassValue("ruxitGetIsPreparedCall",   "ruxitSetIsPreparedCall",
																									 boolean.class);
		// holds sql bind parameters of prepared statement calls, mutable
		public static final ClassValue<GetterSetter> sqlBindParams   = new GetterSetterClassValue("ruxitGetSqlBindParams",     "ruxitSetSqlBindParams",
																									Object.class);
	}
	
	/**
	 * Per-ResultSet values. sqlString reuses the accessor names of the statement entry, so the
	 * same accessor names are used on statements and on result sets.
	 */
	public static final class ResultSet {
		/**
		 * Typed as int, so reads go through a primitive int accessor rather than Object.
		 */
		public static final ClassValue<GetterSetter> fetchSize		 = new GetterSetterClassValue("ruxitGetFetchSize",    "ruxitSetFetchSize",
																								  int.class);
		/**
		 * Shared state is kept as Object, so readers must cast it to the type they expect.
		 */
		public static final ClassValue<GetterSetter> sharedRSState	 = new GetterSetterClassValue("ruxitGetSharedRsState","ruxitSetSharedRsState",
																								  Object.class);
		
		// the statement's sql string, stored in the ResultSet
		public static final ClassValue<GetterSetter> sqlString       = new GetterSetterClassValue("ruxitGetSqlString",        "ruxitSetSqlString",
                																					  String.class);
	
	}
	
}
