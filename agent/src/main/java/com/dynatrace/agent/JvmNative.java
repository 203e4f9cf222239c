package com.dynatrace.agent;

/**
 * All methods here are implemented in native code.
 */
public class JvmNative implements JvmInterface {

	/**
	 * Looks up the JNI method id of the given method.
	 */
	@Override
	public native long lookupMethodId(Class<?> clazz, String methodName, String signature);

	/**
	 * Lets the JVM call a non-virtual method.
	 */
	@Override
	public native Object callNonVirtualMethod(Object obj, Class<?> clazz, long methodId);
}
