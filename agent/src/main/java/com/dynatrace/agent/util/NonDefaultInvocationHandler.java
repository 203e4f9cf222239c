/*
 * Base dynamic-proxy handler that routes each call one of three ways. Interface default methods
 * run through a reflectively built MethodHandles.Lookup. When a companion class named after the
 * declaring interface plus "$class" exists, calls go to its static methods. Everything else is
 * invoked on proxee. Platform APIs are reached only by reflection and cached in static volatile
 * fields on first use. When they are unavailable the default-method path is simply skipped.
 * Reflection failures mostly yield null or false, while exceptions thrown by the invoked target
 * are unwrapped and rethrown.
 */
package com.dynatrace.agent.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class provides dynamic proxy invocations that don't touch default methods.
 */
public abstract class NonDefaultInvocationHandler implements InvocationHandler {
    /**
     * Set after the first lookup attempt, so a missing Method.isDefault is not searched for again.
     */
    private static volatile boolean initializedDefault = false;
    private static volatile Method isDefault = null;

    private static volatile boolean initializedMethodHandles = false;
    private static volatile Constructor<?> lookup = null;
    /**
     * Holds the three-argument Lookup constructor, filled only when the two-argument one is not
     * declared; at most one of the pair is non-null.
     */
    private static volatile Constructor<?> lookup14 = null;
    private static volatile Method unreflectSpecial = null;
    private static volatile Method bindTo = null;
    private static volatile Method invokeWithArguments = null;

    protected final Object proxee;

    /**
     * Resolved from the first method this handler sees and then reused for every later method,
     * whichever interface declares it.
     */
    private boolean scalaDelegationClassInitialized;
    private Class<?> scalaDelegationClass;

    public NonDefaultInvocationHandler(Object proxee) {
        this.proxee = proxee;
        scalaDelegationClassInitialized = false;
        scalaDelegationClass = null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Default methods run the interface's own body against the proxy instead of being
        // forwarded to proxee.
        if (isDefault(method)) {
            return invokeDefault(proxy, method, args);
        }

        if (canTryDispatchForScala(method)) {
            try {
                // NoSuchMethodException means the companion has no static method for this
                // signature, so the call falls through to proxee.
                return dispatchForScala(proxy, method, args);
            } catch (NoSuchMethodException ex) {
                // fallthrough - ignore
            }
        }

        if (proxee != null) {
            try {
                return method.invoke(proxee, args);
            } catch (InvocationTargetException e) {
                // just unwrap the target exception
                throw e.getCause();
            }
        } else {
            return null;
        }
    }

    // Method.isDefault(), looked up reflectively
    private boolean isDefault(Method method) {
        initializeIsDefault();
        try {
            // Where Method.isDefault does not exist, every method counts as non-default.
            return isDefault != null ? ((Boolean)isDefault.invoke(method)).booleanValue() : false;
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore
        }
        return false;
    }

    private static void initializeIsDefault() {
        // Concurrent first calls may each perform the lookup; they store the same result.
        if (!initializedDefault && isDefault == null) {
            try {
                isDefault = Method.class.getMethod("isDefault");
            } catch (NoSuchMethodException e) {
                isDefault = null;
            } finally {
                initializedDefault = true;
            }
        }
    }

    // Uses the private MethodHandles$Lookup constructor, either <init>(Class, int) or <init>(Class, Class, int)
    private static Object invokeDefault(Object proxy, Method method, Object[] args) throws Throwable {
        initializeMethodHandles();
        try {
            final int modes = 0x01 | 0x02 | 0x04 | 0x08; // PUBLIC | PRIVATE | PROTECTED | PACKAGE
            Object myLookup;
            if (lookup != null) {
                myLookup = lookup.newInstance(method.getDeclaringClass(), modes);
            } else if (lookup14 != null) {
                // The second constructor argument is passed as null.
                myLookup = lookup14.newInstance(method.getDeclaringClass(), null, modes);
            } else {
                // Neither constructor is available, so the default method is not run and null is
                // returned.
                return null;
            }
            // unreflectSpecial, with the declaring interface as caller, gives a handle to that
            // interface's body. A virtual call on the proxy would re-enter invoke instead.
            Object handle = unreflectSpecial.invoke(myLookup, method, method.getDeclaringClass());
            handle = bindTo.invoke(handle, proxy);
            // args is wrapped so reflection passes it as the single Object[] parameter of
            // invokeWithArguments instead of spreading its elements.
            return invokeWithArguments.invoke(handle, new Object[] { args });
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // just unwrap the target exception
            throw e.getCause();
        } catch (InstantiationException e) {
            // ignore
        }
        return null;
    }

