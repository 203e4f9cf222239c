package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.reflector.invoker.AbstractReflectiveInvoker;

public class CloneFactory {

    @SuppressWarnings("unchecked")
    public static <T> T createViaClone(T object, final AbstractReflectiveInvoker<Object> reflectiveInvoker) {
        if (!(object instanceof Cloneable)) {
            return null;
        }

        // clone is invoked reflectively because Object.clone is protected.
        Object dolly = reflectiveInvoker.invokeGetter(Object.class, object, "clone");
        if (dolly == null) {
            Logger.logDebug("flawfinder", "Failed to create clone (clone()-method returns null)");
            return null;
        }
        // Rejects the clone unless it is an instance of the original's class.
        if (!object.getClass().isInstance(dolly)) {
            Logger.logDebug("flawfinder", "Failed to create clone (wrong clone type)");
            return null;
        }
        try {
            // Because of erasure the cast does not check anything here, so this catch seldom
            // fires.
            return uncheckedCast(dolly);
        } catch (ClassCastException e) {
            if (DebugFlags.debugFlawFinderIntrospectionJava) {
                Logger.logException(Logger.LogLevel.DEBUG, "flawfinder", "Failed to create clone (ClassCastException)", e);
            }
        }
        return null;
    }

    private CloneFactory() {
    }

    /**
     * Casts the given object to {@code T} without a compile-time type check.
     *
     * @param dolly object to cast.
     * @param <T> type of the returned object.
     * @return the given object as {@code T}.
     */
    @SuppressWarnings("unchecked")
    private static <T> T uncheckedCast(Object dolly) {
        return (T)dolly;
    }
}
