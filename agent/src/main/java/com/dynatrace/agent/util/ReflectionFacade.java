/*
 * Looks up methods and fields through a reflector fetched on every call from
 * ReflectorSuppliers.caching(), and turns a null lookup result into the checked
 * NoSuchMethodException or NoSuchFieldException. The declared variants query that reflector
 * directly, while getMethod and getField query its publicOnly() view. Every path funnels through
 * getMethod0 or getField0.
 */
package com.dynatrace.agent.util;

import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.SignatureUtils;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectionFacade {
	private static ReflectorInterface getReflector() {
		return ReflectorSuppliers.caching().get();
	}
	/**
	 * The overloads without a signature pass SignatureUtils.EMPTY_SIGNATURE, which getMethod0 also
	 * formats into any exception message.
	 */
	public static Method getDeclaredMethod(final Class<?> cls, final String methodName) throws NoSuchMethodException {
		return getMethod0(getReflector(), cls, methodName, SignatureUtils.EMPTY_SIGNATURE);
	}
	public static Method getDeclaredMethod(final Class<?> cls, final String methodName, final Class<?>... signature) throws NoSuchMethodException {
		return getMethod0(getReflector(), cls, methodName, signature);
	}
	public static Method getMethod(final Class<?> cls, final String methodName) throws NoSuchMethodException {
		return getMethod0(getReflector().publicOnly(), cls, methodName, SignatureUtils.EMPTY_SIGNATURE);
	}
	public static Method getMethod(final Class<?> cls, final String methodName, final Class<?>... signature) throws NoSuchMethodException {
		return getMethod0(getReflector().publicOnly(), cls, methodName, signature);
	}

	/**
	 * The reflector reports a missing method by returning null. The message joins the class name,
	 * the method name and the SignatureUtils.format output for the signature.
	 */
	private static Method getMethod0(final ReflectorInterface refl, final Class<?> cls, final String methodName, final Class<?>... signature) throws NoSuchMethodException {
		final Method m = refl.getMethod(cls, methodName, signature);
		if (m == null){
			throw new NoSuchMethodException(cls.getName() + "." + methodName + SignatureUtils.format(signature));
		}
		return m;
	}
	
	public static Field getDeclaredField(final Class<?> cls, final String fieldName) throws NoSuchFieldException {
		return getField0(getReflector(), cls, fieldName);
	}
	public static Field getField(final Class<?> cls, final String fieldName) throws NoSuchFieldException {
		return getField0(getReflector().publicOnly(), cls, fieldName);
	}
	/**
	 * This follows the same null-to-exception rule as getMethod0, but the message names only the
	 * class and the field.
	 */
	private static Field getField0(final ReflectorInterface refl, final Class<?> cls, final String fieldName) throws NoSuchFieldException {
		final Field f = refl.getField(cls, fieldName);
		if (f == null){
			throw new NoSuchFieldException(cls.getName() + "." + fieldName);
		}
		return f;
	}
}
