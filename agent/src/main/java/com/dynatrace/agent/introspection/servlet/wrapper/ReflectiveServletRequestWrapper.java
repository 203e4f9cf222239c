/*
 * Lets agent code read and write a servlet request that it holds only as an Object, by calling the
 * request's accessors by name through reflection rather than through servlet API types. The static
 * createInstance is the entry point: it wraps a non-null request. Each accessor then looks up its
 * target method on the request's runtime class on first use, caches the Method in an instance
 * field, and invokes it. A paired boolean per accessor records whether that method is still
 * usable; once the boolean turns false, the accessor throws NoSuchMethodException without looking
 * up or invoking again. The two session accessors first call getSession(false) and then reflect on
 * the session object it returns.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

/**
 * Each instance holds one request plus its own Method cache and flags, so lookups are repeated for
 * every new wrapper. The only state shared across instances is the three static parameter-type
 * arrays.
 */
public final class ReflectiveServletRequestWrapper implements ServletRequestWrapperInterface {

	/**
	 * Parameter-type arrays passed to the method lookup are built once and reused by every
	 * instance. PARAMS_STRING matches getHeader(String), getAttribute(String),
	 * getParameterValues(String), getHeaders(String) and the session's getAttribute(String).
	 */
	private static final Class<?>[] PARAMS_STRING = Reflection.parameters(String.class);
	/**
	 * Uses the primitive boolean.class, so the lookup matches getSession(boolean) and not a
	 * variant taking Boolean.
	 */
	private static final Class<?>[] PARAMS_BOOLEAN = Reflection.parameters(boolean.class);
	/**
	 * Matches setAttribute(String, Object) for the setAttribute accessor.
	 */
	private static final Class<?>[] PARAMS_STRING_OBJECT = Reflection.parameters(String.class, Object.class);

	// java javax.servlet.http.HttpServletRequest
	private final Object request;

	/**
	 * Returns null for a null request instead of throwing, so callers must check the result. Each
	 * call builds a new wrapper, so no cached Method carries over from one request to the next.
	 */
	@IntrospectionCall
	public static ServletRequestWrapperInterface createInstance(Object request) {
		if (request == null) {
			return null;
		}

		// The log call, including the object id lookup, runs only when servlet introspection
		// debugging is switched on.
		if (DebugFlags.debugServletIntrospectionJava) {
			Logger.logDebugF("servlet   ", "Creating ReflectiveServletRequestWrapper for request ", //$NON-NLS-1$ //$NON-NLS-2$
					Reflection.getObjectId(request));
		}

		return new ReflectiveServletRequestWrapper(request);
	}

	/**
	 * Private, so instances come only from createInstance. The null check keeps the rule that
	 * request is never null, which every accessor relies on when it calls request.getClass() and
	 * invoke.
	 */
	private ReflectiveServletRequestWrapper(Object request) {
		if (request == null) {
			throw new NullPointerException();
		}
		this.request = request;
	}

	@Override
	public Object getAccessedObject() {
		// Returns the wrapped request itself, the same object that was passed to createInstance.
		return request;
	}

	/**
	 * Searches the runtime class of the request, so the result depends on that class exposing a
	 * public method with exactly these parameter types. A null return means the method was not
	 * found, and each accessor turns that into a false flag.
	 */
	private Method getMethod(final String name, final Class<?>[] parameterTypes) {
		return Reflection.findPublicMethod(request.getClass(), name, parameterTypes);
	}

	/**
	 * Stays true until a lookup returns null or an invoke fails. Together with getHeaderMethod it
	 * forms the flag-plus-cache pair that every accessor below repeats with its own fields.
	 */
	private boolean hasGetHeaderMethod = true;
	/**
	 * Filled by the first successful lookup and never cleared, even after the flag turns false.
	 */
	private Method getHeaderMethod;

