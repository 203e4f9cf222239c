/*
 * Picks the single storage strategy once, at class initialization, and every ClassValue built with
 * the default constructors shares it. In a Graal native image only the global map-based access is
 * used. Otherwise an instrumented access is preferred, with the global one as failover. Any
 * Exception or LinkageError while building them also ends with the global access.
 */
package com.dynatrace.agent.util.classvalue;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.util.GraalNativeUtils;

@GraalNativeInitializeAtBuildTime
public final class ClassValueAccess {
	private static final ClassValueAccessInterface<Object> INSTANCE = tryCreate();

	private static ClassValueAccessInterface<Object> tryCreate() {
		try {
			if (GraalNativeUtils.isGraalNative()) {
				return new GlobalClassValueAccess<Object>();
			}
			return new FailOverClassValueAccess<Object>(
					new InstrumentedClassValueAccess<Object>(),
					new GlobalClassValueAccess<Object>());
		} catch (Exception e) {
			Logger.logException(Logger.LogLevel.INFO, "agent     ", "Cannot get dynatraceClassValue field, falling back", e);
			return new GlobalClassValueAccess<Object>();
		} catch (LinkageError e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ", "Cannot get dynatraceClassValue field, falling back", e);
			return new GlobalClassValueAccess<Object>();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> ClassValueAccessInterface<T> getInstance() {
		// The same Object-typed instance serves every T; erasure makes this cast unchecked.
		return (ClassValueAccessInterface<T>)INSTANCE;
	}
}
