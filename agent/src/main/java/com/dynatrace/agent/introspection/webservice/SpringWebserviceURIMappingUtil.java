package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Utility methods for looking up Spring webservice mapping annotations.
 */
final class SpringWebserviceURIMappingUtil {

    /**
     * Private constructor: the class holds only static lookups.
     */
    private SpringWebserviceURIMappingUtil() { }
    
    /**
     * Finds the annotation instance on the class, searching its interfaces
     * and superclasses as well.
     *
     * @param clazz the class of the endpoint
     * @param primaryName the name of the annotation to look for first
     * @param alternateNames a list of annotation names to look for later
     * @return the annotation instance for the controller or null
     */
    static Annotation getAnnotation(Class<?> clazz, String primaryName, String[] alternateNames) {
        // A null class ends the recursion, which is reached via getSuperclass of Object or an
        // interface.
        if (clazz == null) {
            return null;
        }
        // Only declared annotations are checked for the primary name. The alternates are checked
        // through getAnnotations, which also includes inherited annotations.
        Annotation targetAnnotation = getDeclaredAnnotation(clazz, primaryName);
        if (targetAnnotation != null) {
            return targetAnnotation;
        }
        targetAnnotation = getFirstAnnotation(clazz, alternateNames);
        if (targetAnnotation != null) {
            return targetAnnotation;
        }
        // Search order is depth-first: the class itself, then each interface and its
        // super-interfaces, then the superclass chain.
        for (Class<?> interfaze : clazz.getInterfaces()) {
            targetAnnotation = getAnnotation(interfaze, primaryName, alternateNames);
            if (targetAnnotation != null) {
                return targetAnnotation;
            }
        }
        return getAnnotation(clazz.getSuperclass(), primaryName, alternateNames);
    }

    /**
     * Calls {@link Class#getDeclaredAnnotations()} and then searches for a specified
     * annotation.
     *
     * @param clazz the class to search
     * @param name the name of the annotation
     */
    private static Annotation getDeclaredAnnotation(Class<?> clazz, String name) {
        return findAnnotation(clazz.getDeclaredAnnotations(), name);
    }

    /**
     * Looks through a list of {@link Annotation}s for one of a specified name.
     * 
     * @param haystack the annotations
     * @param needle the name to find
     * @return the annotation with the specified name, or null if not found
     */
    private static Annotation findAnnotation(Annotation[] haystack, String needle) {
        for (Annotation straw : haystack) {
            // Matching is by fully qualified name and not by Class identity, so annotation types
            // loaded by another class loader still match.
            if (straw.annotationType().getName().equals(needle)) {
                return straw;
            }
        }
        return null;
    }

    /**
     * Finds the annotation instance on the given method, searching the
     * interfaces and superclasses of the class as well.
     *
     * @param clazz class to search in
     * @param method the method represented by the {@link Method} object
     * @param primaryName the name of the annotation to look for first
     * @param alternateNames a list of annotation names to look for later
     * @return the annotation instance for the controller or null
     */
    static Annotation getAnnotation(Class<?> clazz, Method method,
            String primaryName, String[] alternateNames) {
        return getMethodAnnotation(clazz, method.getName(), method.getParameterTypes(),
                primaryName, alternateNames);
    }

    /**
     * Finds the annotation instance on the method with the given name and
     * parameters, searching the interfaces and superclasses of the class as well.
     *
     * @param clazz class to search in
     * @param methodName the name of the method
     * @param methodParams the arguments
     * @param primaryName the name of the annotation to look for first
     * @param alternateNames a list of annotation names to look for later
     * @return the annotation instance for the controller or null
     */
    static Annotation getMethodAnnotation(Class<?> clazz, String methodName,
            Class<?>[] methodParams, String primaryName, String[] alternateNames) {
        // A null class ends the search up the hierarchy.
        if (clazz == null) {
            return null;
        }
        // The method must be declared in this exact class with exactly these parameter types.
        // Overloads and widened parameter types do not match.
        Method method = findDeclaredMethodInCurrentClass(clazz, methodName, methodParams);
        Annotation targetAnnotation = null;
        if (method != null) {
            targetAnnotation = getDeclaredAnnotation(method, primaryName);
            if (targetAnnotation != null) {
                return targetAnnotation;
            }
            targetAnnotation = getFirstAnnotation(method, alternateNames);
            if (targetAnnotation != null) {
                return targetAnnotation;
            }
        }
        for (Class<?> interfaze : clazz.getInterfaces()) {
            targetAnnotation = getMethodAnnotation(interfaze, methodName, methodParams,
                    primaryName, alternateNames);
            if (targetAnnotation != null) {
                return targetAnnotation;
            }
        }
        // Superclasses are checked after interfaces, so an interface annotation wins over one on
        // an overridden superclass method.
        return getMethodAnnotation(
                clazz.getSuperclass(), methodName, methodParams,
                primaryName, alternateNames);
    }
    
    /**
     * Safely calls {@link Class#getDeclaredMethod(String, Class[])}.
     *
     * @param clazz the class to search in
     * @param methodName the name of the method to find
     * @param parameterTypes the parameter types of the method to find
     * @return the {@link Method} instance that was found or null
     */
    private static Method findDeclaredMethodInCurrentClass(Class<?> clazz,
            String methodName, Class<?>[] parameterTypes) {
        try {
            return clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Throwable t) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "webservice",
                    "Unexpected exception while searching for mapping annotated method", t);
            return null;
        }
    }

    /**
     * Calls {@link Method#getDeclaredAnnotations()} and then searches for a specified
     * annotation.
     *
     * @param method the method to search
     * @param name the name of the annotation
     */
    private static Annotation getDeclaredAnnotation(Method method, String name) {
        return findAnnotation(method.getDeclaredAnnotations(), name);
    }

    /**
     * Returns the first annotation that is found to match a name from the names array.
     * 
     * @param clazz the class to search
     * @param names possible names of the annotation
     */
    private static Annotation getFirstAnnotation(Class<?> clazz, String[] names) {
        return getFirstAnnotation(clazz.getAnnotations(), names);
    }

    /**
     * Returns the first annotation that is found to match a name from the names array.
     * 
     * @param method the method to search
     * @param names possible names of the annotation
     */
    private static Annotation getFirstAnnotation(Method method, String[] names) {
        return getFirstAnnotation(method.getAnnotations(), names);
    }

    /**
     * Returns the first annotation that is found to match a name from the names array.
     * 
     * @param annos all annotations
     * @param names possible names of the annotation
     */
    private static Annotation getFirstAnnotation(Annotation[] annos, String[] names) {
        for (Annotation anno : annos) {
            // Annotation order has priority over name order: the first annotation that matches any
            // name is returned.
            for (String name : names) {
                if (anno.annotationType().getName().equals(name)) {
                    return anno;
                }
            }
        }
        return null;
    }

}
