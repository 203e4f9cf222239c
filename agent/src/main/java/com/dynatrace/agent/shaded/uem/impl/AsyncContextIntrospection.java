/*
 * Hooks UEM injection into servlet async processing: when a traced request starts async mode, a
 * dynamic proxy implementing the container's AsyncListener is registered on the async context, and
 * the context's response is prepared for JavaScript agent injection. RequestStartAsync marks the
 * request state as async and guards against registering twice through a boolean field on the
 * context object. It then calls introspectAsyncContext, which either instruments the response in
 * place or swaps the context's response field for an AgentInjectingResponseWrapper. The field used
 * for that swap is found by reflection per context class and cached in an LRU map that a singleton
 * clears whenever the UEM configuration changes. The proxy listener flushes the response's
 * injectors and clears the traced flag when the async cycle ends by timeout, error or completion.
 */
package com.dynatrace.agent.shaded.uem.impl;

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

import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AsyncContextIntrospection implements Reference.ReferenceChangeListener<UemConfiguration> {

    /**
     * Boolean field looked up on the async context object; when the context class has no such
     * field, isAsyncContextTraced always returns false and setAsyncContextTraced does nothing, so
     * registration is not deduplicated.
     */
    private static final String FIELD_NAME_UEM_CONTEXT_TRACED_FLAG = "dynatraceUemAsyncContextTraced";

    /**
     * Entry point for a request entering async mode; sensors and isRequestInstrumentationEnabled
     * are not read here. Nothing happens unless both tagO and asyncContext are non-null and the
     * tag maps to a UemState.
     */
    public static void RequestStartAsync(long sensors, Object tagO, Object asyncContext,
            boolean isRequestInstrumentationEnabled, boolean isResponseInstrumentationEnabled,
            boolean isServletOutputStreamInstrumentationEnabled) {

        if (null == tagO || null == asyncContext) {
            return;
        }

        TraceTag tag = (TraceTag) tagO;
        UemState uemState = UemSensor.getState(tag);

        if (uemState == null) {
            return;
        }

        // Set before any listener work, so the async mark holds even when registration below fails
        // or was already done.
        uemState.isAsync = true; // Mark current request as async

        boolean logDebug = UemIntrospectionHelper.isDebug(null);

        if (logDebug) {
            Logger.logDebugF("uem       ", "attempt to register async listener on context %s",
                    Reflection.getObjectId(asyncContext));
        }

        /* Hook into async cycle */
        try {

            // A context already carrying our listener returns here, skipping both registration and
            // introspectAsyncContext for this call.
            if (isAsyncContextTraced(asyncContext)) {
                if (logDebug) {
                    Logger.logDebugF("uem       ", Logger.Padding.ABORT, "async listener was already registered on context %s",
                            Reflection.getObjectId(asyncContext));
                }
                return;
            }

            UemAsyncContextListenerInvoker acHandler = new UemAsyncContextListenerInvoker(asyncContext, logDebug);

            // use the class loader of the async context
            ClassLoader cl = asyncContext.getClass().getClassLoader();

            // Loading through the context's class loader with initialize=false makes the proxy
            // implement the AsyncListener type the container itself sees, not a copy visible only
            // to the agent.
            Class<?> listenerClass = Class.forName("jakarta.servlet.AsyncListener", false, cl);
            if (listenerClass != null) {

                /* dynamically create the proxy listener */
                Object listener = Proxy.newProxyInstance(cl, new Class<?>[] { listenerClass }, acHandler);

                /* add listener */
                Reflection.invokePublicMethod(asyncContext, "addListener", new Class<?>[] { listenerClass },
                        new Object[] { listener });

                // Marked only after addListener returned, so an exception above leaves the flag
                // false and a later call can try again.
                setAsyncContextTraced(asyncContext, true);

                if (logDebug) {
                    Logger.logDebugF("uem       ", Logger.Padding.SUCCESS,
                            "successfully added async listener on context %s",
                            Reflection.getObjectId(asyncContext));
                }
            }
        } /* catching all exceptions to be on the safe side */
        catch (Exception e) {
            // Registration failures are only logged; response introspection below still runs in
            // that case.
            Logger.log(Logger.LogLevel.WARNING, "uem       ", "registerAsyncListener: " + e.getMessage());
        }

        // Install the injector on the response of the async context
        introspectAsyncContext(asyncContext, uemState,
                isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);

    }

    private static boolean isAsyncContextTraced(Object ac) {

        FieldAccessorInterface<Boolean> acTagField = UemSensor
                .get()
                .getReflectiveInvoker()
                .getField(boolean.class, ac, FIELD_NAME_UEM_CONTEXT_TRACED_FLAG);

        // exists() is checked first so get() is never called for a context class lacking the
        // field.
        return acTagField.exists() && acTagField.get();

    }

    private static void setAsyncContextTraced(Object ac, boolean value) {

        FieldAccessorInterface<Boolean> acTagField = UemSensor
                .get()
                .getReflectiveInvoker()
                .getField(boolean.class, ac, FIELD_NAME_UEM_CONTEXT_TRACED_FLAG);

        if (acTagField.exists()) {
            acTagField.set(value);
        }
    }

    /**
     * for handling the injection in async calls
     */
    private static class UemAsyncContextListenerInvoker implements InvocationHandler {

        /* the original AsyncContext */
        private final Object asyncContext;

        private final boolean isDebug;

        private UemAsyncContextListenerInvoker(Object asyncContext, boolean isDebug) {
            this.asyncContext = asyncContext;
            this.isDebug = isDebug;
        }

        /**
         * Returns null when there are no arguments, when the event's supplied response is not an
         * HttpServletResponse, or when the reflective call throws; flushAgentInjectors then
         * receives null.
         */
        private HttpServletResponse getHttpServletResponse(Object[] args) {
            if (null == args || args.length == 0) {
                return null;
            }
            try {
                // use the response supplied by the event (args[0])
                Object response = Reflection.invokePublicMethod(args[0], "getSuppliedResponse");
                if (null != response && response instanceof HttpServletResponse) {
                    return (HttpServletResponse) response;
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.WARNING, "uem       ", "getSuppliedResponse: " + e.getMessage());
            }
            return null;
        }

        /**
         * needed to implement InvocationHandler
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            // Dispatch is by method name alone, so any callback named onTimeout, onError or
            // onComplete takes the end-of-cycle path regardless of its parameters.
            String methodName = method.getName();

            /* onError, onTimeout and onComplete signal end of the async call */
            if (methodName.equals("onTimeout")
                    || methodName.equals("onError")
                    || methodName.equals("onComplete")) {

                if (isDebug) {
                    Logger.log(Logger.LogLevel.DEBUG, "uem       ", "UemAsyncContextListenerInvoker: " + method.getName());
                }

                /* flush the agent injectors of the response */
                HttpServletResponse response = getHttpServletResponse(args);
                HttpServletResponseUtils.flushAgentInjectors(response, isDebug);

                // Clearing the flag lets a later RequestStartAsync on the same context register a
                // fresh listener.
                setAsyncContextTraced(asyncContext, false);

                return null;
            }
            /* other void callbacks are ignored */
            if (method.getReturnType() == void.class) {
                // Remaining void callbacks such as onStartAsync are accepted and ignored.
                return null;
            }
            /* all remaining methods are passed-through */
            else {
                // Non-void calls such as hashCode, equals or toString run on the handler instance
                // rather than the proxy, which avoids re-entering invoke.
                return method.invoke(this, args);
            }
        }
    }

    /**
     * Keyed by the async context class; classes with no ServletResponse field map to DUMMY, so
     * negative lookups are cached as well. At most 50 classes are held.
     */
    private final LRUCache<Class<?>, Reference<Field>> servletResponseMap = new LRUCache<>(50);
    /**
     * Shared sentinel for "no field found", recognised by identity in getServletResponseField.
     */
    private static final Reference<Field> DUMMY = new Reference<>(null);

    /**
     * Registering as a configuration listener ties the cache lifetime to the current
     * UemConfiguration via onReferenceChanged.
     */
    private AsyncContextIntrospection() {
        UemConfigurationManager.instance().addUemConfigurationListener(this);
    }

    /**
     * Created during class initialisation, so the configuration listener is in place before the
     * first introspection.
     */
    private static final AsyncContextIntrospection instance = new AsyncContextIntrospection();

    public static void introspectAsyncContext(Object asyncContext, UemState state,
            boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled) {

        boolean isDebug = UemIntrospectionHelper.isDebug(null);
        // One below the state's current depth, matching the depth the writers log in their
        // constructors.
        int depth = state.getDepth() - 1;
        if (isDebug) {
            Logger.logDebugF("uem       ", "AsyncContextIntrospection.introspectAsyncContext(asyncContext: %s, UemState: %s, depth: %d, isResponseInstrumentationEnabled: %b",
                    asyncContext, state, depth, isResponseInstrumentationEnabled);
        }

        // Responses whose trace state does not call for instrumentation are left untouched in both
        // modes below.
        if (!UemIntrospectionHelper.isInstrumentResponse(state.uemTraceState)) {
            if (isDebug) {
                Logger.logDebug("uem       ", "AsyncContextIntrospection.introspectAsyncContext: Will not install response wrapper/hook (!isInjectAgent)");
            }
            return;
        }

        // With response instrumentation the original response object is hooked; otherwise the
        // context's stored response is replaced by a wrapper.
        if (isResponseInstrumentationEnabled) {
            instance.instrumentServletResponse(asyncContext, state, isDebug, depth,
                    isServletOutputStreamInstrumentationEnabled);
        } else {
            instance.wrapServletResponse(asyncContext, state,
                    isDebug, isServletOutputStreamInstrumentationEnabled, depth);
        }
    }

    private void instrumentServletResponse(Object asyncContext, UemState state, boolean isDebug,
            int depth, boolean isServletOutputStreamInstrumentationEnabled) {

        if (isDebug) {
            Logger.logDebugF("uem       ",
                    "AsyncContextIntrospection.instrumentServletResponse(" +
                            "asyncContext: %s, state: %s)",
                    asyncContext, state);
        }

        Object response = Reflection.getPropertyValue(asyncContext, "getResponse");
        JavaScriptAgentInjectable injectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(response, false);
        // An injector already attached to this response means the synchronous path handled it, so
        // a second one is not installed.
        if (injectable != null) {
            if (isDebug) {
                Logger.logDebugF("uem       ",
                        "response object '%s' is already instrumented with '%s'. Instrumentation discontinued", response,
                        injectable);
            }
            return;
        }

        Object request = Reflection.getPropertyValue(asyncContext, "getRequest");
        // instanceof also rejects null values returned by the reflective getters.
        if (!(request instanceof HttpServletRequest && response instanceof HttpServletResponse)) {
            return;
        }

        if (isDebug) {
            Logger.logDebugF("uem       ",
                    "attempting to install response instrumentation for response object '%s'", response);
        }

        UemAttribute attr = HttpServletRequestUtils.toServletRequestWrapper((HttpServletRequest) request, state)
                .getUemAttribute();

        UemIntrospection.installAgentInjector(
                state,
                (HttpServletRequest) request,
                (HttpServletResponse) response,
                attr,
                true,
                isServletOutputStreamInstrumentationEnabled,
                isDebug,
                depth);

    }

    private void wrapServletResponse(Object asyncContext, UemState state, boolean isDebug,
            boolean isServletOutputStreamInstrumentationEnabled, int depth) {

        try {
            Object response = Reflection.getPropertyValue(asyncContext, "getResponse");
            // The response is already a wrapper that implements JavaScriptAgentInjectable, so
            // wrapping again would inject twice.
            if (response instanceof JavaScriptAgentInjectable) {
                if (isDebug) {
                    Logger.logDebugF("uem       ",
                            "given response object '%s' is already considered for injection. Instrumentation is discontinued", response);
                }
                return;
            }

            Object request = Reflection.getPropertyValue(asyncContext, "getRequest");
            // Responses that are not HTTP or fail the gzip detection patterns are skipped without
            // wrapping.
            if (!(request instanceof HttpServletRequest && response instanceof HttpServletResponse)
                    || !UemConfigurationManager
                            .instance()
                            .getGzipDetectionConfig()
                            .httpResponseMatchesPatterns(response, -1, isDebug)) {
                if (isDebug) {
                    Logger.logDebugF("uem       ",
                            "AsyncContextIntrospection - response object '%s' not instance of HttpServletResponse or does not match gzip patterns",
                            response);
                }
                return;
            }

            // The field belongs to the context class, not the response class; null means no
            // ServletResponse-typed field was found.
            Field field = getServletResponseField(isDebug, asyncContext.getClass());
            if (field == null) {
                return;
            }

            HttpServletRequest hRequest = (HttpServletRequest) request;

            MakeAccessible.makeAccessible(field);
            // Only requests carrying a UemAttribute under this attribute name are wrapped;
            // otherwise the method falls through to the debug message below.
            Object ra = hRequest.getAttribute("com.dynatrace.oneagent.sensors.uem");
            if (ra != null && ra instanceof UemAttribute) {
                UemAttribute uemAttr = (UemAttribute) ra;
                ApplicationConfiguration appConfig = uemAttr.getApplication();
                // Recompression defaults to false when the attribute has no application
                // configuration.
                boolean isRecompressionEnabled = appConfig == null ? false : appConfig.isRecompressionEnabled();

                AgentInjectingResponseWrapper wrapper = new AgentInjectingResponseWrapper(state, uemAttr,
                        (HttpServletResponse) response, isRecompressionEnabled,
                        isServletOutputStreamInstrumentationEnabled, depth);

                // Overwrites the context's stored response, so code that later reads that field
                // gets the wrapper instead of the raw response.
                field.set(asyncContext, wrapper);

                if (isDebug) {
                    Logger.logDebugF("uem       ",
                            "AsyncContextIntrospection - wrapped response object '%s' into AgentInjectingResponseWrapper",
                            response);
                }
                return;
            }
            if (isDebug) {
                Logger.logDebugF("uem       ", "no UemAttribute found on request. Instrumentation is discontinued",
                        response);
            }
        } catch (Throwable t) {
            if (isDebug) {
                Logger.logException(Logger.LogLevel.DEBUG, "uem       ",
                        "AsyncContextIntrospection - exception when trying to exchange response on AsyncContext", t);
            }
        }
    }

    /**
     * Example: the first call for context class X scans its fields and stores either
     * Reference(field) or DUMMY; a second call for X hits the cache and returns ref.get(), which
     * is null for DUMMY.
     */
    private Field getServletResponseField(boolean isDebug, Class<?> responseClass) {
        // cache response Field based on class

        if (servletResponseMap.containsKey(responseClass)) {
            Reference<Field> ref = servletResponseMap.get(responseClass);
            Field ret = ref.get();
            if (isDebug) {
                Logger.logDebugF("uem       ",
                        "AsyncContextIntrospection - found field '%s' for class '%s' via table lookup", ret,
                        responseClass.getCanonicalName());
            }
            return ret;
        }

        Reference<Field> ret = findServletResponseField(responseClass);

        servletResponseMap.put(responseClass, ret);

        if (isDebug) {
            Logger.logDebugF("uem       ",
                    "AsyncContextIntrospection - found field '%s' for class '%s' via reflection", ret.get(),
                    responseClass.getCanonicalName());
        }

        // On the uncached path DUMMY is mapped to null explicitly; the cached path gets null from
        // DUMMY.get().
        return ret == DUMMY ? null : ret.get();
    }

    /**
     * Returns the first declared field whose type is ServletResponse or a subtype; fields
     * inherited from superclasses are not searched.
     */
    private Reference<Field> findServletResponseField(Class<?> responseClass) {
        for (Field f : responseClass.getDeclaredFields()) {
            Class<?> fieldClass = f.getType();
            if (ServletResponse.class.isAssignableFrom(fieldClass)) {
                return new Reference<>(f);
            }
        }
        return DUMMY;
    }

    @Override
    public void onReferenceChanged(UemConfiguration newUemConfiguration) {
        // Any configuration change empties the cache, so field lookups are redone by reflection
        // afterwards.
        servletResponseMap.clear();
    }
}
