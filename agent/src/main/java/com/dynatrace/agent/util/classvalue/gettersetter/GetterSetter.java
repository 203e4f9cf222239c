package com.dynatrace.agent.util.classvalue.gettersetter;

import java.lang.reflect.Method;

/**
 * A holder for a getter and setter method to a specific class.
 * <dl>
 * <dt>Note:</dt>
 * <dd>
 * <p>
 * Instances of this class are not immutable because you may set the getter and
 * setter {@link Method} to <code>null</code> if the methods turn out to be
 * unaccessible.
 * </p>
 * </dd>
 * </dl>
 *
 */
public final class GetterSetter {

	/**
	 * Shared default for classes without values; clearing its methods after a failure affects
	 * every class using it.
	 */
	static final GetterSetter NULL = new GetterSetter(null, null);

	Method getter;
	Method setter;

	GetterSetter(Method getter, Method setter) {
		this.getter = getter;
		this.setter = setter;
	}
}
