package com.dynatrace.agent.util.classvalue.gettersetter;

import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

public final class GetterSetterClassValue extends ClassValue<GetterSetter> {

	private final String getterName;
	private final String setterName;
	private final Class<?> valueType;

	private static ReflectorInterface getReflector() {
		// The non-caching reflector is restricted to public methods.
		return ReflectorSuppliers.nonCaching().get().publicOnly();
	}

	/**
	 * Specify the getter and setter names to be looked for in the class. Only
	 * public methods are found.
	 *
	 * @param getterName
	 *            getter name
	 * @param setterName
	 *            setter name
	 * @param valueType
	 *            the get/set value type
	 * @see GetterSetterAccess
	 */
	public GetterSetterClassValue(String getterName, String setterName, Class<?> valueType) {
		// GetterSetter.NULL is passed as the default to the ClassValue base class.
		super(GetterSetter.NULL);
		this.getterName = getterName;
		this.setterName = setterName;
		this.valueType = valueType;
	}

	@Override
	protected GetterSetter initialize(Class<?> key) {
		ReflectorInterface reflector = getReflector();
		// Only public methods are found; either method may be null if missing, and setFieldValue
		// or getFieldValue then skip it.
		return new GetterSetter(reflector.getMethod(key, getterName), reflector.getMethod(key, setterName, valueType));
	}
}
