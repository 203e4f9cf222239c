/*
 * Builds accessor objects for methods, fields and constructors found through a reflector supplier,
 * so callers never get null and never see reflective exceptions. The doGet helpers ask the
 * supplier for the member and turn a ReflectorException into null. The get...Accessor helpers then
 * wrap a found, type-compatible member in a live accessor, or return a shared fallback from
 * DefaultAccessors that yields zero, false or null. Live accessors catch any Exception on use and
 * answer with a default or error value. Each failure is logged only after the matching log check
 * returns true, so messages are not built when logging is off.
 */
package com.dynatrace.agent.util.reflector.invoker;

import com.dynatrace.agent.util.reflector.ReflectorException;
import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.SignatureUtils;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSupplierInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base class for reflective accessor factories.
 *
 * @param <TargetType>
 *            type of the target instances
 */
public abstract class AbstractReflectiveInvoker<TargetType> implements ReflectiveInvokerInterface<TargetType> {

	private static final Object[] EMPTY_ARGS = new Object[0];
	private static final Object[] NO_ARGS = new Object[0];
	/**
	 * Put in front of log messages, such as "public " for the invoker made by
	 * ReflectiveInvoker.publicOnly, so a message shows which lookup mode failed.
	 */
	private final String prefix;
	/**
	 * Asked anew through get() on every lookup instead of holding one reflector instance.
	 */
	final ReflectorSupplierInterface reflector;
	final LogHandlerInterface log;

	AbstractReflectiveInvoker(String prefix, ReflectorInterface reflector, LogHandlerInterface log) {
		this(prefix, ReflectorSuppliers.supply(reflector), log);
	}

	AbstractReflectiveInvoker(String prefix, ReflectorSupplierInterface reflector, LogHandlerInterface log) {
		this.prefix = prefix;
		this.reflector = reflector;
		this.log = log;
	}

	@Override
	public final <T> MethodAccessorInterface<T> getMethod(Class<T> returnType, TargetType target, String methodName) {
		return getMethod(returnType, target, methodName, SignatureUtils.EMPTY_SIGNATURE);
	}

	@Override
	public final MethodAccessorInterface<Void> getVoidMethod(TargetType target, String methodName) {
		return getVoidMethod(target, methodName, SignatureUtils.EMPTY_SIGNATURE);
	}

	/**
	 * Invoke a getter method fetching the up-to-date field value.
	 *
	 * @param valueClass
	 *            The type of field
	 * @param instance
	 *            The target instance
	 * @param getterName
	 *            The getter name
	 * @return The actual value or the default/null if not found
	 */
	public <T> T invokeGetter(Class<T> valueClass, TargetType instance, String getterName) {
		// Looks up a method with no parameters on the instance and calls it. A missing, mismatched
		// or throwing getter yields the default for valueClass, such as 0 for int.class or null
		// for a reference type.
		return getMethod(valueClass, instance, getterName).invoke();
	}

	/**
	 * Invoke a setter method overwriting the up-to-date field value.
	 *
	 * @param instance
	 *            The target instance
	 * @param setterName
	 *            The setter name
	 * @param value
	 *            The actual value
	 * @param valueClass
	 *            The type of field
	 */
	public <T> void invokeSetter(TargetType instance, String setterName, T value, Class<T> valueClass) {
		// Looks up a method taking exactly one parameter of valueClass. The void accessor drops
		// the result, so a failed set shows only in the log.
		getVoidMethod(instance, setterName, valueClass).invoke(value);
	}

	/**
	 * Live accessor for a found method whose return type passed isAssignable. It is an inner class
	 * so it can reach the outer log handler.
	 */
	@SuppressWarnings("InnerClassMayBeStatic") // inner class is intended
	private class ActualMethodAccessor<T> implements MethodAccessorInterface<T> {

		private final Method method;
		private final Object target;
		private final T defaultValue;

		ActualMethodAccessor(Method method, Object target, T defaultValue) {
			this.method = method;
			this.target = target;
			this.defaultValue = defaultValue;
		}

