/*
 * Attaches the agent's response handling to a servlet AsyncContext when a request goes
 * asynchronous. RequestStartAsync marks the request's UemState as async and registers a proxy
 * AsyncListener, guarded by a boolean flag on the context. When the request ends, the listener
 * flushes pending agent injection. introspectAsyncContext then picks a strategy. Either it
 * installs the injector on the context's response in place, or it swaps the response stored in a
 * field of the context for an AgentInjectingResponseWrapper. The field lookup is cached per
 * context class in an LRU cache shared by the singleton instance, and the cache is cleared on
 * every UEM configuration change.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.util.LRUCache;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.MakeAccessible;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AsyncContext introspection class for uem.
 */
public class AsyncContextIntrospection implements Reference.ReferenceChangeListener<UemConfiguration> {

	/**
	 * Registers an async listener on the AsyncContext and introspects it.
	 *
	 * @param sensors The current sensor config bitmask.
	 * @param tagO The current TraceTag.
	 * @param asyncContext The AsyncContext object.
	 */
	public static void RequestStartAsync(long sensors, Object tagO, Object asyncContext, boolean isRequestInstrumentationEnabled, boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled) {

		// Without a trace tag there is no UemState to work with, and without a context there is
		// nothing to attach to, so both cases end silently.
		if(tagO == null || asyncContext == null) {
			return;
		}

		TraceTag tag = (TraceTag)tagO;
		UemState uemState = UemSensor.getState(tag);
		if(uemState == null) {
			return;
		}
		// The async mark is set before the traced check, so a repeated startAsync on the same
		// request still records it.
		uemState.isAsync = true;
		boolean logDebug = UemIntrospectionHelper.isDebug(null);
		if (logDebug) {
			Logger.logDebugF("uem       ", "attempt to register async listener on context %s", Reflection.getObjectId(asyncContext));
		}

		// Context has already been traced, do not register to it
		try {
			// A context already carrying a listener returns here before introspectAsyncContext, so
			// a second startAsync neither stacks listeners nor wraps the response twice.
			if (isAsyncContextTraced(asyncContext)) {
				if (logDebug) {
					Logger.logDebugF("uem       ", Logger.Padding.ABORT, "async listener was already registered on context %s", Reflection.getObjectId(asyncContext));
				}
				return;
			}

			UemAsyncContextListenerInvoker acHandler = new UemAsyncContextListenerInvoker(asyncContext, logDebug);


			// Add Async listener
			ClassLoader cl = asyncContext.getClass().getClassLoader();
			// The listener interface is loaded through the context's own class loader, so the
			// proxy matches the AsyncListener type that addListener expects, not one visible to
			// the agent.
			Class<?> listenerClass = Class.forName("javax.servlet.AsyncListener", false, cl);
			if(listenerClass != null)
			{

				Object listener = Proxy.newProxyInstance(cl, new Class[] { listenerClass }, acHandler);
				// The traced flag is set only after addListener returned, so a failed registration
				// leaves the context eligible for a later attempt.
				Reflection.invokePublicMethod(asyncContext,  "addListener", new Class<?>[] { listenerClass }, new Object[] { listener });
				setAsyncContextTraced( asyncContext, true );

				if (logDebug) {
					Logger.logDebugF("uem       ", Logger.Padding.SUCCESS, "successfully added async listener on context %s", Reflection.getObjectId(asyncContext));
				}
			}
		} catch (Exception e) {
			// Failures are logged as warnings but do not return, so introspection below still runs
			// without a listener.
			Logger.log(Logger.LogLevel.WARNING, "uem       ", "registerAsyncListener: " + e.getMessage());
		}

		// introspect the AsyncContext object
		introspectAsyncContext(asyncContext, uemState, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);

	}

	/**
	 * Handles every AsyncListener call on the proxy. The three terminal events flush injection,
	 * other void callbacks are ignored, and non-void calls such as hashCode are answered by the
	 * handler object itself.
	 */
	private static class UemAsyncContextListenerInvoker implements InvocationHandler {

		private final Object asyncContext;
		private final boolean isDebug;

		private UemAsyncContextListenerInvoker(Object asyncContext, boolean isDebug) {
			this.asyncContext = asyncContext;
			this.isDebug = isDebug;
		}

