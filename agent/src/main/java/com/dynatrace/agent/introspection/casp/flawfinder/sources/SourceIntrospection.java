package com.dynatrace.agent.introspection.casp.flawfinder.sources;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.casp.flawfinder.CharSequenceEnumerationWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.CloneFactory;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderHttpServletSourceSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderState;
import com.dynatrace.agent.introspection.casp.flawfinder.TaintedObjectsTracker;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.Statistics;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.StatisticsIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.store.HttpRequestContext;
import com.dynatrace.agent.introspection.servlet.async.AsyncListener;
import com.dynatrace.agent.introspection.servlet.async.AsyncListenerInterfaceClassValue;
import com.dynatrace.agent.introspection.servlet.async.AsyncListenerInvocationHandler;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * Callbacks for FlawFinder source introspection: taints values coming from monitored
 * source methods and tracks the request context of servlet requests.
 */
public final class SourceIntrospection {

    /**
     * Runtime classes of the JDK immutable map wrappers, used to detect maps whose entries reject
     * setValue.
     */
    private static final Class<?> SINGLETON_MAP_CLASS = Collections.singletonMap(null, null).getClass();
    private static final Class<?> UNMODIFIABLE_MAP_CLASS = Collections.unmodifiableMap(Collections.emptyMap()).getClass();
    private static final Class<?> UNMODIFIABLE_ENTRY_SET = Collections.unmodifiableMap(Collections.emptyMap()).entrySet().getClass();

    /**
     * Callback on entry to a servlet method
     *
     * @param tag                 trace tag
     * @param serialNo            serial number of the enter
     * @param methodId            unique method id
     * @param sanitizerSignatures context string forwarded to the statistics
     * @return true if the method should be traced
     */
    public boolean SourceEnter(TraceTag tag, int serialNo, long methodId, String sanitizerSignatures) {
        FlawFinderState state = FlawFinderSensor.getState(tag);

        if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
            StatisticsIntrospectionWrapper.Count(methodId, sanitizerSignatures, false);
        }