		public boolean exists() {
			return true;
		}

		public T invoke() {
			return invokeOrDefault(defaultValue, NO_ARGS);
		}

		public T invoke(Object... args) {
			return invokeOrDefault(defaultValue, args);
		}

		public T invokeOrDefault(T defaultValue1) {
			return invokeOrDefault(defaultValue1, NO_ARGS);
		}

		public T invokeOrError(T errorValue) {
			return invokeOrError(errorValue, NO_ARGS);
		}

		/**
		 * A null result and any Exception, including the wrapped one thrown by the target method,
		 * both give defaultValue1.
		 */
		public T invokeOrDefault(T defaultValue1, Object... args) {
			try {
				T result = doInvoke(args);
				return result == null ? defaultValue1 : result;
			} catch (Exception e) {
				if (log.logAccessException()) {
					log.logAccessException("invokeMethod", e);
				}
				return defaultValue1;
			}
		}

		/**
		 * Unlike invokeOrDefault, a null result gives this accessor's stored default from
		 * DefaultAccessors.getDefaultValue, not errorValue. Only an exception yields errorValue,
		 * so invokeOrError(-1) on an int method that throws returns -1.
		 */
		public T invokeOrError(T errorValue, Object... args) {
			try {
				T result = doInvoke(args);
				return result != null ? result : defaultValue;
			} catch (Exception e) {
				if (log.logAccessException()) {
					log.logAccessException("invokeMethod", e);
				}
				return errorValue;
			}
		}

		public boolean invokeVoid() {
			return invokeVoid(NO_ARGS);
		}

		public boolean invokeVoid(Object... args) {
			try {
				doInvoke(args);
				return true;
			} catch (Exception e) {
				if (log.logAccessException()) {
					log.logAccessException("invokeMethod", e);
				}
			}
			return false;
		}

		/**
		 * The return type was matched against the requested type by isAssignable before this
		 * accessor was built, which the unchecked cast relies on.
		 */
		@SuppressWarnings("unchecked") // cast is checked
		private T doInvoke(Object... args) throws Exception {
			return (T) method.invoke(target, args);
		}
	}

	/**
	 * getVoidMethodAccessor wraps any found method without checking its return type, so these
	 * overrides make invoke and invokeOrDefault return null whatever the method returns.
	 */
	@SuppressWarnings("InnerClassMayBeStatic") // inner class is intended
	private class VoidMethodAccessor extends ActualMethodAccessor<Void> {

		VoidMethodAccessor(Method method, Object target) {
			super(method, target, null);
		}

		/**
		 * super.invoke routes through the overridden invokeOrDefault below, so the method still
		 * runs once and its result is dropped.
		 */
		public Void invoke(Object... args) {
			super.invoke(args);
			return null;
		}

		public Void invokeOrDefault(Void defaultValue, Object... args) {
			super.invokeOrDefault(defaultValue, args);
			return null;
		}
	}

	@SuppressWarnings("InnerClassMayBeStatic") // inner class is intended
	private class ActualFieldAccessor<T> implements FieldAccessorInterface<T> {

		private final Field field;
		private final Object target;
		private final T defaultValue;

		public ActualFieldAccessor(Field field, Object target, T defaultValue) {
			this.field = field;
			this.target = target;
			this.defaultValue = defaultValue;
		}

		public boolean exists() {
			return true;
		}

		public T get() {
			return getOrDefault(defaultValue);
		}

		public T getOrDefault(T defaultValue1) {
			try {
				T result = doGet();
				return result == null ? defaultValue1 : result;
			} catch (Exception e) {
				if (log.logAccessException()) {
					log.logAccessException("getFieldValue", e);
				}
				return defaultValue1;
			}
		}

		/**
		 * As in the method variant, a null value gives the stored default for the requested type,
		 * and only an exception gives errorValue.
		 */
		public T getOrError(T errorValue) {
			try {
				T result = doGet();
				return result != null ? result : defaultValue;
			} catch (Exception e) {
				if (log.logAccessException()) {
					log.logAccessException("getFieldValue", e);
				}
				return errorValue;
			}
		}