		/**
		 * Takes the response from the first argument, the listener event, through
		 * getSuppliedResponse. It returns null for missing arguments, a non-HTTP response, or a
		 * failing call.
		 */
		private HttpServletResponse getHttpServletResponse(Object[] args) {
			if (args == null || args.length == 0) {
				return null;
			}
			try {
				Object invoke = Reflection.invokePublicMethod(args[0], "getSuppliedResponse");
				if (invoke == null || !(invoke instanceof HttpServletResponse) ) {
					return null;
				}
				return (HttpServletResponse) invoke;
			} catch (Exception e) {
				Logger.log(Logger.LogLevel.WARNING, "uem       ", "getSuppliedResponse: " + e.getMessage());
			}
			return null;
		}
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			String methodName = method.getName();
			// on end of the async request: flush pending injections and release the context
			if (methodName.equals("onTimeout") || methodName.equals("onError") || methodName.equals("onComplete")) {
				if (isDebug) {
					Logger.log(Logger.LogLevel.DEBUG, "uem       ", "UemAsyncContextListenerInvoker: " + method.getName());
				}
				// Clearing the flag after the flush lets the same context be registered again if
				// the container reuses it for another async cycle.
				HttpServletResponseUtils.flushAgentInjectors(getHttpServletResponse(args), isDebug);
				AsyncContextIntrospection.setAsyncContextTraced( asyncContext, false);
				return null;
			}
			// Void methods such as onStartAsync fall through to here and have no effect.
			if( method.getReturnType() == void.class ) {
				return null;
			}
			// Non-void methods are invoked on this handler, not on the proxy, which avoids
			// recursing back into invoke.
			return method.invoke(this, args);
		}
	}

	private static final String FIELD_NAME_UEM_CONTEXT_TRACED_FLAG = "dynatraceUemAsyncContextTraced";

	/**
	 * The flag is a boolean field reached reflectively on the context. If the field does not
	 * exist, every context reads as untraced.
	 */
	private static boolean isAsyncContextTraced(Object context) {
		FieldAccessorInterface<Boolean> field = UemSensor.get().getReflectiveInvoker().getField(boolean.class, context, FIELD_NAME_UEM_CONTEXT_TRACED_FLAG);
		return field.exists() && field.get();
	}

	/**
	 * Writes are skipped when the field is absent, so in that case the guard in RequestStartAsync
	 * never trips.
	 */
	private static void setAsyncContextTraced(Object context, boolean value) {
		FieldAccessorInterface<Boolean> field = UemSensor.get().getReflectiveInvoker().getField(boolean.class, context, FIELD_NAME_UEM_CONTEXT_TRACED_FLAG);
		if (field.exists()) {
			field.set(value);
		}
	}


	/**
	 * Maps a context class to the first ServletResponse-typed field it declares. At most 50
	 * classes are kept.
	 */
	private final LRUCache<Class<?>, Reference<Field>> servletResponseMap = new LRUCache<Class<?>, Reference<Field>>(50);
	/**
	 * Sentinel cached for classes without such a field, so negative lookups are remembered instead
	 * of rescanned.
	 */
	private static final Reference<Field> DUMMY = new Reference<Field>(null);

	/**
	 * The singleton registers itself as a configuration listener so that a configuration change
	 * clears the field cache.
	 */
	private AsyncContextIntrospection() {
		UemConfigurationManager.instance().addUemConfigurationListener(this);
	}

	private static final AsyncContextIntrospection instance = new AsyncContextIntrospection();

	public static void introspectAsyncContext(Object asyncContext, UemState state, boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled) {
		boolean isDebug = UemIntrospectionHelper.isDebug(null);
		// For example, a state depth of 1 becomes 0 here, matching the depth the injector and
		// wrapper expect.
		int depth = state.getDepth() - 1; // make depth zero based
		if (isDebug) {
			Logger.logDebugF("uem       ","AsyncContextIntrospection.introspectAsyncContext(asyncContext: %s, UemState: %s, depth: %d, isResponseInstrumentationEnabled: %b",
					asyncContext,
					state,
					depth,
					isResponseInstrumentationEnabled);
		}

		if (!UemIntrospectionHelper.isInstrumentResponse(state.uemTraceState)) {
			if (isDebug) {
				Logger.logDebug("uem       ", "AsyncContextIntrospection.introspectAsyncContext: Will not install response wrapper/hook (!isInjectAgent)");
			}
			return;
		}

		// With response instrumentation enabled, the existing response object is hooked in place.
		// Otherwise the context's response field is replaced by a wrapper.
		if (isResponseInstrumentationEnabled) {
			instance.instrumentServletResponse(asyncContext, state, isDebug, depth, isServletOutputStreamInstrumentationEnabled);
		} else {
			instance.wrapServletResponse(asyncContext, state, isDebug, isServletOutputStreamInstrumentationEnabled, depth);
		}
	}

	private void instrumentServletResponse(Object asyncContext, UemState state, boolean isDebug, int depth, boolean isServletOutputStreamInstrumentationEnabled) {
		if (isDebug) {
			Logger.logDebugF("uem       ","AsyncContextIntrospection.instrumentServletResponse(asyncContext: %s, state: %s)", asyncContext, state);
		}

		Object response = Reflection.getPropertyValue(asyncContext, "getResponse");
		// A response that already has an injector attached is left alone, which avoids injecting
		// twice into one stream.
		final JavaScriptAgentInjectable injectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(response, false);
		if (injectable != null) {
			if (isDebug) {
				Logger.logDebugF("uem       ", "response object '%s' is already instrumented with '%s'. Instrumentation discontinued", response, injectable);
			}
			return;
		}


		Object request = Reflection.getPropertyValue(asyncContext, "getRequest");

		// Non-HTTP requests or responses are skipped without logging.
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			if (isDebug) {
				Logger.logDebugF("uem       ","attempting to install response instrumentation for response object '%s'", response);
			}

			UemAttribute uemAttribute = HttpServletRequestUtils.toServletRequestWrapper((HttpServletRequest) request, state).getUemAttribute();
			UemIntrospection.installAgentInjector(state, (HttpServletRequest) request, (HttpServletResponse) response, uemAttribute, true, isServletOutputStreamInstrumentationEnabled, isDebug, depth);
		}
	}

	private void wrapServletResponse(Object asyncContext, UemState state, boolean isDebug, boolean isServletOutputStreamInstrumentationEnabled, int depth) {
		try {
			Object response = Reflection.getPropertyValue(asyncContext, "getResponse");

			// Here the check is on the response's own type, because a wrapper installed earlier
			// implements JavaScriptAgentInjectable itself.
			if (response instanceof JavaScriptAgentInjectable) {
				if (isDebug) {
					Logger.logDebugF("uem       ", "given response object '%s' is already considered for injection. Instrumentation is discontinued", response);
				}
				return;
			}


			Object request = Reflection.getPropertyValue(asyncContext, "getRequest");

			// Responses are wrapped only when they match the gzip detection patterns.
			if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)
					|| !UemConfigurationManager.instance().getGzipDetectionConfig().httpResponseMatchesPatterns(response, -1, isDebug)) {
				if (isDebug) {
					Logger.logDebugF("uem       ", "AsyncContextIntrospection - response object '%s' not instance of HttpServletResponse or does not match gzip patterns", response);
				}
				return;
			}

			// The lookup runs on the context's class, because the field being replaced belongs to
			// the context, not to the response.
			Field field = getServletResponseField(isDebug, asyncContext.getClass());

			if (field == null) {
				return;
			}

			HttpServletRequest httpServletRequest = (HttpServletRequest) request;

			MakeAccessible.makeAccessible(field);

			// The wrapper needs the UemAttribute stored on the request. Without it nothing is
			// replaced and the original response stays in the context.
			Object attr = httpServletRequest.getAttribute("com.dynatrace.oneagent.sensors.uem"); //$NON-NLS-1$
			if (attr == null || !(attr instanceof UemAttribute)) {
				if (isDebug) {
					Logger.logDebugF("uem       ", "no UemAttribute found on request. Instrumentation is discontinued", response);
				}
				return;
			}

			UemAttribute uemAttribute = (UemAttribute) attr;

			ApplicationConfiguration appConfig = uemAttribute.getApplication();
			// Recompression defaults to off when the attribute carries no application
			// configuration.
			boolean recompressionEnabled = appConfig == null ? false : appConfig.isRecompressionEnabled();

			AgentInjectingResponseWrapper agentInjectingResponseWrapper = new AgentInjectingResponseWrapper(state, uemAttribute, (HttpServletResponse)response, recompressionEnabled, isServletOutputStreamInstrumentationEnabled, depth);
			// After this assignment, later getResponse calls on the context return the wrapper,
			// and output written through it passes through injection.
			field.set(asyncContext, agentInjectingResponseWrapper);

			if (isDebug) {
				Logger.logDebugF("uem       ", "AsyncContextIntrospection - wrapped response object '%s' into AgentInjectingResponseWrapper", response);
			}
		} catch (final Throwable t) {
            // Any failure, including reflective access errors, leaves the context unchanged and is
            // logged only in debug mode.
            if (isDebug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "AsyncContextIntrospection - exception when trying to exchange response on AsyncContext", t);
			}
		}
	}

	private Field getServletResponseField(final boolean isDebug, final Class<?> responseClass) {
		// A cached DUMMY yields null through get(), so a cached miss returns null just like a
		// fresh one.
		if (servletResponseMap.containsKey(responseClass)) {
			Field ret = servletResponseMap.get(responseClass).get();
			if (isDebug) {
				Logger.logDebugF("uem       ", "AsyncContextIntrospection - found field '%s' for class '%s' via table lookup", ret, responseClass.getCanonicalName());
			}
			return ret;
		}

		// Both hits and misses are stored, so each class is scanned at most once until eviction or
		// a configuration change.
		Reference<Field> ret = findServletResponseField(responseClass);
        servletResponseMap.put(responseClass, ret);
		if (isDebug) {
			Logger.logDebugF("uem       ", "AsyncContextIntrospection - found field '%s' for class '%s' via reflection", ret.get(), responseClass.getCanonicalName());
		}
		return ret == DUMMY ? null : ret.get();
	}

	private Reference<Field> findServletResponseField(final Class<?> responseClass) {
		// Only fields declared directly on this class are scanned, not inherited ones, and the
		// first ServletResponse-assignable field wins.
		for (Field field : responseClass.getDeclaredFields()) {
			if (ServletResponse.class.isAssignableFrom(field.getType())) {
				return new Reference<Field>(field);
			}
		}
		return DUMMY;
	}

	@Override
	public void onReferenceChanged(final UemConfiguration newUemConfiguration) {
        // Dropping every cached lookup makes the next wrap rescan classes under the new
        // configuration.
        servletResponseMap.clear();
	}
}
