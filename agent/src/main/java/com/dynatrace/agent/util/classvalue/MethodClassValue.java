package com.dynatrace.agent.util.classvalue;

import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Method;

/**
 * A {@link ClassValue} that returns Method by using
 * {@link ReflectorInterface#getMethod(Class, String, Class[])}.
 * <p />
 * If you have already a non-caching {@link ReflectorInterface} you should use
 * it instead of this class.
 *
 */
public class MethodClassValue<T> extends AbstractMethodClassValue<T> {

	private final String name;
	private final Class<?>[] parameterTypes;
	private final String[] strParameterTypes;

	public MethodClassValue(String name) {
		this.name = name;
		this.parameterTypes = null;
		this.strParameterTypes = null;
	}

	/**
	 * Parameter types given as strings are kept unresolved and passed to the reflector as they
	 * are.
	 */
	public MethodClassValue(String name, String... parameterTypes) {
		this.name = name;
		this.parameterTypes = null;
		this.strParameterTypes = parameterTypes;
	}

	public MethodClassValue(String name, Class<?>... parameterTypes) {
		this.name = name;
		this.parameterTypes = parameterTypes;
		this.strParameterTypes = null;
	}

	@Override
	protected String getMethodName() {
		return name;
	}

	@Override
	protected Method initialize(Class<?> key) {
		// A non-caching reflector is used because the result is already cached per class by this
		// ClassValue.
		ReflectorInterface reflector = ReflectorSuppliers.nonCaching().get();
		// Class parameter types take precedence over string parameter types; with neither, the
		// lookup uses only the name.
		if (parameterTypes != null) {
			return reflector.getMethod(key, name, parameterTypes);
		} else if (strParameterTypes != null) {
			return reflector.getMethod(key, name, strParameterTypes);
		} else {
			return reflector.getMethod(key, name);
		}
	}

}
