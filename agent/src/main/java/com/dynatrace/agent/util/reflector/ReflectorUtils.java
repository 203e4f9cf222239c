package com.dynatrace.agent.util.reflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.Arrays;

/**
 * Package-private class that provides reflection utility methods.
 */
abstract class ReflectorUtils {
	
	/**
	 * Use only public method signatures.
	 */
	static final boolean PUBLIC_ONLY_YES = true;
	/**
	 * Allow non-public methods or methods from superclasses.
	 */
	static final boolean PUBLIC_ONLY_NO = false;
	/**
	 * Internal method name of constructors.
	 */
	static final String CONSTRUCTOR_DEFAULT_SIGNATURE = "<init>";

	/**
	 * Method signature projection for working with classes.
	 */
	private static final SignatureProjection CLASS_PROJECTION = new SignatureProjection() {
		// Returns the array unchanged, so Class signatures are compared element by element with
		// Class.equals.
		public Object[] project(final Class<?>[] src) {
			return src;
		}
	};

	/**
	 * Method signature projection for working with strings.
	 */
	private static final SignatureProjection STRING_PROJECTION = new SignatureProjection() {
		// Converts each parameter type to its canonical name so that a String[] signature can be
		// compared with Arrays.equals.
		public Object[] project(final Class<?>[] src) {
			return SignatureUtils.project(src);
		}
	};

	/**
	 * Interface used to adapt a method signature to another format.
	 * The adaptation may keep the same type of information (class projection) or
	 * convert it to a completely different format (string projection).
	 * The resulting object type must have a proper equals() override.
	 */
	private interface SignatureProjection {

		/**
		 * Remaps given signature to another format.
		 * 
		 * @param src source method signature
		 * @return mapped method signature
		 */
		Object[] project(Class<?>[] src);

	}

	/**
	 * Returns the method with given name and signature from target class, or null if not found.
	 * 
	 * @param clazz target class
	 * @param methodName method name
	 * @param signature method signature
	 * @param publicOnly whether to search for public methods only or not
	 * @return method
	 */
	static Method getMethod(final Class<?> clazz, final String methodName, final Class<?>[] signature,
			final boolean publicOnly) {
		return getMethod(clazz, methodName, signature, CLASS_PROJECTION, publicOnly);
	}

	/**
	 * Returns the method with given name and signature from target class, or null if not found.
	 * 
	 * @param clazz target class
	 * @param methodName method name
	 * @param signature method signature
	 * @param publicOnly whether to search for public methods only or not
	 * @return method
	 */
	static Method getMethod(final Class<?> clazz, final String methodName, final String[] signature,
			final boolean publicOnly) {
		return getMethod(clazz, methodName, signature, STRING_PROJECTION, publicOnly);
	}

	/**
	 * Returns the method with given name and signature from target class, or null if not found.
	 * 
	 * @param clazz target class
	 * @param methodName method name
	 * @param signature method signature
	 * @param projection signature projection
	 * @param publicOnly whether to search for public methods only or not
	 * @return method
	 */
	private static Method getMethod(final Class<?> clazz, final String methodName, final Object[] signature,
			final SignatureProjection projection, final boolean publicOnly) {
		// Narrows failures to reflector exceptions: linkage errors, access-control denials and any
		// other exception each map to their own type, so callers can tell them apart.
		try {
			return getMethod0(clazz, methodName, signature, projection, publicOnly);
		} catch (final LinkageError error) {
			// LinkageError is an Error, so the Exception catch below would not see it; it needs
			// this separate handler.
			throw new ReflectorLinkageException(error);
		} catch (final AccessControlException e) {
			// This catch must come before the Exception catch, because AccessControlException is
			// itself an Exception and would otherwise be wrapped as a plain ReflectorException.
			throw new ReflectorAccessControlException(e);
		} catch (final Exception e) {
			throw new ReflectorException(e);
		}
	}

