/*
 * Base class for the agent's servlet output streams, which write to a destination
 * ServletOutputStream that each subclass supplies. It implements the non-blocking part of
 * ServletOutputStream, isReady and setWriteListener, by calling the methods of the same name on
 * the destination through reflection. Whether debug logging is on is fixed at construction.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

public abstract class AbstractUemServletOutputStream extends ServletOutputStream {

    /**
     * Set once in the constructor; it gates all logging in this class.
     */
    protected final boolean logDebug;

    protected AbstractUemServletOutputStream(boolean logDebug) {
        this.logDebug = logDebug;
    }

    protected AbstractUemServletOutputStream(UemState originalState, UemAttribute uemAttribute) {
        this.logDebug = UemIntrospectionHelper.isDebug(uemAttribute);
        // The logged depth is the state's depth minus one; for example, a state at depth 3 logs
        // "at depth 2".
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.<init> at depth %d", new Object[]{Reflection.getObjectId(this), Integer.valueOf(originalState.getDepth() - 1)});
        }
    }

    protected abstract ServletOutputStream getDestination() throws IOException;

    public abstract ServletOutputStream getOriginalServletOutputStream() throws IOException;

    public abstract boolean flushInternals() throws IOException;

    @Override
    public final boolean isReady() {
        try {
            // The destination's isReady is reached by name through reflection; if getDestination
            // throws, the stream reports not ready.
            return (Boolean) Reflection.getPropertyValue(getDestination(), "isReady");
        } catch (IOException e) {
            if (logDebug) {
                Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "uem       ", "exception during AbstractUemServletOutputStream.isReady()", e);
            }
            return false;
        }
    }

    @Override
    public final void setWriteListener(WriteListener ev) {
        try {
            // If the destination cannot be obtained, the error goes to the listener through
            // onError, because setWriteListener cannot throw IOException.
            Reflection.invokePublicMethod(getDestination(), "setWriteListener", new Class[]{WriteListener.class}, new Object[]{ev});
        } catch (IOException e) {
            if (logDebug) {
                Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "uem       ", "exception during AbstractUemServletOutputStream.setWriteListener(...)", e);
            }
            ev.onError(e);
        }
    }

}