		@SuppressWarnings("unchecked") // cast is checked
		private T doGet() throws IllegalAccessException {
			return (T) field.get(target);
		}

		/**
		 * Returns false, after optional logging, when Field.set throws, for example
		 * IllegalArgumentException for a value of the wrong type or IllegalAccessException for an
		 * inaccessible field.
		 */
		public boolean set(T value) {
			try {
				doSet(value);
				return true;
			} catch (Exception e) {
				if (log.logAccessException()) {
					log.logAccessException("setFieldValue", e);
				}
			}
			return false;
		}

		private void doSet(T value) throws IllegalAccessException {
			field.set(target, value);
		}
	}

	@SuppressWarnings("InnerClassMayBeStatic") // inner class is intended
	private class ActualConstructorAccessor<T> implements ConstructorAccessorInterface<T> {

		private final Constructor<T> constructor;

		public ActualConstructorAccessor(Constructor<T> constructor) {
			this.constructor = constructor;
		}

		public boolean exists() {
			return true;
		}

		public T newInstance() {
			return newInstance(EMPTY_ARGS);
		}

		/**
		 * Any Exception from Constructor.newInstance, including one thrown by the constructor
		 * body, gives null.
		 */
		public T newInstance(Object... args) {
			try {
				return constructor.newInstance(args);
			} catch (Exception e) {
				if (log.logAccessException()) {
					log.logAccessException("newInstance", e);
				}
			}
			return null;
		}
	}

	/**
	 * A null name is rejected before any lookup. Only a ReflectorException is turned into null,
	 * which the caller then replaces with a fallback accessor; other runtime exceptions propagate.
	 */
	Method doGetMethod(Class<?> c, String methodName, Class<?>[] signature) {
		if (methodName == null) {
			throw new IllegalArgumentException("methodName must not be null");
		}
		try {
			return reflector.get().getMethod(c, methodName, signature);
		} catch (ReflectorException e) {
			if (log.logReflectorException()) {
				log.logReflectorException("reflector exception for " + prefix + "method " + methodName + SignatureUtils.format(signature) + " of " + c, e);
			}
			return null;
		}
	}

	Method doGetMethod(Class<?> c, String methodName, String[] signature) {
		if (methodName == null) {
			throw new IllegalArgumentException("methodName must not be null");
		}
		try {
			return reflector.get().getMethod(c, methodName, signature);
		} catch (ReflectorException e) {
			if (log.logReflectorException()) {
				log.logReflectorException("reflector exception for " + prefix + "method " + methodName + SignatureUtils.format(signature) + " of " + c, e);
			}
			return null;
		}
	}

	/**
	 * A found method whose return type isAssignable to returnType gets a live accessor. A missing
	 * method, or one with a mismatched return type, is logged as not found and gets the shared
	 * fallback for returnType. For example, asking for int.class from a method returning String
	 * gives the int fallback, whose invoke() returns 0.
	 */
	@SuppressWarnings("unchecked") // default accessor matches the requested type
	<T> MethodAccessorInterface<T> getMethodAccessor(Method method, Class<T> returnType, Object target, String methodName, Object[] signature, Class<?> targetDesc) {
		if (returnType == null) {
			throw new IllegalArgumentException("returnType must not be null");
		}
		if (method == null) {
			if (log.logNotFound()) {
				log.logNotFound(prefix + "method not found: " + methodName + SignatureUtils.format(signature) + " of " + targetDesc);
			}
		} else {
			if (isAssignable(returnType, method.getReturnType())) {
				return new ActualMethodAccessor<T>(method, target, DefaultAccessors.<T>getDefaultValue(returnType));
			}
			if (log.logNotFound()) {
				log.logNotFound("method " + method + " does not return " + returnType.getName());
			}
		}
		return (MethodAccessorInterface<T>) DefaultAccessors.getDefaultAccessor(returnType);
	}

