package com.dynatrace.agent.util.reflector.invoker;

/**
 * This class allows to create accessors to methods, fields or constructors.
 */
public interface ReflectiveInvokerInterface<TargetType> {

	/**
	 * Method accessor factory method.
	 *
	 * @param returnType
	 *            expected method return class
	 * @param target
	 *            method target instance
	 * @param methodName
	 *            method name
	 * @return method accessor
	 */
	<T> MethodAccessorInterface<T> getMethod(Class<T> returnType, TargetType target, String methodName);

	/**
	 * Method accessor factory method.
	 *
	 * @param returnType
	 *            expected method return class
	 * @param target
	 *            method target instance
	 * @param methodName
	 *            method name
	 * @param signature
	 *            method parameters
	 * @return method accessor
	 */
	<T> MethodAccessorInterface<T> getMethod(Class<T> returnType, TargetType target, String methodName, Class<?>... signature);

	/**
	 * Method accessor factory method.
	 *
	 * @param returnType
	 *            expected method return class
	 * @param target
	 *            method target instance
	 * @param methodName
	 *            method name
	 * @param signature
	 *            method parameters
	 * @return method accessor
	 */
	<T> MethodAccessorInterface<T> getMethod(Class<T> returnType, TargetType target, String methodName, String... signature);

	/**
	 * 'void' Method accessor factory method.
	 *
	 * @param target
	 *            method target instance
	 * @param methodName
	 *            method name
	 * @return method accessor
	 */
	MethodAccessorInterface<Void> getVoidMethod(TargetType target, String methodName);

	/**
	 * 'void' Method accessor factory method.
	 *
	 * @param target
	 *            method target instance
	 * @param methodName
	 *            method name
	 * @param signature
	 *            method parameters
	 * @return method accessor
	 */
	MethodAccessorInterface<Void> getVoidMethod(TargetType target, String methodName, Class<?>... signature);

	/**
	 * 'void' Method accessor factory method.
	 *
	 * @param target
	 *            method target instance
	 * @param methodName
	 *            method name
	 * @param signature
	 *            method parameters
	 * @return method accessor
	 */
	MethodAccessorInterface<Void> getVoidMethod(TargetType target, String methodName, String... signature);

	/**
	 * Field accessor factory method.
	 * 
	 * @param type
	 *            expected field type
	 * @param target
	 *            field target instance
	 * @param fieldName
	 *            field name
	 * @return field accessor
	 */
	<T> FieldAccessorInterface<T> getField(Class<T> type, TargetType target, String fieldName);

	/**
	 * Constructor accessor factory method.
	 * 
	 * @param type
	 *            expected constructor type
	 * @return constructor accessor
	 */
	<T> ConstructorAccessorInterface<T> getConstructor(Class<T> type);

	/**
	 * Constructor accessor factory method.
	 * 
	 * @param type
	 *            expected constructor type
	 * @param signature
	 *            constructor parameters definition
	 * @return constructor accessor
	 */
	<T> ConstructorAccessorInterface<T> getConstructor(Class<T> type, Class<?>... signature);

	/**
	 * Create a nested instance for public access only
	 */
	ReflectiveInvokerInterface<TargetType> publicOnly();
}
