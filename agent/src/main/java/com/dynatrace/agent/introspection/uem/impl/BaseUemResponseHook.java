/*
 * Forwards header, status, content-type, content-length and buffer calls to a wrapped
 * HttpServletResponse, logging each call first when the verbose UEM debug flag is set. The target
 * response can be swapped with setResponse, and every later call goes to the new one.
 * setContentLengthLong is the only method that does more than delegate: it picks the int setter
 * for small values or a reflective setContentLengthLong for large ones. It falls back to a plain
 * header when the response class has no such method, and caches the outcome of that lookup in two
 * fields.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.UemSupportAlertHandler;
import com.dynatrace.agent.util.Reflection;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class BaseUemResponseHook implements UemResponseHook {
	private HttpServletResponse response;
	
	/**
	 * Starts true so the first reflective call looks the method up; it becomes false only when the
	 * lookup fails, after which the lookup is never retried.
	 */
	private boolean hasSetContentLengthLongMethod = true;
	/**
	 * Found once and kept for the life of this hook, including after setResponse swaps in another
	 * response object.
	 */
	private Method setContentLengthLongMethod = null;

	public BaseUemResponseHook(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * Replaces the target of every later delegated call; the cached reflective setter is not
	 * cleared here.
	 */
	public void setResponse(HttpServletResponse response) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.setResponse('%s')", new Object[] {response});
		this.response = response;
	}

	public void addHeader(String name, String value) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.addHeader('%s', '%s')", new Object[] {name, value});
		response.addHeader(name, value);
		
	}

	public void addIntHeader(String name, int value) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.addIntHeader('%s', %d)", new Object[] {name, value});
		response.addIntHeader(name, value);		
	}

	public void addDateHeader(final String name, final long date) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.addDateHeader('%s', %d)", new Object[] {name, date});
		response.addDateHeader(name, date);
	}
	
	public void setHeader(String name, String value) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.setHeader('%s', '%s')", new Object[] {name, value});
		response.setHeader(name, value);		
	}
	
	public void setIntHeader(String name, int value) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.setIntHeader('%s', %d)", new Object[] {name, value});
		response.setIntHeader(name, value);		
	}

	public void setDateHeader(String name, long date) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.setDateHeader('%s', %d)", new Object[] {name, date});
		response.setDateHeader(name, date);
	}
	
	public void setContentType(String contentType) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.setContentType('%s')", new Object[] {contentType});
		response.setContentType(contentType);
	}
	
	public void setContentLength(int contentLength) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.setContentLength('%d')", new Object[] { contentLength });
		response.setContentLength(contentLength);
	}
	
	public void setContentLengthLong(long contentLength) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.setContentLengthLong('%d')", new Object[] { contentLength });
		// Values below Integer.MAX_VALUE fit the int setter, e.g. 1000 goes to
		// setContentLength(1000). Integer.MAX_VALUE itself (2147483647) and larger values such as
		// 3000000000 take the reflective path.
		if (contentLength < Integer.MAX_VALUE) {
			setContentLength((int) contentLength);
		} else {
			setContentLengthLongReflective(contentLength);
		}
	}
	
	public void setStatus(int status) {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.setStatus('%d')", new Object[] { status });
		response.setStatus(status);		
	}
	
	public void reset() {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebug("uem       ", "BaseUemResponseHook.reset()");
		response.reset();
	}
	
	public void resetBuffer() {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebug("uem       ", "BaseUemResponseHook.resetBuffer()");
		response.resetBuffer();		
	}
	
	public void flushBuffer() throws IOException {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebug("uem       ", "BaseUemResponseHook.flushBuffer()");
		response.flushBuffer();
	}

	/**
	 * source is used only in the debug log; the stream comes straight from the wrapped response.
	 */
	public ServletOutputStream getOutputStream(Class<?> source) throws IOException {
		ServletOutputStream ret = response.getOutputStream();
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.getOutputStream('%s') ==> %s", new Object[] { source, ret});
		return ret;
	}
	
	public PrintWriter getWriter(Class<?> source) throws IOException {
		PrintWriter ret = response.getWriter();
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.getPrintWriter('%s') ==> %s", new Object[] { source, ret});
		return ret;
	}
	
	public boolean isCommitted() {
		boolean ret = response.isCommitted();
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebugF("uem       ", "BaseUemResponseHook.isCommitted() ==> %s", new Object[] { ret });
		return ret;
	}
	
	public HttpServletResponse getResponse() {
		return response;
	}
	
	@SuppressWarnings("unchecked")
	private void setContentLengthLongReflective(long contentLength) {
		// Looks the method up only while no method is cached and no failed lookup has been
		// recorded, so a miss is paid for at most once.
		if (hasSetContentLengthLongMethod && setContentLengthLongMethod == null) {
			setContentLengthLongMethod = Reflection.findMethod(getResponse().getClass(), "setContentLengthLong", new Class[] {long.class});
			hasSetContentLengthLongMethod = setContentLengthLongMethod != null;
		}
		if (setContentLengthLongMethod != null) {
			try {
				// The long is autoboxed to Long for invoke and unboxed for the long parameter.
				setContentLengthLongMethod.invoke(getResponse(), contentLength);
			}
			catch (Exception e) {
				// A failed invoke is only reported; no header fallback is attempted, so the
				// content length stays unset.
				UemSupportAlertHandler.reportInstrumentationProblem("exception calling 'setContentLengthLong(...) :" + e.getMessage(), 5, DebugFlags.debugUemIntrospectionJava);
			}
		} else {
			// Reached only when the response class has no setContentLengthLong(long); the length
			// is sent as a decimal header, e.g. "3000000000".
			setHeader("Content-Length", String.valueOf(contentLength));
		}
	}
	
	/**
	 * Calls a no-argument ensureContentLength on the wrapped response by name through the sensor's
	 * reflective invoker, so nothing here depends on which response class provides it.
	 */
	public void ensureContentLength() throws IOException {
		if (DebugFlags.debugUemIntrospectionVerboseJava) Logger.logDebug("uem       ", "BaseUemResponseHook.ensureContentLength()");
		
		// *** we use reflection here so we work independently from the ServletVersion
		UemSensor.get().getReflectiveInvoker().getVoidMethod(response, "ensureContentLength").invoke();
	}
}