	@Override
	public String getHeader(String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// The lookup runs only while the flag is true and nothing is cached, so a successful
		// lookup happens at most once per wrapper. For example, the first getHeader("Host") looks
		// up and caches the method, and a second call goes straight to invoke.
		if (hasGetHeaderMethod && getHeaderMethod == null) {
			getHeaderMethod = getMethod("getHeader", PARAMS_STRING); //$NON-NLS-1$
			// A null lookup result turns the flag false, so later calls skip the lookup and go
			// directly to the throw below.
			hasGetHeaderMethod = (getHeaderMethod != null);
		}

		// Throws with no message both when the method was never found and after an earlier invoke
		// failed, so the exception alone does not tell those two cases apart.
		if (!hasGetHeaderMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Passes name as the single argument. If the request returns something other than a
			// String, the ClassCastException is not caught here and the flag stays true.
			return (String) getHeaderMethod.invoke(request, name);
		} catch (InvocationTargetException e) {
			// An exception thrown by the request method itself also turns the flag false. One
			// failing call therefore makes every later getHeader on this wrapper throw
			// NoSuchMethodException, while this first exception is rethrown unchanged.
			hasGetHeaderMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			// An access failure is handled the same way: the flag is switched off and the
			// exception is rethrown.
			hasGetHeaderMethod = false;
			throw e;
		}
	}

	private boolean hasGetHeaderNamesMethod = true;
	private Method getHeaderNamesMethod;

