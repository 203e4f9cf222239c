package com.dynatrace.agent.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class-related utility functions.
 *
 */
public final class ClassUtils {
	
	/**
	 * Checks whether the class (or one of its super classes or implemented interfaces) matches the
	 * expected class name.
	 * @param clazz the class to check
	 * @param className the class name that is expected
	 * @return {@code true} if the class is assignment compatible with the expected class name,
	 * 		{@code false} otherwise
	 */
    public static boolean isSubtypeOf(Class<?> clazz, String className) {
        if (clazz == null) {
            return false;
        }
        if (clazz.getName().equals(className)) {
            return true;
        }
        // Null superclass (Object or interfaces) ends the recursion through the null check above.
        if (isSubtypeOf(clazz.getSuperclass(), className)) {
            return true;
        }
        for (Class<?> interfaze : clazz.getInterfaces()) {
            if (isSubtypeOf(interfaze, className)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Searches the interfaces implemented by the class (or one of its super classes or super interfaces)
     * for one matching the expected interface name.
     * @param clazz the class to check
     * @param interfaceClassName the interface name that is expected
     * @return class object representing the found interface, {@code null} otherwise
     */
    public static Class<?> findImplementedInterface(final Class<?> clazz, final String interfaceClassName) {
    	if (clazz == null || interfaceClassName == null) {
    		return null;
    	}
    	for (final Class<?> ifClazz : clazz.getInterfaces()) {
    		if (ifClazz.getName().equals(interfaceClassName)) {
    			return ifClazz;
    		}
    		// Searches super-interfaces depth-first before moving on to the superclass.
    		final Class<?> foundInterface = findImplementedInterface(ifClazz, interfaceClassName);
    		if (foundInterface != null) {
    			return foundInterface;
    		}
    	}
    	return findImplementedInterface(clazz.getSuperclass(), interfaceClassName);
    }
    
    /**
     * Goes through the list of interface names and checks whether clazz implements one of them.
     * 
     * @param clazz the class to check.
     * @param interfaceClassNames the list of interfaces that is to be checked.
     * @return the interface class object, or {@code null} if not found.
     */
    public static Class<?> findFirstImplementedInterface(final Class<?> clazz, String... interfaceClassNames) {
    	if (interfaceClassNames == null) {
    		return null;
    	}
    	for (String interfaceClassName : interfaceClassNames) {
    		final Class<?> foundClass = findImplementedInterface(clazz, interfaceClassName);
    		if (foundClass != null) {
    			return foundClass;
    		}
    	}
    	return null;
    }
	
	/**
	 * Validates the {@code implementation} class. All abstract methods of {@code iface} are
	 * checked for an implementation.
	 * 
	 * @param implementation the class that is supposed to implement {@code iface}.
	 * @param iface the interface that is to be implemented.
	 * @throws IllegalArgumentException if {@code iface} is not implemented correctly.
	 */
	public static void validate(Class<?> implementation, Class<?> iface) {
		// Uses only public methods, and parameter types must match exactly; a covariant or
		// generic-erased signature is not accepted.
		for (Method ifaceMethod : iface.getMethods()) {
			if (Modifier.isAbstract(ifaceMethod.getModifiers())) {
				Method implMethod = findImplementation(implementation, ifaceMethod);
				if (implMethod == null) {
					throw new IllegalArgumentException("Did not find implementation for " + ifaceMethod);
				}
			}
		}
	}
	
	/**
	 * Extracts the package name out of the supplied class name.
	 * 
	 * @param className the name of the class
	 * @return the package name.
	 */
	public static String getPackageName(String className) {
		if (className == null) {
			return "";
		}
		// Strips the "[L" of a one-dimensional object array name, e.g. "[Ljava.lang.String;" gives
		// "java.lang"; deeper arrays are not handled.
		if (className.startsWith("[L")) {
			className = className.substring(2);
		}
		
		int pos = className.lastIndexOf('.');
		return pos != -1 ? className.substring(0, pos) : "";
	}
	
	/**
	 * Finds the implementation method of the specified interface method.
	 * 
	 * @param implementation the class that is supposed to implement {@code method}.
	 * @param ifaceMethod the method to find
	 * @return the found implementation method or {@code null} if not found.
	 */
	private static Method findImplementation(Class<?> implementation, Method ifaceMethod) {
		for (Method implMethod : implementation.getMethods()) {
			if (isImplementation(implMethod, ifaceMethod)) {
				return implMethod;
			}
		}
		return null;
	}
	
	private static boolean isImplementation(Method implMethod, Method ifaceMethod) {
		if (Modifier.isAbstract(implMethod.getModifiers())) {
			return false;
		}
		if (!implMethod.getName().equals(ifaceMethod.getName())) {
			return false;
		}
		Class<?>[] implParams = implMethod.getParameterTypes();
		Class<?>[] ifaceParams = ifaceMethod.getParameterTypes();
		if (implParams.length != ifaceParams.length) {
			return false;
		}
		for (int i = 0; i < implParams.length; ++i) {
			if (implParams[i] != ifaceParams[i]) {
				return false;
			}
		}
		return true;
	}
}
