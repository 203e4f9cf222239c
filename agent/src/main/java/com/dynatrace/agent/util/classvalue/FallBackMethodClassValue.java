/*
 * Resolves a Method by trying several candidate names in order and returning the first one the
 * reflector finds. Depending on which constructor was used, parameter types come from Class
 * objects or from type-name strings, or are omitted; each constructor sets at most one of the two
 * arrays. A null result is cached by ClassValue as not found, so the search is not repeated for
 * that class.
 */
package com.dynatrace.agent.util.classvalue;

import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Method;
import java.util.Arrays;

public class FallBackMethodClassValue<T> extends AbstractMethodClassValue<T> {
	private final String[] possibleNames;
	private final Class<?>[] parameterTypes;
	private final String[] strParameterTypes;
	
	public FallBackMethodClassValue(final String... possibleNames) {
		this.possibleNames = possibleNames;
		this.parameterTypes = null;
		this.strParameterTypes = null;
	}
	
	public FallBackMethodClassValue(final String[] possibleNames, final String... parameterTypes) {
		this.possibleNames = possibleNames;
		this.parameterTypes = null;
		this.strParameterTypes = parameterTypes;
	}
	
	public FallBackMethodClassValue(final String[] possibleNames, final Class<?>... parameterTypes) {
		this.possibleNames = possibleNames;
		this.parameterTypes = parameterTypes;
		this.strParameterTypes = null;
	}
	
	@Override
	protected String getMethodName() {
		return Arrays.toString(possibleNames);
	}

	@Override
	protected Method initialize(Class<?> cls) {
		final ReflectorInterface reflector = ReflectorSuppliers.nonCaching().get();
		Method method;
		for (final String name : possibleNames) {
			if (parameterTypes != null) {
				method = reflector.getMethod(cls, name, parameterTypes);
			} else if (strParameterTypes != null) {
				method = reflector.getMethod(cls, name, strParameterTypes);
			} else {
				method = reflector.getMethod(cls, name);
			}

			// Earlier names win: with names "a" and "b", "b" is only tried when "a" is absent.
			if (method != null) {
				return method;
			}
		}

		return null;
	}

}