	@Override
	public Enumeration getHeaderNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetHeaderNamesMethod && getHeaderNamesMethod == null) {
			// Looks up a method with no parameters; the cached Method is then invoked with
			// Reflection.NO_ARGUMENTS.
			getHeaderNamesMethod = getMethod("getHeaderNames", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetHeaderNamesMethod = (getHeaderNamesMethod != null);
		}

		if (!hasGetHeaderNamesMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Casts the result to the raw Enumeration type; the element type is not checked.
			return (Enumeration) getHeaderNamesMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetHeaderNamesMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetHeaderNamesMethod = false;
			throw e;
		}
	}

	private boolean hasGetMethodMethod = true;
	private Method getMethodMethod;

	@Override
	public String getMethod() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetMethodMethod && getMethodMethod == null) {
			// Resolves the request's own getMethod() through the private getMethod(String,
			// Class[]) helper, which is an overload of this accessor's name.
			getMethodMethod = getMethod("getMethod", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetMethodMethod = (getMethodMethod != null);
		}

		if (!hasGetMethodMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getMethodMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetMethodMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetMethodMethod = false;
			throw e;
		}
	}

	private boolean hasGetContextPathMethod = true;
	private Method getContextPathMethod;

	@Override
	public String getContextPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetContextPathMethod && getContextPathMethod == null) {
			// Uses the same lazy lookup-and-cache scheme for getContextPath.
			getContextPathMethod = getMethod("getContextPath", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetContextPathMethod = (getContextPathMethod != null);
		}

		if (!hasGetContextPathMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getContextPathMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetContextPathMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetContextPathMethod = false;
			throw e;
		}
	}

	private boolean hasGetQueryStringMethod = true;
	private Method getQueryStringMethod;

	@Override
	public String getQueryString() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetQueryStringMethod && getQueryStringMethod == null) {
			// Uses the same scheme; whatever getQueryString returns, including null, is passed
			// through.
			getQueryStringMethod = getMethod("getQueryString", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetQueryStringMethod = (getQueryStringMethod != null);
		}

		if (!hasGetQueryStringMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getQueryStringMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetQueryStringMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetQueryStringMethod = false;
			throw e;
		}
	}

	private boolean hasGetRequestURIMethod = true;
	private Method getRequestURIMethod;

	@Override
	public String getRequestURI() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetRequestURIMethod && getRequestURIMethod == null) {
			// Same scheme for getRequestURI.
			getRequestURIMethod = getMethod("getRequestURI", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetRequestURIMethod = (getRequestURIMethod != null);
		}

		if (!hasGetRequestURIMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getRequestURIMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetRequestURIMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetRequestURIMethod = false;
			throw e;
		}
	}

	private boolean hasGetRequestURLMethod = true;
	private Method getRequestURLMethod;

	@Override
	public StringBuffer getRequestURL() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetRequestURLMethod && getRequestURLMethod == null) {
			getRequestURLMethod = getMethod("getRequestURL", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetRequestURLMethod = (getRequestURLMethod != null);
		}

		if (!hasGetRequestURLMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Returns the StringBuffer object handed back by the request, cast to StringBuffer.
			return (StringBuffer) getRequestURLMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetRequestURLMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetRequestURLMethod = false;
			throw e;
		}
	}

	private boolean hasGetSessionMethod = true;
	private Method getSessionMethod;

	@Override
	public Object getSession(boolean create) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetSessionMethod && getSessionMethod == null) {
			// The primitive boolean parameter types select getSession(boolean) and not the
			// no-argument getSession().
			getSessionMethod = getMethod("getSession", PARAMS_BOOLEAN); //$NON-NLS-1$
			hasGetSessionMethod = (getSessionMethod != null);
		}

		if (!hasGetSessionMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Autoboxes create to Boolean for invoke, which unboxes it for the target. Passing
			// false asks only for an existing session, and a null return then means there is none.
			return getSessionMethod.invoke(request, create);
		} catch (InvocationTargetException e) {
			// A failing getSession also disables getSessionAttributeNames and getSessionAttribute,
			// because both call this method first and its NoSuchMethodException propagates to
			// them.
			hasGetSessionMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetSessionMethod = false;
			throw e;
		}
	}

	private boolean hasGetContentLengthMethod = true;
	private Method getContentLengthMethod;

	@Override
	public int getContentLength() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetContentLengthMethod && getContentLengthMethod == null) {
			getContentLengthMethod = getMethod("getContentLength", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetContentLengthMethod = (getContentLengthMethod != null);
		}

		if (!hasGetContentLengthMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// invoke boxes the int result as an Integer; the cast and auto-unboxing turn it back
			// into an int.
			return (Integer) getContentLengthMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetContentLengthMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetContentLengthMethod = false;
			throw e;
		}
	}

	private boolean hasGetProtocolMethod = true;
	private Method getProtocolMethod;

	@Override
	public String getProtocol() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetProtocolMethod && getProtocolMethod == null) {
			getProtocolMethod = getMethod("getProtocol", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetProtocolMethod = (getProtocolMethod != null);
		}

		if (!hasGetProtocolMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getProtocolMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetProtocolMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetProtocolMethod = false;
			throw e;
		}
	}

	private boolean hasGetServerNameMethod = true;
	private Method getServerNameMethod;

	@Override
	public String getServerName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetServerNameMethod && getServerNameMethod == null) {
			// Same lazy lookup-and-cache scheme for getServerName.
			getServerNameMethod = getMethod("getServerName", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetServerNameMethod = (getServerNameMethod != null);
		}

		if (!hasGetServerNameMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getServerNameMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetServerNameMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetServerNameMethod = false;
			throw e;
		}
	}

	private boolean hasGetSchemeMethod = true;
	private Method getSchemeMethod;

	@Override
	public String getScheme() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (hasGetSchemeMethod && getSchemeMethod == null) {
			// Same scheme for getScheme; only the order of the declared exceptions differs.
			getSchemeMethod = getMethod("getScheme", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetSchemeMethod = (getSchemeMethod != null);
		}

		if (!hasGetSchemeMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getSchemeMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetSchemeMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetSchemeMethod = false;
			throw e;
		}
	}

	private boolean hasGetServerPortMethod = true;
	private Method getServerPortMethod;

	@Override
	public int getServerPort() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (hasGetServerPortMethod && getServerPortMethod == null) {
			getServerPortMethod = getMethod("getServerPort", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetServerPortMethod = (getServerPortMethod != null);
		}

		if (!hasGetServerPortMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Unlike the other accessors, this one also catches IllegalArgumentException; it turns
			// the flag false before rethrowing.
			return (Integer) getServerPortMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (IllegalAccessException e) {
			hasGetServerPortMethod = false;
			throw e;
		} catch (IllegalArgumentException e) {
			hasGetServerPortMethod = false;
			throw e;
		} catch (InvocationTargetException e) {
			hasGetServerPortMethod = false;
			throw e;
		}
	}

	private boolean hasGetRemoteAddrMethod = true;
	private Method getRemoteAddrMethod;

	@Override
	public String getRemoteAddr() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetRemoteAddrMethod && getRemoteAddrMethod == null) {
			// Same scheme for getRemoteAddr.
			getRemoteAddrMethod = getMethod("getRemoteAddr", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetRemoteAddrMethod = (getRemoteAddrMethod != null);
		}

		if (!hasGetRemoteAddrMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getRemoteAddrMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetRemoteAddrMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetRemoteAddrMethod = false;
			throw e;
		}
	}

	private boolean hasGetAttributeMethod = true;
	private Method getAttributeMethod;

	@Override
	public Object getAttribute(String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetAttributeMethod && getAttributeMethod == null) {
			// Reads a request attribute; getSessionAttribute below reads from the session instead.
			getAttributeMethod = getMethod("getAttribute", PARAMS_STRING); //$NON-NLS-1$
			hasGetAttributeMethod = (getAttributeMethod != null);
		}

		if (!hasGetAttributeMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Returns the result as an Object with no cast. Per the servlet API, a missing
			// attribute gives null, and that null is passed through.
			return getAttributeMethod.invoke(request, name);
		} catch (InvocationTargetException e) {
			hasGetAttributeMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetAttributeMethod = false;
			throw e;
		}
	}

	private boolean hasGetAttributeNamesMethod = true;
	private Method getAttributeNamesMethod;

	@Override
	public Enumeration getAttributeNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetAttributeNamesMethod && getAttributeNamesMethod == null) {
			// Same scheme for getAttributeNames, with the result cast to a raw Enumeration.
			getAttributeNamesMethod = getMethod("getAttributeNames", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetAttributeNamesMethod = (getAttributeNamesMethod != null);
		}

		if (!hasGetAttributeNamesMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (Enumeration) getAttributeNamesMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetAttributeNamesMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetAttributeNamesMethod = false;
			throw e;
		}
	}

	private boolean hasGetParameterNamesMethod = true;
	private Method getParameterNamesMethod;

	@Override
	public Enumeration getParameterNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetParameterNamesMethod && getParameterNamesMethod == null) {
			// Same scheme for getParameterNames.
			getParameterNamesMethod = getMethod("getParameterNames", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetParameterNamesMethod = (getParameterNamesMethod != null);
		}

		if (!hasGetParameterNamesMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (Enumeration) getParameterNamesMethod.invoke(request, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetParameterNamesMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetParameterNamesMethod = false;
			throw e;
		}
	}

	private boolean hasGetParameterValuesMethod = true;
	private Method getParameterValuesMethod;

	@Override
	public String[] getParameterValues(String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetParameterValuesMethod && getParameterValuesMethod == null) {
			getParameterValuesMethod = getMethod("getParameterValues", PARAMS_STRING); //$NON-NLS-1$
			hasGetParameterValuesMethod = (getParameterValuesMethod != null);
		}

		if (!hasGetParameterValuesMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// A null result passes through, because casting null to String[] succeeds, so a
			// missing parameter yields null.
			return (String[]) getParameterValuesMethod.invoke(request, name);
		} catch (InvocationTargetException e) {
			hasGetParameterValuesMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetParameterValuesMethod = false;
			throw e;
		}
	}

	private boolean hasGetHeadersMethod = true;
	private Method getHeadersMethod;

	@Override
	public Enumeration getHeaders(String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetHeadersMethod && getHeadersMethod == null) {
			// Same scheme for getHeaders(String), returning every value of the named header as a
			// raw Enumeration.
			getHeadersMethod = getMethod("getHeaders", PARAMS_STRING); //$NON-NLS-1$
			hasGetHeadersMethod = (getHeadersMethod != null);
		}

		if (!hasGetHeadersMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (Enumeration) getHeadersMethod.invoke(request, name);
		} catch (InvocationTargetException e) {
			hasGetHeadersMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetHeadersMethod = false;
			throw e;
		}
	}

	private boolean hasGetSessionAttributeNamesMethod = true;
	private Method getSessionAttributeNamesMethod;

	@Override
	public Enumeration getSessionAttributeNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// we want to use getSession(false) without getSession(true), thus we use our own method here
		final Object session = getSession(false);
		// Returns null rather than throwing when there is no session. Because the call above uses
		// getSession(false), this method never creates a session.
		if (session == null) {
			return null;
		}
		if (hasGetSessionAttributeNamesMethod && getSessionAttributeNamesMethod == null) {
			// Looks the method up on the runtime class of the first session seen and caches it;
			// later sessions are invoked through that same Method.
			getSessionAttributeNamesMethod = Reflection.findPublicMethod(session.getClass(), "getAttributeNames", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetSessionAttributeNamesMethod = (getSessionAttributeNamesMethod != null);
		}

		if (!hasGetSessionAttributeNamesMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Invokes the cached method on the session object, not on the request.
			return (Enumeration) getSessionAttributeNamesMethod.invoke(session, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetSessionAttributeNamesMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetSessionAttributeNamesMethod = false;
			throw e;
		}
	}

	private boolean hasGetSessionAttributeMethod = true;
	private Method getSessionAttributeMethod;

	@Override
	public Object getSessionAttribute(String key) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// we want to use getSession(false) without getSession(true), thus we use our own method here
		final Object session = getSession(false);
		if (session == null) {
			return null;
		}
		if (hasGetSessionAttributeMethod && getSessionAttributeMethod == null) {
			// Same pattern as getSessionAttributeNames, this time looking up getAttribute(String)
			// on the session class.
			getSessionAttributeMethod = Reflection.findPublicMethod(session.getClass(), "getAttribute", PARAMS_STRING); //$NON-NLS-1$
			hasGetSessionAttributeMethod = (getSessionAttributeMethod != null);
		}

		if (!hasGetSessionAttributeMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Passes key as the attribute name and returns the session's value as an Object, or
			// null when the attribute is missing.
			return getSessionAttributeMethod.invoke(session, key);
		} catch (InvocationTargetException e) {
			hasGetSessionAttributeMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetSessionAttributeMethod = false;
			throw e;
		}
	}

	private boolean hasGetServletPathMethod = true;
	private Method getServletPathMethod;

	@Override
	public String getServletPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetServletPathMethod && getServletPathMethod == null) {
			// Same scheme for getServletPath.
			getServletPathMethod = getMethod("getServletPath", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetServletPathMethod = (getServletPathMethod != null);
		}

		if (!hasGetServletPathMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// Calling invoke with no trailing arguments passes an empty argument array, which fits
			// the no-parameter getServletPath.
			return (String) getServletPathMethod.invoke(request);
		} catch (InvocationTargetException e) {
			hasGetServletPathMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetServletPathMethod = false;
			throw e;
		}

	}

	private boolean hasGetPathInfoMethod = true;
	private Method getPathInfoMethod;

	@Override
	public String getPathInfo() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (hasGetPathInfoMethod && getPathInfoMethod == null) {
			// Same scheme for getPathInfo, also invoked without trailing arguments.
			getPathInfoMethod = getMethod("getPathInfo", Reflection.NO_PARAMS); //$NON-NLS-1$
			hasGetPathInfoMethod = (getPathInfoMethod != null);
		}

		if (!hasGetPathInfoMethod) {
			throw new NoSuchMethodException();
		}

		try {
			return (String) getPathInfoMethod.invoke(request);
		} catch (InvocationTargetException e) {
			hasGetPathInfoMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetPathInfoMethod = false;
			throw e;
		}

	}

	private boolean hasSetAttributeMethod = true;
	private Method setAttributeMethod;

	@Override
	public void setAttribute(String name, Object o) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		if (hasSetAttributeMethod && setAttributeMethod == null) {
			// Calls Reflection.findPublicMethod on request.getClass() directly, which is the same
			// lookup the getMethod helper performs.
			setAttributeMethod = Reflection.findPublicMethod(request.getClass(), "setAttribute", PARAMS_STRING_OBJECT); //$NON-NLS-1$
			hasSetAttributeMethod = (setAttributeMethod != null);
		}

		if (!hasSetAttributeMethod) {
			throw new NoSuchMethodException();
		}

		try {
			// The target returns void, so invoke's return value is ignored.
			setAttributeMethod.invoke(request, name, o);
		} catch (InvocationTargetException e) {
			hasSetAttributeMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasSetAttributeMethod = false;
			throw e;
		}
	}

	private boolean hasIsAsyncStartedMethod = true;
	private Method isAsyncStartedMethod;

	@Override
	public boolean isAsyncStarted() throws IllegalAccessException, InvocationTargetException {
		// Unlike the other accessors, a missing method does not lead to NoSuchMethodException
		// here, and the signature does not declare it.
		if (hasIsAsyncStartedMethod && isAsyncStartedMethod == null) {
			// A fresh empty Class array means the method takes no parameters.
			isAsyncStartedMethod = getMethod("isAsyncStarted", new Class<?>[0]); //$NON-NLS-1$
			hasIsAsyncStartedMethod = (isAsyncStartedMethod != null);
		}

		// we can simply return false if the method does not exist
		try {
			// The && short-circuits, so with no cached Method this returns false without invoking.
			// The test reads the cached Method rather than the flag, so after a failed invoke the
			// Method is still set and the next call invokes it again. The Boolean result is
			// unboxed.
			return ((isAsyncStartedMethod != null) && (Boolean) isAsyncStartedMethod.invoke(request));
		} catch (IllegalAccessException e) {
			hasIsAsyncStartedMethod = false;
			throw e;
		} catch (InvocationTargetException e) {
			hasIsAsyncStartedMethod = false;
			throw e;
		}
	}

	@Override
	public boolean hasAttributeSupport() {
		// Always returns true, reporting the attribute support provided by getAttribute,
		// getAttributeNames and setAttribute above.
		return true;
	}
}
