package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.AgentOptions;

import java.io.Closeable;

/**
 * Adapts the class loader of the current thread when used in a try-with-resource context, resets it afterwards.
 */
public class AdaptContextClassLoader implements Closeable {

    /**
     * True, if we need to reset the context class loader to <code>null</code> at the end.
     */
    private final boolean doReset;

    /**
     * Sets the system class loader as context class loader if the current thread has none.
     */
    public AdaptContextClassLoader() {
        if (AgentOptions.optionDisablePmiContextClassLoaderFixJava) {
            doReset = false;
            return;
        }
        // Only a missing loader is replaced, so an existing context class loader is never
        // overwritten or later cleared.
        doReset = Thread.currentThread().getContextClassLoader() == null;
        if (doReset) {
            // The system class loader is installed so PMI code that looks up classes through the
            // context loader can still find them while this object is open.
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        }
    }

    /**
     * Resets the context class loader to <code>null</code> if it was set by the constructor.
     */
    @Override
    public void close() {
        // The previous loader is known to be null, because the constructor set one only in that
        // case.
        if (doReset) {
            Thread.currentThread().setContextClassLoader(null);
        }
    }
}
