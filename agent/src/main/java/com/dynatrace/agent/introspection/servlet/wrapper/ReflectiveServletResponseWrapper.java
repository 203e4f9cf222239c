/*
 * Gives the agent typed access to an untyped servlet response object. setHeader, isCommitted and
 * getStatus are called through reflection, while header and content-type reads go to a
 * ReflectiveServlet30Accessor built once in the constructor. Each reflective method is looked up
 * on the response's runtime class the first time it is needed and then cached next to a flag. The
 * flag starts true and turns false when the lookup finds nothing or an invocation throws. A false
 * flag is never reset, so every later call fails at once with NoSuchMethodException, or returns -1
 * for getStatus.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

public final class ReflectiveServletResponseWrapper implements ServletResponseWrapperInterface {

	/**
	 * Signature used to find setHeader(String, String); one shared array serves every instance.
	 */
	private static final Class<?>[] PARAMS_STRING_STRING = { String.class, String.class };
	
	/**
	 * Entry point for introspection: a null response yields null here, so the constructor's null
	 * check is not reached through this path.
	 */
	@IntrospectionCall
	public static ServletResponseWrapperInterface createInstance(Object response) {
		if (response == null) return null;
		if (DebugFlags.debugServletIntrospectionJava) Logger.logDebugF("servlet   ", "Creating ReflectiveServletResponseWrapper");
		return new ReflectiveServletResponseWrapper(response);
	}
	
	private final Object response; // the response
	private final ReflectiveServlet30Accessor servlet30Accessor;
	
	private ReflectiveServletResponseWrapper(Object response) {
		if (response == null) throw new NullPointerException();
		
		this.response = response;
		this.servlet30Accessor = new ReflectiveServlet30Accessor(response);
	}

	@Override
	public Object getAccessedObject() {
		return response;
	}
	
	/**
	 * True with a null setHeaderMethod means the lookup has not run yet, true with a cached method
	 * means usable, and false means unavailable for the life of this wrapper.
	 */
	private boolean hasSetHeaderMethod = true;
	private Method setHeaderMethod;
	
	/**
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 * @throws NoSuchMethodException 
	 * @see javax.servlet.http.HttpServletResponse#setHeader(String, String)
	 */
	public void setHeader(String name, String value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasSetHeaderMethod && setHeaderMethod == null) {
			setHeaderMethod = Reflection.findPublicMethod(response.getClass(), "setHeader", PARAMS_STRING_STRING);
			hasSetHeaderMethod = setHeaderMethod != null;
		}
		if (!hasSetHeaderMethod) throw new NoSuchMethodException();
		
		try {
			setHeaderMethod.invoke(response, name, value);
		} catch (InvocationTargetException e) {
			// A target exception or an access failure disables the method, so the next call throws
			// NoSuchMethodException without retrying, even though setHeaderMethod is still cached.
			hasSetHeaderMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasSetHeaderMethod = false;
			throw e;
		}	
	}

	private boolean hasIsResponseCommittedMethod = true;
	private Method isResponseCommittedMethod;

	/**
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 * @throws NoSuchMethodException 
	 * @see javax.servlet.ServletResponse#isCommitted()
	 */
	public boolean isCommitted() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasIsResponseCommittedMethod && isResponseCommittedMethod == null) {
			isResponseCommittedMethod = Reflection.findPublicMethod(response.getClass(), "isCommitted", Reflection.NO_PARAMS);
			hasIsResponseCommittedMethod = isResponseCommittedMethod != null;
		}
		if (!hasIsResponseCommittedMethod) throw new NoSuchMethodException();
		
		try {
			// The boxed result is cast and unboxed. Only InvocationTargetException and
			// IllegalAccessException disable the method; any other runtime error propagates and
			// leaves the flag unchanged.
			return (Boolean) (isResponseCommittedMethod.invoke(response, Reflection.NO_ARGUMENTS));
		} catch (InvocationTargetException e) {
			hasIsResponseCommittedMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasIsResponseCommittedMethod = false;
			throw e;
		}	
	}

	/**
	 * Header and content-type queries delegate to the accessor, which was created for this same
	 * response.
	 */
	@Override
	public Enumeration getHeaders(String name) {
		return servlet30Accessor.getHeaders(name);
	}

	@Override
	public Enumeration getHeaderNames() {
		return servlet30Accessor.getHeaderNames();
	}

	@Override
	public String getContentType() {
		return servlet30Accessor.getContentType();
	}

	private boolean hasGetStatusMethod = true;
	private Method getStatusMethod;

	/**
	 * @see javax.servlet.http.HttpServletResponse#getStatus()
	 */
	public int getStatus() throws InvocationTargetException, IllegalAccessException {
		if (hasGetStatusMethod && getStatusMethod == null) {
			getStatusMethod = Reflection.findPublicMethod(response.getClass(), "getStatus", Reflection.NO_PARAMS);
			hasGetStatusMethod = (getStatusMethod != null);
		}
		// Unlike setHeader and isCommitted, a missing getStatus is reported as -1 rather than as
		// an exception. For example, the first call on a response class without getStatus finds
		// nothing, clears the flag and returns -1. Every later call returns -1 as well, and so
		// does every call after a failed invocation.
		if (!hasGetStatusMethod) return -1;
		
		try {
			return (Integer) getStatusMethod.invoke(response, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetStatusMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetStatusMethod = false;
			throw e;
		}
	}

}
