/*
 * Invoker whose targets are plain objects. Each lookup resolves members on the runtime class of
 * the given target, then passes the result to the base class, which chooses between a live
 * accessor and a fallback. Constructors are looked up on a given class without a target.
 * publicOnly derives a second invoker that shares the log handler, looks members up through
 * ReflectorSuppliers.projectPublic and marks its messages with the "public " prefix.
 */
package com.dynatrace.agent.util.reflector.invoker;

import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.SignatureUtils;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSupplierInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class allows to create accessors to methods, fields or constructors.
 */
public final class ReflectiveInvoker extends AbstractReflectiveInvoker<Object> {

	private static final String PREFIX_NONE = "";
	private static final String PREFIX_PUBLIC = "public ";
	/**
	 * Created on the first publicOnly call and reused after that.
	 */
	private ReflectiveInvoker publicInvoker;

	/**
	 * Construct a new instance.
	 *
	 * @param reflector
	 *            The reflector instance
	 * @param log
	 *            The log facility
	 */
	public ReflectiveInvoker(ReflectorInterface reflector, LogHandlerInterface log) {
		super(PREFIX_NONE, reflector, log);
	}

	/**
	 * Construct a new instance.
	 *
	 * @param reflector
	 *            The reflector instance
	 * @param log
	 *            The log facility
	 */
	public ReflectiveInvoker(ReflectorSupplierInterface reflector, LogHandlerInterface log) {
		super(PREFIX_NONE, reflector, log);
	}

	private ReflectiveInvoker(String prefix, ReflectorSupplierInterface reflector, LogHandlerInterface log) {
		super(prefix, reflector, log);
	}

	public <T> MethodAccessorInterface<T> getMethod(Class<T> returnType, Object target, String methodName, Class<?>... signature) {
		// A null target skips the lookup and passes null as both the method and the class
		// description. The caller then gets the fallback accessor, and the not-found message names
		// null as the class.
		Method method = (target == null ? null : doGetMethod(target.getClass(), methodName, signature));
		return getMethodAccessor(method, returnType, target, methodName, signature, (target == null ? null : target.getClass()));
	}

	public <T> MethodAccessorInterface<T> getMethod(Class<T> returnType, Object target, String methodName, String... signature) {
		Method method = (target == null ? null : doGetMethod(target.getClass(), methodName, signature));
		return getMethodAccessor(method, returnType, target, methodName, signature, (target == null ? null : target.getClass()));
	}

	public MethodAccessorInterface<Void> getVoidMethod(Object target, String methodName, Class<?>... signature) {
		Method method = (target == null ? null : doGetMethod(target.getClass(), methodName, signature));
		return getVoidMethodAccessor(method, target, methodName, signature, (target == null ? null : target.getClass()));
	}

	public MethodAccessorInterface<Void> getVoidMethod(Object target, String methodName, String... signature) {
		Method method = (target == null ? null : doGetMethod(target.getClass(), methodName, signature));
		return getVoidMethodAccessor(method, target, methodName, signature, (target == null ? null : target.getClass()));
	}

	/**
	 * Field lookup follows the same null-target rule as getMethod.
	 */
	public <T> FieldAccessorInterface<T> getField(Class<T> type, Object target, String fieldName) {
		Field field = (target == null ? null : doGetField(target.getClass(), fieldName));
		return getFieldAccessor(field, type, target, fieldName, (target == null ? null : target.getClass()));
	}

	public <T> ConstructorAccessorInterface<T> getConstructor(Class<T> type) {
		return getConstructor(type, SignatureUtils.EMPTY_SIGNATURE);
	}

	/**
	 * A null type throws IllegalArgumentException in doGetConstructor. Otherwise a failed lookup
	 * gives a fallback accessor for type.
	 */
	public <T> ConstructorAccessorInterface<T> getConstructor(Class<T> type, Class<?>... signature) {
		Constructor<T> constructor = doGetConstructor(type, signature);
		return getConstructorAccessor(constructor, signature, type);
	}

	/**
	 * The derived invoker wraps this invoker's supplier with projectPublic rather than the
	 * original reflector, and keeps the same log handler.
	 */
	public ReflectiveInvoker publicOnly() {
		ReflectiveInvoker p = publicInvoker;
		if (p == null) {
			publicInvoker = p = new ReflectiveInvoker(PREFIX_PUBLIC, ReflectorSuppliers.projectPublic(reflector), log);
		}
		return p;
	}
}
