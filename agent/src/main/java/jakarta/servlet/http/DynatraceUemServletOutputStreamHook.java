/*
 * Connects an original ServletOutputStream to an injecting stream by storing an instance of this
 * class in a named field on the original stream, reached reflectively through the sensor's
 * invoker. installHook either stores a new instance there or returns the one already present, and
 * returns null when the stream has no such field. Once installed, every print, println and write
 * call forwards to the injecting stream. flushInternals empties the field before flushing the
 * injecting stream's internals.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.shaded.uem.impl.AbstractUemServletOutputStream;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class DynatraceUemServletOutputStreamHook {

    /**
     * All output goes here; the original stream is kept only so that flushInternals can find the
     * hook field again.
     */
    private final AbstractUemServletOutputStream injectingServletOutputStream;
    private final ServletOutputStream originalServletOutputStream;
    /**
     * Fixed at construction from the logDebug argument of the installHook call that created this
     * instance.
     */
    private final boolean logDebug;

    /**
     * Private so that instances come only from installHook, which also stores them in the stream's
     * field.
     */
    private DynatraceUemServletOutputStreamHook(AbstractUemServletOutputStream injectingServletOutputStream, ServletOutputStream originalServletOutputStream, boolean logDebug) {
        this.injectingServletOutputStream = injectingServletOutputStream;
        this.originalServletOutputStream = originalServletOutputStream;
        this.logDebug = logDebug;
    }

    public void print(String value) throws IOException {
        injectingServletOutputStream.print(value);
    }

    public void print(char value) throws IOException {
        injectingServletOutputStream.print(value);
    }

    public void print(boolean value) throws IOException {
        injectingServletOutputStream.print(value);
    }

    public void print(int value) throws IOException {
        injectingServletOutputStream.print(value);
    }

    public void print(long value) throws IOException {
        injectingServletOutputStream.print(value);
    }

    public void print(float value) throws IOException {
        injectingServletOutputStream.print(value);
    }

    public void print(double value) throws IOException {
        injectingServletOutputStream.print(value);
    }

    public void println(String value) throws IOException {
        injectingServletOutputStream.println(value);
    }

    public void println(char value) throws IOException {
        injectingServletOutputStream.println(value);
    }

    public void println(boolean value) throws IOException {
        injectingServletOutputStream.println(value);
    }

    public void println(int value) throws IOException {
        injectingServletOutputStream.println(value);
    }

    public void println(long value) throws IOException {
        injectingServletOutputStream.println(value);
    }

    public void println(float value) throws IOException {
        injectingServletOutputStream.println(value);
    }

    public void println(double value) throws IOException {
        injectingServletOutputStream.println(value);
    }

    public void write(int b) throws IOException {
        injectingServletOutputStream.write(b);
    }

    public void flush() throws IOException {
        injectingServletOutputStream.flush();
    }

    public void close() throws IOException {
        injectingServletOutputStream.close();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        injectingServletOutputStream.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        injectingServletOutputStream.write(b);
    }

    /**
     * contentLength is not used here; the whole input stream is copied into the injecting stream.
     */
    public void writeStream(InputStream inputStream, int contentLength) throws IOException {
        IOUtils.transferInputStreamToOutputStream(inputStream, injectingServletOutputStream, logDebug);
    }

    /**
     * Stores a hook in the "dynatraceServletOutputStreamHook" field of the original stream, or returns the one already stored there.
     */
    public static DynatraceUemServletOutputStreamHook installHook(ServletOutputStream originalServletOutputStream, AbstractUemServletOutputStream injectingServletOutputStream, boolean logDebug) {
        DynatraceUemServletOutputStreamHook servletOutputStreamHook = null;
        if (logDebug) {
            Logger.logDebugF("uem inject", "DynatraceUemServletOutputStream.installHook(originalServletOutputStream: '%s', injectingServletOutputStream: '%s')",
                    new Object[]{Reflection.getObjectId(originalServletOutputStream), Reflection.getObjectId(injectingServletOutputStream)});
        }
        // The field is looked up by name on the original stream object. A null accessor, or one
        // whose field does not exist, means the stream's class has no hook field.
        FieldAccessorInterface<Object> servletOutputStreamHookFieldAccessor = UemSensor.get().getReflectiveInvoker().getField(Object.class, originalServletOutputStream, "dynatraceServletOutputStreamHook");
        if (servletOutputStreamHookFieldAccessor == null || !servletOutputStreamHookFieldAccessor.exists()) {
            if (logDebug) {
                Logger.logDebug("uem inject", "DynatraceUemServletOutputStream.installHook - did not find field to install hook");
            }
            // Returning null tells the caller that no hook could be attached to this stream.
            return null;
        }
        // A new hook is created only when the field is empty. When a hook already exists it is
        // reused, and the injectingServletOutputStream and logDebug passed to this call are
        // ignored.
        if (servletOutputStreamHookFieldAccessor.get() == null) {
            servletOutputStreamHook = new DynatraceUemServletOutputStreamHook(injectingServletOutputStream, originalServletOutputStream, logDebug);
            servletOutputStreamHookFieldAccessor.set(servletOutputStreamHook);
            if (logDebug) {
                Logger.logDebugF("uem inject", "DynatraceUemServletOutputStream.installHook - hook has been installed - %s", new Object[]{Reflection.getObjectId(servletOutputStreamHook)});
            }
        } else {
            if (logDebug) {
                Logger.logDebugF("uem inject", "DynatraceUemServletOutputStream.installHook - hook is already available - %s", new Object[]{Reflection.getObjectId(servletOutputStreamHookFieldAccessor.get())});
            }
            servletOutputStreamHook = (DynatraceUemServletOutputStreamHook) servletOutputStreamHookFieldAccessor.get();
        }

        // Either the newly stored hook or the one found in the field, so two calls on the same
        // stream return the same instance until flushInternals clears it.
        return servletOutputStreamHook;
    }

    public boolean flushInternals() throws IOException {
        if (logDebug) {
            Logger.logDebug("uem inject", "DynatraceUemServletOutputStream.flushInternals()");
        }
        // The field is cleared before flushing, so a later installHook on the same stream stores a
        // new hook instead of returning this one.
        FieldAccessorInterface<Object> servletOutputStreamHookFieldAccessor = UemSensor.get().getReflectiveInvoker().getField(Object.class, originalServletOutputStream, "dynatraceServletOutputStreamHook");
        if (servletOutputStreamHookFieldAccessor != null && servletOutputStreamHookFieldAccessor.exists()) {
            servletOutputStreamHookFieldAccessor.set(null);
        }
        // The result is whatever the injecting stream's flushInternals reports. The field has
        // already been cleared, even if this call throws.
        return injectingServletOutputStream.flushInternals();
    }

}
