/*
 * Performs uncached reflective lookups and turns failures into ReflectorException subtypes. Each
 * package-level entry point calls a private worker that returns the member or null. A LinkageError
 * becomes ReflectorLinkageException, an AccessControlException becomes
 * ReflectorAccessControlException and any other Exception becomes a plain ReflectorException.
 */
package com.dynatrace.agent.util.reflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessControlException;

/**
 * Utility class to retrieve reflective members without a cache and with possible exceptions, see
 * {@linkplain ExceptionBasedReflector}.
 */
abstract class ExceptionBasedReflectorUtils {
    static Method getMethod(final Class<?> cls, final String name, final Class<?>[] params, final boolean publicOnly) {
        // AccessControlException has to be caught before the general Exception clause, and
        // LinkageError is an Error, so it needs its own clause to be wrapped at all. A null cls
        // fails with NullPointerException inside the worker and surfaces as a plain
        // ReflectorException.
        try {
            return getMethod0(cls, name, params, publicOnly);
        } catch (LinkageError e) {
            throw new ReflectorLinkageException(e);
        } catch (AccessControlException e) {
            throw new ReflectorAccessControlException(e);
        } catch (Exception e) {
            throw new ReflectorException(e);
        }
    }

    private static Method getMethod0(final Class<?> cls, final String name, final Class<?>[] params, final boolean publicOnly) {
        try {
            // Class.getMethod sees public methods including inherited ones, so it is tried first;
            // the non-public search runs only after NoSuchMethodException.
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            // try non-public method only for non-interface classes
            if (!cls.isInterface() && !publicOnly) {
                Class<?> c = cls;
                // Walks up the superclass chain until getSuperclass returns null after Object; for
                // example, a private foo declared in A is found for B extends A on the second
                // pass, after B.getDeclaredMethod fails.
                while (c != null) {
                    try {
                        return c.getDeclaredMethod(name, params);
                    } catch (NoSuchMethodException e1) {
                        c = c.getSuperclass();
                    }
                }
            }
        }
        // Reached when nothing matched, including every interface or publicOnly miss; absence is
        // reported as null, not as an exception.
        return null;
    }

    static Field getField(final Class<?> cls, final String name, final boolean publicOnly) {
        try {
            return getField0(cls, name, publicOnly);
        } catch (LinkageError e) {
            throw new ReflectorLinkageException(e);
        } catch (AccessControlException e) {
            throw new ReflectorAccessControlException(e);
        } catch (Exception e) {
            throw new ReflectorException(e);
        }
    }

    private static Field getField0(final Class<?> cls, final String name, final boolean publicOnly) {
        try {
            // The public lookup also covers inherited public fields and interface constants before
            // the declared-field walk.
            return cls.getField(name);
        } catch (NoSuchFieldException e) {
            // try non-public field only for non-interface classes
            if (!cls.isInterface() && !publicOnly) {
                Class<?> c = cls;
                while (c != null) {
                    try {
                        return c.getDeclaredField(name);
                    } catch (NoSuchFieldException e1) {
                        c = c.getSuperclass();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the constructor of the given class with the given parameter signature.
     */
    static Constructor<?> getConstructor(final Class<?> cls, final Class<?>[] params, final boolean publicOnly) {
        try {
            return getConstructor0(cls, params, publicOnly);
        } catch (LinkageError e) {
            throw new ReflectorLinkageException(e);
        } catch (AccessControlException e) {
            throw new ReflectorAccessControlException(e);
        } catch (Exception e) {
            throw new ReflectorException(e);
        }
    }


    private static Constructor<?> getConstructor0(final Class<?> cls, final Class<?>[] params, final boolean publicOnly) {
        if (cls.isInterface()) {
            // interfaces have no constructor, early bail
            return null;
        }

        // Constructors are not inherited, so unlike methods and fields only cls itself is
        // searched, first for a public and then for any declared constructor.
        try {
            return cls.getConstructor(params);
        } catch (NoSuchMethodException e) {
            if (!publicOnly) {
                try {
                    return cls.getDeclaredConstructor(params);
                } catch (NoSuchMethodException e1) {
                }
            }
        }
        return null;
    }
}