	/**
	 * Helper method for retrieving the method corresponding to given parameters.
	 * 
	 * @param clazz target class
	 * @param methodName method name
	 * @param signature method signature
	 * @param projection signature projection
	 * @param publicOnly whether to search for public methods only or not
	 * @return method
	 */
	private static Method getMethod0(final Class<?> clazz, final String methodName, final Object[] signature,
			final SignatureProjection projection, final boolean publicOnly) {
		// try to find a public method
		Method method = findMethod(methodName, signature, projection, clazz.getMethods());
		// getMethods covers public methods, including inherited ones and, for interfaces,
		// superinterface members, so a hit here ends the search.
		if (method != null) {
			return method;
		}
		// if publicly visible methods only shall be find or if we have an interface to search in, stop here
		if (publicOnly || clazz.isInterface()) {
			return null;
		}
		// if no luck so far search for a matching non-public method
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			method = findMethod(methodName, signature, projection, c.getDeclaredMethods());
			if (method != null) {
				return method;
			}
		}
		// dammit, didn't find a damn thing
		return null;
	}

	/**
	 * Returns the field with given name from target class, or null if not found.
	 * 
	 * @param clazz target class
	 * @param fieldName field name
	 * @param publicOnly whether to search for public fields only or not
	 * @return field
	 */
	static Field getField(final Class<?> clazz, final String fieldName, final boolean publicOnly) {
		try {
			return getField0(clazz, fieldName, publicOnly);
		} catch (final LinkageError error) {
			throw new ReflectorLinkageException(error);
		} catch (final AccessControlException e) {
			throw new ReflectorAccessControlException(e);
		} catch (final Exception e) {
			throw new ReflectorException(e);
		}
	}

	/**
	 * Returns the field with given name from target class, or null if not found.
	 * 
	 * @param clazz target class
	 * @param fieldName field name
	 * @param publicOnly whether to search for public fields only or not
	 * @return field
	 */
	private static Field getField0(final Class<?> clazz, final String fieldName, final boolean publicOnly) {
		// try to find a public field
		Field field = findField(fieldName, clazz.getFields());
		// getFields finds public fields from the class, its superclasses and its interfaces.
		if (field != null) {
			return field;
		}
		// if publicly visible fields only shall be find or if we have an interface to search in, stop here
		if (publicOnly || clazz.isInterface()) {
			return null;
		}
		// if no luck so far search for a matching non-public field
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			field = findField(fieldName, c.getDeclaredFields());
			if (field != null) {
				return field;
			}
		}
		// dammit, didn't find a damn thing
		return null;
	}

	/**
	 * Returns the constructor for given class and signature, or null if not found.
	 * 
	 * @param clazz target class
	 * @param signature constructor signature
	 * @param publicOnly whether to search for public constructors only or not
	 * @return constructor
	 */
	static Constructor<?> getConstructor(final Class<?> clazz, final Class<?>[] signature, final boolean publicOnly) {
		try {
			return getConstructor0(clazz, signature, publicOnly);
		} catch (final LinkageError error) {
			throw new ReflectorLinkageException(error);
		} catch (final AccessControlException e) {
			throw new ReflectorAccessControlException(e);
		} catch (final Exception e) {
			throw new ReflectorException(e);
		}
	}

	/**
	 * Returns the constructor for given class and signature, or null if not found.
	 * 
	 * @param clazz target class
	 * @param signature constructor signature
	 * @param publicOnly whether to search for public constructors only or not
	 * @return constructor
	 */
	private static Constructor<?> getConstructor0(final Class<?> clazz, final Object[] signature,
			final boolean publicOnly) {
		// Interfaces can't have constructors
		if (clazz.isInterface()) {
			return null;
		}
		// try to find a public constructor
		Constructor<?> c = findConstructor(signature, clazz.getConstructors());
		if (c != null) {
			return c;
		}
		// if public only constructor shall be returned stop here
		if (publicOnly) {
			return null;
		}
		// try to find a non-public constructor
		return findConstructor(signature, clazz.getDeclaredConstructors());
	}

	/**
	 * Finds a method in given list that matches the given name and signature.
	 * 
	 * @param methodName method name to find
	 * @param signature method signature to find (projected)
	 * @param projection signature projection
	 * @param methods list of methods to search
	 * @return method, or null if not found
	 */
	private static Method findMethod(final String methodName, final Object[] signature,
			final SignatureProjection projection, final Method[] methods) {
		// Returns the first match in array order. Reflection arrays have no guaranteed order, so
		// if an overriding and a bridge method share name and types, either may be returned.
		for (final Method method : methods) {
			if (methodName.equals(method.getName())
					&& Arrays.equals(signature, projection.project(method.getParameterTypes()))) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Finds a field in given list that matches the given name.
	 * 
	 * @param fieldName field name to find
	 * @param fields list of fields to search
	 * @return field, or null if not found
	 */
	private static Field findField(final String fieldName, final Field[] fields) {
		for (final Field field : fields) {
			if (fieldName.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Finds a constructor in given list that matches the given signature.
	 * 
	 * @param signature constructor signature to find
	 * @param constructors list of constructors to search
	 * @return constructor, or null if not found
	 */
	private static Constructor<?> findConstructor(final Object[] signature, final Constructor<?>[] constructors) {
		for (final Constructor<?> constructor : constructors) {
			// The signature is compared by plain element equality with no projection, so only
			// Class elements can ever match.
			if (Arrays.equals(signature, constructor.getParameterTypes())) {
				return constructor;
			}
		}
		return null;
	}

}
