/*
 * Routes every print, println, write, flush and close call to an injecting stream, so output meant
 * for the original servlet stream passes through it. installHook reflectively looks for a field
 * named "dynatraceServletOutputStreamHook" on the original stream. If that field is empty, it
 * stores a new hook there; if it is already filled, it reuses the object found; if the field is
 * absent, it returns null. flushInternals later empties the same field before delegating to the
 * injecting stream, which detaches the hook from the original stream.
 */
package javax.servlet.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.impl.AbstractUemServletOutputStream;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;

public class DynatraceUemServletOutputStreamHook {

	/**
	 * Target of every forwarded call; this class keeps no buffer of its own.
	 */
	private final AbstractUemServletOutputStream injectingServletOutputStream;
	/**
	 * Kept only so that flushInternals can find the hook field on the same stream again.
	 */
	private final ServletOutputStream originalServletOutputStream;
	/**
	 * Fixed at construction and reused by every debug branch and by the transfer in writeStream.
	 */
	private final boolean logDebug;
	
	/**
	 * Private, so instances come only from installHook, which also stores each new instance in the
	 * hook field.
	 */
	private DynatraceUemServletOutputStreamHook(AbstractUemServletOutputStream injectingServletOutputStream, ServletOutputStream originalServletOutputStream, boolean logDebug) {
		this.injectingServletOutputStream = injectingServletOutputStream;
		this.originalServletOutputStream = originalServletOutputStream;
		this.logDebug = logDebug;
	}
	
	
	public void print(String str) throws IOException {
		injectingServletOutputStream.print(str);
	}

	public void print(char c) throws IOException {
		injectingServletOutputStream.print(c);
	}

	public void print(boolean b) throws IOException {
		injectingServletOutputStream.print(b);
	}

	public void print(int i) throws IOException {
		injectingServletOutputStream.print(i);
	}

	public void print(long l) throws IOException {
		injectingServletOutputStream.print(l);
	}

	public void print(float f) throws IOException {
		injectingServletOutputStream.print(f);
	}

	public void print(double d) throws IOException {
		injectingServletOutputStream.print(d);
	}

	public void println(String s) throws IOException {
		injectingServletOutputStream.println(s);
	}

	public void println(char c) throws IOException {
		injectingServletOutputStream.println(c);
	}

	public void println(boolean b) throws IOException {
		injectingServletOutputStream.println(b);
	}

	public void println(int i) throws IOException {
		injectingServletOutputStream.println(i);
	}

	public void println(long l) throws IOException {
		injectingServletOutputStream.println(l);
	}

	public void println(float f) throws IOException {
		injectingServletOutputStream.println(f);
	}

	public void println(double d) throws IOException {
		injectingServletOutputStream.println(d);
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

	public void write(byte b[], int off, int len) throws IOException {
		injectingServletOutputStream.write(b, off, len);
	}

	public void write(byte b[]) throws IOException {
		injectingServletOutputStream.write(b);
	}

	/**
	 * length is not passed on, so how many bytes are copied is up to
	 * IOUtils.transferInputStreamToOutputStream.
	 */
	public void writeStream(InputStream in, int length) throws IOException {
		IOUtils.transferInputStreamToOutputStream(in, injectingServletOutputStream, logDebug);
	}
	
	
	/**
	 * For example, if the field exists and is empty, a new hook wrapping
	 * injectingServletOutputStream is stored and returned. If it already holds a hook, that hook
	 * comes back and the injecting stream given here is not used. If there is no field, the result
	 * is null and nothing is stored.
	 */
	public static DynatraceUemServletOutputStreamHook installHook(ServletOutputStream originalServletOutputStream, AbstractUemServletOutputStream injectingServletOutputStream, boolean logDebug) {
		DynatraceUemServletOutputStreamHook hook = null;
		
		if (logDebug) {
			Logger.logDebugF("uem inject", "DynatraceUemServletOutputStream.installHook(originalServletOutputStream: '%s', injectingServletOutputStream: '%s')", new Object[]{Reflection.getObjectId(originalServletOutputStream), Reflection.getObjectId(injectingServletOutputStream)});
		}
		
		// The accessor may be null, or may report that the field does not exist, when the stream's
		// class lacks it; both cases take the same no-hook branch below.
		FieldAccessorInterface<Object> servletOutputStreamHookFieldAccessor = UemSensor
				.get()
				.getReflectiveInvoker()
				.getField(Object.class, originalServletOutputStream, "dynatraceServletOutputStreamHook");
		
		if (servletOutputStreamHookFieldAccessor != null && servletOutputStreamHookFieldAccessor.exists()) {

			/*
			 * It can be that something else already installed a hook before
			 * we install the hook, in such a case we will use the other hook
			 * instead of installing our own hook. 
			 */
			if (servletOutputStreamHookFieldAccessor.get() == null) {
				hook = new DynatraceUemServletOutputStreamHook(injectingServletOutputStream, originalServletOutputStream, logDebug);
				servletOutputStreamHookFieldAccessor.set(hook);
				
				if (logDebug) {
					Logger.logDebugF("uem inject", "DynatraceUemServletOutputStream.installHook - hook has been installed - %s", new Object[]{Reflection.getObjectId(hook)});
				}
			} else {
				if (logDebug) {
					Logger.logDebugF("uem inject", "DynatraceUemServletOutputStream.installHook - hook is already available - %s", new Object[]{Reflection.getObjectId(servletOutputStreamHookFieldAccessor.get())});
				}
				// The stored object is cast to this class, so a caller gets the earlier hook
				// together with its own injecting stream and debug setting.
				hook = (DynatraceUemServletOutputStreamHook)servletOutputStreamHookFieldAccessor.get();
			}
		} else {
			if (logDebug) {
				Logger.logDebug("uem inject", "DynatraceUemServletOutputStream.installHook - did not find field to install hook");
			}
		}
		
		return hook;
	}
	
	/**
	 * The hook field is cleared before the injecting stream flushes, so the boolean returned is
	 * whatever AbstractUemServletOutputStream.flushInternals reports.
	 */
	public boolean flushInternals() throws IOException { 
		
		if (logDebug) {
			Logger.logDebug("uem inject", "DynatraceUemServletOutputStream.flushInternals()");
		}
		
		FieldAccessorInterface<Object>servletOutputStreamHookFieldAccessor = UemSensor
				.get()
				.getReflectiveInvoker()
				.getField(Object.class, originalServletOutputStream, "dynatraceServletOutputStreamHook");
		
		
		// Once the field is null, a later installHook on the same original stream builds and
		// stores a fresh hook instead of returning this one.
		if ((servletOutputStreamHookFieldAccessor != null) && (servletOutputStreamHookFieldAccessor.exists())) {
			servletOutputStreamHookFieldAccessor.set(null);
		}
		
		return injectingServletOutputStream.flushInternals();
		
	}
}