    private static void initializeMethodHandles() {
        // initializedMethodHandles is set only after every lookup succeeds, so after a failure
        // each later default-method call retries.
        if (!initializedMethodHandles) {
            try {
                final Class<?> lookupClass = Class.forName("java.lang.invoke.MethodHandles$Lookup");
                final Class<?> handleClass = Class.forName("java.lang.invoke.MethodHandle");
                unreflectSpecial = lookupClass.getMethod("unreflectSpecial", new Class<?>[] { Method.class, Class.class });
                bindTo = handleClass.getMethod("bindTo", new Class<?>[] { Object.class });
                invokeWithArguments = handleClass.getMethod("invokeWithArguments", new Class<?>[] { Object[].class });
                try {
                    lookup = lookupClass.getDeclaredConstructor(new Class<?>[] { Class.class, int.class });
                    // The constructor is not public, so it must be made accessible before
                    // newInstance can call it.
                    lookup.setAccessible(true);
                } catch (NoSuchMethodException n) {
                    // fine
                    lookup14 = lookupClass.getDeclaredConstructor(new Class<?>[] { Class.class, Class.class, int.class });
                    lookup14.setAccessible(true);
                }
                initializedMethodHandles = true;
            } catch (ClassNotFoundException e) {
                // ignore
            } catch (SecurityException e) {
                // ignore
            } catch (NoSuchMethodException e) {
                // ignore
            }
        }
    }

    private boolean canTryDispatchForScala(Method method) {
        initializeScalaDelegation(method);
        return scalaDelegationClass != null;
    }

    // Delegates to the static implementation in the trait's "$class" companion, passing the proxy as first argument
    private Object dispatchForScala(Object proxy, Method method, Object[] args) throws Throwable {
        final Class<?>[] parameterTypes = method.getParameterTypes();
        final Class<?>[] delegationParameterTypes = new Class<?>[1 + parameterTypes.length];
        // The static companion method takes the instance as an extra leading parameter. Example:
        // foo(int) on T is looked up as T$class.foo(T, int).
        delegationParameterTypes[0] = method.getDeclaringClass();
        System.arraycopy(parameterTypes, 0, delegationParameterTypes, 1, parameterTypes.length);
        final Method delegationMethod = scalaDelegationClass.getMethod(method.getName(), delegationParameterTypes);
        // args is null for methods without parameters
        final int argCount = args == null ? 0 : args.length;
        final Object[] delegationArgs = new Object[1 + argCount];
        delegationArgs[0] = proxy;
        if (args != null) {
            System.arraycopy(args, 0, delegationArgs, 1, argCount);
        }
        try {
            return delegationMethod.invoke(null, delegationArgs);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // just unwrap the target exception
            throw e.getCause();
        }
        // Reached when the reflective call fails with IllegalArgumentException or
        // IllegalAccessException. invoke then returns this null without trying proxee.
        return null;
    }

    private void initializeScalaDelegation(Method method) {
        if (!scalaDelegationClassInitialized) {
            try {
                // initialize=false loads the companion without running its static initializer,
                // using the declaring interface's class loader.
                scalaDelegationClass =
                    Class.forName(method.getDeclaringClass().getName() + "$class", false,
                        method.getDeclaringClass().getClassLoader());
            } catch (ClassNotFoundException cnfe) {
                scalaDelegationClass = null;
            } finally {
                // The flag is set even when the class is missing, so the lookup runs once per
                // handler.
                scalaDelegationClassInitialized = true;
            }
        }
    }
}
