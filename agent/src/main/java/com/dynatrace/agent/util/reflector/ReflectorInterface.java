package com.dynatrace.agent.util.reflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Core interface for reflection related classes. Provides basic reflective lookups, but no invocation capabilities.
 * <p>
 * Implementations are e.g. {@link Reflector} and {@link ExceptionBasedReflector}.
 */
public interface ReflectorInterface {

    /**
     * Retrieve a method with {@code name} from class {@code cls}.
     *
     * @return The desired method or {@code null} if the method was not found.
     */
    Method getMethod(Class<?> cls, String name);

    /**
     * Retrieve a method with {@code name} and the given parameter signature from class {@code cls}.
     *
     * @return The desired method or {@code null} if no method with the given signature was found.
     */
    Method getMethod(Class<?> cls, String name, Class<?>... params);

    /**
     * Retrieve a method with {@code name} and the given parameter signature from class {@code cls}.
     *
     * @return The desired method or {@code null} if no method with the given signature was found.
     */
    Method getMethod(Class<?> cls, String name, String... params);

    /**
     * Retrieve a field with {@code name} from class {@code cls}.
     *
     * @return The desired field or {@code null} if a field with the name was not found.
     */
    Field getField(Class<?> cls, String name);

    /**
     * Retrieve a constructor for the given class.
     *
     * @return The desired constructor for the class or {@code null} if the constructor could not be obtained.
     */
    Constructor<?> getConstructor(Class<?> cls);

    /**
     * Retrieve a constructor for the given class and signature.
     *
     * @return The desired constructor for the class and signature or {@code null} if the constructor could not be
     *         obtained.
     */
    Constructor<?> getConstructor(Class<?> cls, Class<?>... params);

    /**
     * A {@linkplain ReflectorInterface} accessing only public members.
     *
     * @return a public only {@linkplain ReflectorInterface}
     */
    ReflectorInterface publicOnly();
}