	/**
	 * A missing method gets the void fallback, whose invoke returns null and whose invokeVoid
	 * returns false.
	 */
	@SuppressWarnings("unchecked") // default accessor for void yields null
	MethodAccessorInterface<Void> getVoidMethodAccessor(Method method, Object target, String methodName, Object[] signature, Object targetDesc) {
		if (method == null) {
			if (log.logNotFound()) {
				log.logNotFound(prefix + "method not found: " + methodName + SignatureUtils.format(signature) + " of " + targetDesc);
			}
			return (MethodAccessorInterface<Void>) DefaultAccessors.getDefaultAccessor(Void.TYPE);
		}
		return new VoidMethodAccessor(method, target);
	}

	Field doGetField(Class<?> c, String fieldName) {
		if (fieldName == null) {
			throw new IllegalArgumentException("fieldName must not be null");
		}
		try {
			return reflector.get().getField(c, fieldName);
		} catch (ReflectorException e) {
			if (log.logReflectorException()) {
				log.logReflectorException("reflector exception for " + prefix + "field " + fieldName + " of " + c, e);
			}
			return null;
		}
	}

	@SuppressWarnings("unchecked") // default accessor matches the requested type
	<T> FieldAccessorInterface<T> getFieldAccessor(Field field, Class<T> returnType, Object target, String fieldName, Class<?> targetDesc) {
		if (returnType == null) {
			throw new IllegalArgumentException("type must not be null");
		}
		if (field == null) {
			if (log.logNotFound()) {
				log.logNotFound(prefix + "field not found: " + fieldName + " of " + targetDesc);
			}
		} else {
			if (isAssignable(returnType, field.getType())) {
				return new ActualFieldAccessor<T>(field, target, DefaultAccessors.<T>getDefaultValue(returnType));
			}
			if (log.logNotFound()) {
				log.logNotFound("field " + field + " is not of type " + returnType.getName());
			}
		}
		return (FieldAccessorInterface<T>) DefaultAccessors.getDefaultAccessor(returnType);
	}

	/**
	 * A null type throws IllegalArgumentException, and a ReflectorException becomes null. The
	 * unchecked cast relies on the lookup being made on returnType itself.
	 */
	@SuppressWarnings("unchecked") // constructor belongs to the requested type
	<T> Constructor<T> doGetConstructor(Class<T> returnType, Class<?>[] signature) {
		if (returnType == null) {
			throw new IllegalArgumentException("type must not be null");
		}
		try {
			return (Constructor<T>) reflector.get().getConstructor(returnType, signature);
		} catch (ReflectorException e) {
			if (log.logReflectorException()) {
				log.logReflectorException("reflector exception for " + prefix + "constructor " + SignatureUtils.format(signature) + " of " + returnType, e);
			}
			return null;
		}
	}

	/**
	 * A missing constructor gets the fallback for targetDesc. For a reference type that is the
	 * null fallback, so newInstance returns null and exists returns false.
	 */
	@SuppressWarnings("unchecked") // default accessor matches the requested type
	<T> ConstructorAccessorInterface<T> getConstructorAccessor(Constructor<T> constructor, Object[] signature, Class<?> targetDesc) {
		if (constructor == null) {
			if (log.logNotFound()) {
				log.logNotFound(prefix + "constructor " + targetDesc.getName() + ".<init>" + SignatureUtils.format(signature) + " not found");
			}
			return (ConstructorAccessorInterface<T>) DefaultAccessors.getDefaultConstructor(targetDesc);
		}
		return new ActualConstructorAccessor<T>(constructor);
	}

	/**
	 * Accepts a wider requested type, and boxes a primitive actual type before a second check.
	 * Requested Integer.class or Object.class against actual int.class fails the first test, then
	 * passes via Integer.class.
	 */
	static boolean isAssignable(Class<?> specifiedType, Class<?> actualType) {
		return specifiedType.isAssignableFrom(actualType)
				|| (actualType.isPrimitive() && specifiedType.isAssignableFrom(DefaultAccessors.getWrapperClass(actualType)));
	}
}
