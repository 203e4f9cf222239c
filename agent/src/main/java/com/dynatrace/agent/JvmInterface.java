package com.dynatrace.agent;

/**
 * Bridge for JNI method lookup and non-virtual calls.
 */
public interface JvmInterface {

	/**
	 * Looks up the JNI method id of the given method.
	 */
	long lookupMethodId(Class<?> clazz, String methodName, String signature);

	/**
	 * Lets the JVM call a non-virtual method.
	 */
	Object callNonVirtualMethod(Object obj, Class<?> clazz, long methodId);
}
