package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.util.Reflection;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Common base class for the UEM ServletOutputStream wrappers.
 */
public abstract class AbstractUemServletOutputStream extends ServletOutputStream {

    /**
     * Decided once at construction so every later call logs, or stays silent, consistently.
     */
    protected final boolean logDebug;

    protected AbstractUemServletOutputStream(boolean logDebug) {
        this.logDebug = logDebug;
    }

    /**
     * Debug logging reports depth minus one, so state.getDepth() is expected to already count this
     * wrapper.
     */
    protected AbstractUemServletOutputStream(UemState state, UemAttribute uemAttribute) {
        logDebug = UemIntrospectionHelper.isDebug(uemAttribute);
        if (logDebug) {
            Logger.logDebugF("uem inject",
                "%s.<init> at depth %d",
                new Object[] { Reflection.getObjectId(this), Integer.valueOf(state.getDepth() - 1) });
        }
    }

    /**
     * Get the destination stream. It can either be the original, or an injection wrapper.
     *
     * @throws IOException on any kind of access to the destination stream
     */
    protected abstract ServletOutputStream getDestination() throws IOException;

    /**
     * Get the original {@link ServletOutputStream} this object is operating on. This might NOT be the same object
     * {@link #getDestination()} is returning.
     *
     * @throws IOException on any kind of access to the original stream
     */
    public abstract ServletOutputStream getOriginalServletOutputStream() throws IOException;

    /**
     * Flushes any buffered content to the underlying stream. Returns whether the flush was successful or not.
     */
    public abstract boolean flushInternals() throws IOException;

    // --------------------------------------------
    //                                SINCE SERVLET 3.1
    // --------------------------------------------
    //
    // The methods here were introduced in Servlet v3.1 - they are implemented generically via introspection.
    //

    public final boolean isReady() {
        try {
            // Called reflectively so the class also loads against containers older than Servlet
            // 3.1; a destination lacking isReady fails inside Reflection, not here.
            return (Boolean) Reflection.getPropertyValue(getDestination(), "isReady");
        } catch (IOException e) {
            // There was an exception in getting the destination stream
            if (logDebug) {
                Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "uem       ",
                    "exception during AbstractUemServletOutputStream.isReady()",
                    e);
            }
        }

        // May return false erroneously, but this is better than the destination stream being in an unknown / erroneous
        // state.
        return false;
    }

    /**
     * Like isReady, forwarded reflectively to avoid a compile-time dependency on Servlet 3.1.
     */
    public final void setWriteListener(WriteListener ev) {
        try {
            Reflection.invokePublicMethod(
                getDestination(), "setWriteListener", new Class[] { WriteListener.class }, new Object[] { ev });
        } catch (IOException e) {
            if (logDebug) {
                Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "uem       ",
                    "exception during AbstractUemServletOutputStream.setWriteListener(...)",
                    e);
            }
            // The listener learns of the failure through its own error callback, since this method
            // cannot throw IOException.
            ev.onError(e);
        }
    }
}