        // Only the outermost source call of a nesting chain enters, so nested source methods are
        // not reported twice.
        return state.sourceEntryPoint.tryToEnter(serialNo);
    }

    /**
     * Callback on exit of servlet method
     *
     * @param tag      trace tag
     * @param serialNo serial number of the enter
     */
    public void SourceExit(TraceTag tag, int serialNo) {
        FlawFinderState state = FlawFinderSensor.getState(tag);

        state.sourceEntryPoint.tryToLeave(serialNo);
    }

    private static String reportUnsafeStringReturnValue0(HttpRequestContext context,
                                                         String unsafeReturnValue, long methodId, int sourceTypeId,
                                                         String key) {

        if (unsafeReturnValue == null) {
            return null;
        }

        if (context == null) {
            /* no context to track this */
            return unsafeReturnValue;
        }

        if (!TaintedObjectsTracker.isTrackable(unsafeReturnValue)) {
            return unsafeReturnValue;
        }

        // The copy gives the tracker a fresh identity to taint, so tainting never marks the
        // caller's instance, which may be interned or shared with untainted code paths.
        String newReturnValue = new String(unsafeReturnValue);

        ProtobufEnums.SOURCE_TYPE sourceType = ProtobufEnums.SOURCE_TYPE.fromNumericValue(sourceTypeId);
        taintedObjectsTracker.taintSource(sourceType, newReturnValue, methodId, context, key);

        return newReturnValue;
    }


    /**
     * Looks up the request context of the HttpServletRequest argument, retags the supplied
     * return value as return value of the monitored source method.
     *
     * @param servletRequest    HttpServletRequest
     * @param unsafeReturnValue unsafe return value
     * @param methodId          unique method id
     * @return retagged unsafe return value
     */
    public String ReportUnsafeStringReturnValue(Object servletRequest, String unsafeReturnValue, long methodId, int sourceType, String ParameterName) {

        HttpRequestContext context = getContextFromRequest(servletRequest);

        return reportUnsafeStringReturnValue0(context, unsafeReturnValue, methodId, sourceType, ParameterName);
    }

    /**
     * Retag the supplied return value as return value of the monitored source method.
     * This variant takes the request context directly instead of looking it up
     * from the HttpServletRequest.
     *
     * @param httpRequestInfo   the HttpRequestContext of the request
     * @param unsafeReturnValue unsafe return value
     * @param methodId          unique method id
     * @return retagged unsafe return value
     */
    public String ReportUnsafeStringReturnValueWithHttpRequestInfo(Object httpRequestInfo, String unsafeReturnValue, long methodId, int sourceType) {

        if (unsafeReturnValue == null) {
            return null;
        }

        if (!TaintedObjectsTracker.isTrackable(unsafeReturnValue)) {
            return unsafeReturnValue;
        }

        String newReturnValue = new String(unsafeReturnValue);
        ProtobufEnums.SOURCE_TYPE sourceTypeEnum = ProtobufEnums.SOURCE_TYPE.fromNumericValue(sourceType);
        taintedObjectsTracker.taintSource(sourceTypeEnum, newReturnValue, methodId, (HttpRequestContext) httpRequestInfo, null);

        return newReturnValue;
    }

    /**
     * Retag the supplied CharSequence, which is either an argument or return value of the monitored source method.
     *
     * @param servletRequest        HttpServletRequest
     * @param unsafeCharSequence    unsafe char sequence
     * @param methodId              unique method id
     */
    public void ReportUnsafeCharSequence(Object servletRequest, CharSequence unsafeCharSequence, long methodId, int sourceType) {
        if (unsafeCharSequence == null) {
            return;
        }

        if (!TaintedObjectsTracker.isTrackable(unsafeCharSequence)) {
            return;
        }

        HttpRequestContext context = getContextFromRequest(servletRequest);
        if (context == null) {
            /* no context to track this */
            return;
        }

        ProtobufEnums.SOURCE_TYPE sourceTypeEnum = ProtobufEnums.SOURCE_TYPE.fromNumericValue(sourceType);
        taintedObjectsTracker.taintSource(sourceTypeEnum, unsafeCharSequence, methodId, context, null);
    }

    /**
     * Try to extract an HttpRequestInfo from a given httpRequest.
     *
     * @param servletRequest the servlet request
     * @return HttpRequestInfo, or null
     */
    public static HttpRequestAccessor.HttpRequestInfo getHttpRequestInfo(Object servletRequest) {
        HttpRequestAccessor.HttpRequestInfo httpRequestInfo = null;

        if (null == servletRequest) {
            return null;
        }

        HttpRequestAccessor httpRequestAccessor = HttpRequestAccessor.get(servletRequest.getClass());
        if (null == httpRequestAccessor) {
            return null;
        }

        try {
            httpRequestInfo = httpRequestAccessor.getRequestInfo(servletRequest);
        } catch (IllegalAccessException e) {
            FlawFinderHttpServletSourceSensor.get().logException(
                    5,
                    "Internal error",
                    e
            );
        } catch (InvocationTargetException e) {
            // UnsupportedOperationException means the request cannot supply this info; it is
            // logged only in debug mode, and other causes get a throttled warning.
            if (e.getCause() instanceof UnsupportedOperationException) {
                if (FlawFinderSensor.get().isDebug()) {
                    FlawFinderHttpServletSourceSensor.get().logException(
                            7,
                            "HttpRequestInfo unavailable, cause: ",
                            e.getCause()
                    );
                }
            } else {
                FlawFinderHttpServletSourceSensor.get().logThrottledWarning(
                        "HttpRequestInfo unavailable, unknown cause: %s",
                        e.getCause()
                );
            }
        }
        // Any failure leaves the result null, and HttpRequestContext is then created without
        // request info.
        return httpRequestInfo;
    }

    /**
     * Not final so setTaintedObjectsTracker can swap the tracker; all report methods read this
     * field on each call.
     */
    private static TaintedObjectsTracker taintedObjectsTracker = TaintedObjectsTracker.get();

    /**
     * Overrides current tainted objects tracker in static variable.
     */
    static void setTaintedObjectsTracker(TaintedObjectsTracker customTracker) {
        taintedObjectsTracker = customTracker;
    }

    /**
     * Retag the supplied string array, an argument of the monitored source method.
     *
     * @param servletRequest     HttpServletRequest
     * @param unsafeStringArray  reference to method argument String[]
     * @param methodId           unique method id
     */
    public String[] ReportUnsafeStringArray(Object servletRequest, String[] unsafeStringArray, long methodId, int sourceType, String parameterName) {
        if (unsafeStringArray == null) {
            return null;
        }

        String[] taintedStringArray;
        // With this flag the caller's array is overwritten element by element; otherwise a new
        // array is returned and the original stays untouched.
        if (DebugFlags.debugDisableFlawFinderNewArrayOnTaintJava) {
            taintedStringArray = unsafeStringArray;
        } else {
            taintedStringArray = new String[unsafeStringArray.length];
        }

        HttpRequestContext context = getContextFromRequest(servletRequest);
        // Null elements stay null; untrackable elements are kept as the same instance.
        for (int i = 0; i < unsafeStringArray.length; i++) {
            taintedStringArray[i] = reportUnsafeStringReturnValue0(context, unsafeStringArray[i], methodId, sourceType, parameterName);
        }

        return taintedStringArray;
    }

    /**
     * Retag the supplied map of String to String[].
     *
     * @param servletRequest     HttpServletRequest
     * @param unsafeMapStringToStringArray unsafe map of String to String[]
     * @param methodId           unique method id
     */
    public void ReportUnsafeMapOfStringToStringArray(Object servletRequest, Map<String, String[]> unsafeMapStringToStringArray, long methodId, int sourceTypeKey,
                                                     int sourceTypeValue) {


        if (unsafeMapStringToStringArray == null) {
            return;
        }

        /* check if the Map or its entrySet is immutable - in this case we can only tag the KEY and individual Values */
        boolean immutabilityCheckResultCached =
            (DebugFlags.debugDisableFlawFinderNewArrayOnTaintJava) || (SINGLETON_MAP_CLASS.isInstance(unsafeMapStringToStringArray)) || (UNMODIFIABLE_MAP_CLASS.isInstance(unsafeMapStringToStringArray));

        Set<Map.Entry<String, String[]>> entrySet = unsafeMapStringToStringArray.entrySet();
        // Unmodifiable maps wrap their entries so setValue throws; checking the entry set class as
        // well catches maps that are mutable themselves but expose such a view.
        immutabilityCheckResultCached = immutabilityCheckResultCached || (UNMODIFIABLE_ENTRY_SET.isInstance(entrySet));
        
        /* try to replace the entry with a tainted version if the collection happens to be mutable*/
        for (Map.Entry<String,String[]> entry: entrySet) {
            ReportUnsafeCharSequence(servletRequest, entry.getKey(), methodId, sourceTypeKey);
           
            if (!immutabilityCheckResultCached) {
                String[] taintedStringArray = ReportUnsafeStringArray(servletRequest, entry.getValue(), methodId, sourceTypeValue, entry.getKey());
                try {
                    entry.setValue(taintedStringArray);
                    // The replaced array already holds tainted copies, so the in-place pass below
                    // must be skipped for this entry.
                    continue;    
                } catch (Exception e) {
                    // This is either an immutable Map, or a Map with immutable entry set. Treat as fallback case.
                    immutabilityCheckResultCached = true;
                    if (DebugFlags.debugFlawFinderIntrospectionJava) {
                        Logger.logDebug(
                            "flawfinder",
                            Logger.Padding.ABORT,
                            "Failed to replace array value of map '" + unsafeMapStringToStringArray.getClass() + "' and entrySet '" + entrySet.getClass() + "'"
                        );
                    }
                }
            }
            
            HttpRequestContext context = getContextFromRequest(servletRequest);
            String[] unsafeStringArray = entry.getValue();

            // Fallback path: elements are replaced inside the existing array, so the map keeps the
            // same array object but holds tainted copies where the strings are trackable.
            for (int i = 0; i < unsafeStringArray.length; i++) {
                unsafeStringArray[i] = reportUnsafeStringReturnValue0(context, unsafeStringArray[i], methodId, sourceTypeValue, entry.getKey());
            }
        
        }
    }

    public Enumeration<String> ReportUnsafeStringEnumeration(Object servletRequest, Enumeration<String> unsafeStringEnumeration, long methodId, int sourceType) {
        return ReportUnsafeStringEnumeration(servletRequest, unsafeStringEnumeration, methodId, sourceType, null);
    }

    /**
     * Retag the supplied Enumeration<String>.
     *
     * @param servletRequest     HttpServletRequest
     * @param unsafeStringEnumeration unsafe string enumeration
     * @param methodId           unique method id
     */
    public Enumeration<String> ReportUnsafeStringEnumeration(Object servletRequest, Enumeration<String> unsafeStringEnumeration, long methodId, int sourceType, String key) {
        if (unsafeStringEnumeration == null) {
            return null;
        }

        boolean success;
        if (DebugFlags.debugEnableFlawFinderStringEnumerationCloningJava) {
            // Cloning lets all elements be tainted up front without consuming the caller's
            // enumeration, which is then returned unchanged.
            success = cloneAndReport(servletRequest, unsafeStringEnumeration, methodId, sourceType);
            if (success) {
                return unsafeStringEnumeration;
            }
        }

        if (DebugFlags.debugDisableFlawFinderStringEnumerationTrackingJava) {
            Statistics.count("enum not cloned or wrapped[", unsafeStringEnumeration.getClass().getName(), "]");
            return unsafeStringEnumeration;
        }

        // Each element is tainted lazily as the consumer reads it, through the wrapper so the
        // trace tag of the reading thread is used.
        return new CharSequenceEnumerationWrapper<String>(unsafeStringEnumeration) {
            @Override
            public String inspect(String nextElement) {
                TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
                return SourceIntrospectionWrapper.ReportUnsafeStringReturnValue(tag, servletRequest, nextElement, methodId, sourceType, key);
            }
        };
    }

    private boolean cloneAndReport(Object servletRequest, Enumeration<String> unsafeStringEnumeration, long methodId, int sourceType) {
        Enumeration<String> clonedEnumeration =
            CloneFactory.createViaClone(
                unsafeStringEnumeration,
                FlawFinderHttpServletSourceSensor.get().getReflectiveInvoker()
            );
        if (clonedEnumeration == null) {
            Statistics.count("unsuccessful cloneAndReport[", unsafeStringEnumeration.getClass().getName(), "]");
            if (DebugFlags.debugFlawFinderIntrospectionJava) {
                Logger.logDebug("flawfinder", Logger.Padding.ABORT, "Failed to clone Enumeration<String>");
            }
            return false;
        }

        // Only the clone is drained; the original enumeration keeps its position.
        while (clonedEnumeration.hasMoreElements()) {
            ReportUnsafeCharSequence(servletRequest, clonedEnumeration.nextElement(), methodId, sourceType);
        }
        return true;
    }

    /**
     * Retag the supplied byte array, an argument of the monitored source method.
     *
     * @param unsafeArray        reference to method argument byte[]
     * @param methodId           unique method id
     * @param sourceTypeId       source type
     */
    public void ReportUnsafeByteArray(byte[] unsafeArray, long methodId, int sourceTypeId) {
        // Empty arrays carry no data to taint and are skipped.
        if (unsafeArray == null || unsafeArray.length == 0) {
            return;
        }

        ProtobufEnums.SOURCE_TYPE sourceType = ProtobufEnums.SOURCE_TYPE.fromNumericValue(sourceTypeId);
        taintedObjectsTracker.taintByteArraySource(sourceType, unsafeArray, methodId);
    }


    /**
     * Retag the supplied char array, an argument of the monitored source method.
     *
     * @param unsafeArray        reference to method argument char[]
     * @param methodId           unique method id
     */
    public void ReportUnsafeCharArray(char[] unsafeArray, long methodId, int sourceTypeId) {
        if (unsafeArray == null || unsafeArray.length == 0) {
            return;
        }

        ProtobufEnums.SOURCE_TYPE sourceType = ProtobufEnums.SOURCE_TYPE.fromNumericValue(sourceTypeId);
        taintedObjectsTracker.taintCharArraySource(sourceType, unsafeArray, methodId);
    }

    public void ReportDummyGetString(CharSequence unsafeReturnValue, int beginIndex, int length, boolean exact, long methodId) {

        if (unsafeReturnValue == null) {
            return;
        }

        if (!TaintedObjectsTracker.isTrackable(unsafeReturnValue)) {
            return;
        }

        ProtobufEnums.SOURCE_TYPE sourceType = ProtobufEnums.SOURCE_TYPE.DUMMY;
        // The range given by beginIndex and length marks the tainted part of the sequence instead
        // of all of it.
        taintedObjectsTracker.taintSourceWithRange(sourceType, unsafeReturnValue, beginIndex, length, exact, methodId);
    }


    /*
      Callback that should be called by java hooks at servlet enter point.
    */
    public void ServletMethodEnter(TraceTag tag, int serial, Object servletRequest) {
        FlawFinderState state = FlawFinderSensor.getState(tag);

        // Nested service invocations for the same tag are ignored; only the outermost one creates
        // or reuses the context.
        if (!state.servletEntryPoint.tryToEnter(serial)) {
            /* Nested invocation of service*/
            return;
        }

        HttpRequestContext ctx = getContextFromRequest(servletRequest);

        // A context already attached to the request, such as one kept across an async dispatch, is
        // reused so earlier taints stay linked to it.
        if (ctx == null) {
            /* found a new servlet request */
            HttpRequestAccessor.HttpRequestInfo httpRequestInfo = getHttpRequestInfo(servletRequest);

            ctx = new HttpRequestContext(httpRequestInfo, true);
            setContextFromRequest(servletRequest, ctx);
        }

        // This flag lets SourceIntrospectionEnterCheck allow tainting while the request is inside
        // servlet code.
        ctx.setInServlet(true);
    }

    /*
      Callback that should be called by java hooks at servlet exit point.
    */
    public void ServletMethodExit(TraceTag tag, int serial, Object servletRequest) {
        FlawFinderState state = FlawFinderSensor.getState(tag);

        if (!state.servletEntryPoint.tryToLeave(serial)){
            /* nested service exit */
            return;
        }

        // While async processing is running the context must survive this exit; the async listener
        // clears it on complete, timeout or error.
        if (!isAsyncStarted(servletRequest)) {
            clearStateInRequest(servletRequest, getContextFromRequest(servletRequest));
        }
    }

    /*
       This method decides which request types are permitted to transfer tags

       httpRequestContext: the HttpRequestContext of the request, or null
       servletRequest: used to create and store a new context when none exists
    */
    public boolean SourceIntrospectionEnterCheck(Object httpRequestContext, Object servletRequest) {
        HttpRequestContext context = (HttpRequestContext) httpRequestContext;

        // Without a context, sources reached outside any servlet are tainted only when
        // appserver-internal sources are included, and a context is then attached for later calls.
        if (null == context) {
            if (!AgentOptions.optionIncludeFlawFinderSourcesInAppserverInternalJava) {
                return false;
            }

            /* allow this tainting operation of the appserver internal code */
            context = new HttpRequestContext(getHttpRequestInfo(servletRequest), true);
            setContextFromRequest(servletRequest, context);
            return true;
        }

        return AgentOptions.optionIncludeFlawFinderSourcesInAppserverInternalJava
            || context.isInServlet();
    }

    private static final com.dynatrace.agent.util.classvalue.ClassValue<Class> asyncListenerClassValue = new AsyncListenerInterfaceClassValue();


    public void RequestStartAsync(Object servletRequest) {
        // cache one go all debugFlags that are used within this method.
        boolean isDebug = DebugFlags.debugFlawFinderHttpSourceAsyncHandlingJava;

        if (isDebug) {
            Logger.logDebugF("flawfinder", "attempt to register async listener on context %s", Reflection.getObjectId(servletRequest));
        }

        try {
            // The traced flag keeps repeated startAsync calls on the same object from registering
            // the listener more than once.
            if (isAsyncContextTraced(servletRequest)) {
                if (isDebug) {
                    Logger.logDebugF("flawfinder", Logger.Padding.ABORT, "async listener was already registered on context %s", Reflection.getObjectId(servletRequest));
                }
                return;
            }

            FlawFinderAsyncListener asyncListener = new FlawFinderAsyncListener(servletRequest, isDebug);

            ClassLoader classLoader = servletRequest.getClass().getClassLoader();
            Class<?> asyncListenerClass = asyncListenerClassValue.get(servletRequest.getClass());
            
            // A null class means no async listener interface was found for this request class, so
            // nothing is registered and the request is not marked traced.
            if (asyncListenerClass != null) {
                AsyncListenerInvocationHandler invocationHandler =
                    new AsyncListenerInvocationHandler(FlawFinderSensor.get(), asyncListener);

                // A dynamic proxy is used because the async listener interface comes from the
                // application's class loader and cannot be implemented directly here.
                Object dynamicProxyInstance =
                    Proxy.newProxyInstance(classLoader, new Class[]{asyncListenerClass}, invocationHandler);

                Reflection.invokePublicMethod(servletRequest, "addListener", new Class[]{asyncListenerClass}, new Object[]{dynamicProxyInstance});
                // Marked only after addListener succeeded; any exception leaves the flag unset so
                // a later startAsync may try again.
                setAsyncContextTraced(servletRequest, true);

                if (isDebug) {
                    Logger.logDebugF("flawfinder", Logger.Padding.SUCCESS, "successfully added async listener on context %s", Reflection.getObjectId(servletRequest));
                }
            }

        } catch (Exception e) {
            // Don't tag AsyncContext if registering the AsyncListener fails
            FlawFinderSensor.get().logThrottledWarning("registerAsyncListener: " + e.getMessage());
        }
    }

    private static class FlawFinderAsyncListener implements AsyncListener {
        private final Object asyncContext;
        private final boolean isDebug;

        private FlawFinderAsyncListener(Object asyncContext, boolean isDebug) {
            this.asyncContext = asyncContext;
            this.isDebug = isDebug;
        }

        public void onComplete(Object proxy, Object asyncEvent) {
            doOnCompleteTimeoutOrError(asyncEvent, "onComplete");
        }

        public void onTimeout(Object proxy, Object asyncEvent) {
            doOnCompleteTimeoutOrError(asyncEvent, "onTimeout");
        }

        public void onError(Object proxy, Object asyncEvent) throws Exception {
            doOnCompleteTimeoutOrError(asyncEvent, "onError");
        }

        private void doOnCompleteTimeoutOrError(Object asyncEvent, String eventSource) {
            if (isDebug) {
                Logger.log(
                    Logger.LogLevel.DEBUG,
                    "flawfinder",
                    "FlawFinderAsyncContextListenerInvoker: " + eventSource
                );
            }

            Object asyncContext = Reflection.getPropertyValue(asyncEvent, "getAsyncContext");
            Object servletRequest = Reflection.getPropertyValue(asyncEvent, "getSuppliedRequest");

            if (servletRequest != null) {
                clearStateInRequest(servletRequest, getContextFromRequest(servletRequest));
            }
            // Resetting the flag allows a listener to be registered again if the context is reused
            // for another async cycle.
            setAsyncContextTraced(asyncContext, false);
        }

         /* serves to perform required reinitialization on subsequent startAsync runs */
        public void onStartAsync(Object proxy, Object asyncEvent) {
            if (isDebug) {
                Logger.log(
                    Logger.LogLevel.DEBUG,
                    "flawfinder",
                    "FlawFinderAsyncContextListenerInvoker: re-register after startAsync"
                );
            }

            Class<?> asyncListenerClass = asyncListenerClassValue.get(asyncContext.getClass());
            // Listeners are dropped when startAsync runs again, so the same proxy re-adds itself
            // to keep receiving completion events.
            Reflection.invokeMethod(asyncContext, "addListener", new Class[]{asyncListenerClass}, new Object[]{proxy});
        }
    }

    public static HttpRequestContext getContextFromRequest(Object servletRequest) {
        if (!AgentOptions.optionDisableFlawFinderHttpRequestFieldJava) {
            MethodAccessorInterface<Object> getDynatraceHttpRequestContextContext = FlawFinderHttpServletSourceSensor.get()
                .getReflectiveInvoker()
                .getMethod(Object.class, servletRequest, "retrieveDynatraceHttpRequestContext");

            // The accessor is resolved per call on the request object; only when that method
            // exists is the stored context read, otherwise a transient one is built below.
            if (getDynatraceHttpRequestContextContext != null && getDynatraceHttpRequestContextContext.exists()) {
                return (HttpRequestContext) getDynatraceHttpRequestContextContext.invoke();
            }
        }

        // With no stored context (or the per-request field disabled), a new context with inServlet
        // false is built on every call, so nothing recorded on it persists between calls and
        // isInServlet() stays false.
        HttpRequestAccessor.HttpRequestInfo httpRequestInfo = getHttpRequestInfo(servletRequest);
        return new HttpRequestContext(httpRequestInfo, false);
    }

    private static void setContextFromRequest(Object servletRequest, HttpRequestContext context) {
        // When the per-request field is disabled, contexts are never stored, so every lookup
        // builds a new transient context.
        if (AgentOptions.optionDisableFlawFinderHttpRequestFieldJava) {
            return;
        }
        MethodAccessorInterface<?> setDynatraceHttpRequestContextContext = FlawFinderHttpServletSourceSensor.get()
            .getReflectiveInvoker()
            .getMethod(void.class, servletRequest, "setDynatraceHttpRequestContext", Object.class);

        if (setDynatraceHttpRequestContextContext != null) {
            setDynatraceHttpRequestContextContext.invoke(context);
        }
    }

    private static boolean isAsyncStarted(Object servletRequest) {
        MethodAccessorInterface<Boolean> isAsyncStartedMethod =
            FlawFinderHttpServletSourceSensor.get()
                .getReflectiveInvoker()
                .getMethod(boolean.class, servletRequest, "isAsyncStarted");

        if (isAsyncStartedMethod == null) {
            FlawFinderSensor.get().logThrottledWarning("isAsyncStarted method could not be resolved");
            // Reporting not started makes the servlet exit clear the context at once.
            return false;
        }

        return isAsyncStartedMethod.invoke();
    }

    public static void clearStateInRequest(Object servletRequest, HttpRequestContext requestContext) {
        if ((servletRequest != null) && (requestContext != null)) {
            HttpRequestContext context = requestContext;
            context.setInServlet(false);
            // Storing null detaches the context, so the next servlet entry on this request creates
            // a fresh one.
            setContextFromRequest(servletRequest, null);
        }
    }

    private static final String FIELD_NAME_FLAWFINDER_CONTEXT_TRACED_FLAG = "dynatraceFlawFinderAsyncContextTraced";

    private static boolean isAsyncContextTraced(Object asyncContext) {
        FieldAccessorInterface<Boolean> field = FlawFinderSensor.get()
            .getReflectiveInvoker()
            .getField(boolean.class, asyncContext, FIELD_NAME_FLAWFINDER_CONTEXT_TRACED_FLAG);

        // Objects without the injected flag field always count as untraced.
        return field.exists() && field.get();
    }

    private static void setAsyncContextTraced(Object asyncContext, boolean value) {
        FieldAccessorInterface<Boolean> field = FlawFinderSensor.get()
            .getReflectiveInvoker()
            .getField(boolean.class, asyncContext, FIELD_NAME_FLAWFINDER_CONTEXT_TRACED_FLAG);

        // Without the field the flag cannot be kept, so isAsyncContextTraced keeps returning false
        // for this object.
        if (field.exists()) {
            field.set(value);
        }
    }
}
