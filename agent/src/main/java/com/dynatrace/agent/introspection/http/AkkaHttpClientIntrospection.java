/*
 * Traces outgoing Akka HTTP single requests and propagates tracing headers onto them.
 * `SingleRequestBeforeDefaultEnter` decides whether a call is traced.
 * `SingleRequestAfterDefaultEnter` then builds and starts an async call, stores it in the per-tag
 * `HttpSensorState.asyncApiCall`, and returns the request rewritten with tracing headers. The Java
 * or Scala exit method chains a callback onto the returned stage or future that records the status
 * and headers and ends the call, or records the failure. `SingleRequestException` records
 * synchronous errors, and `SingleRequestCleanUp` ends the link insertion area and clears the
 * stored call. The exits, `SingleRequestException` and `HttpRequestHeaders` all rely on that
 * shared state being set by the enter step and not yet cleared.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.NonDefaultInvocationHandler;
import com.dynatrace.agent.util.SynchronousExecutor;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.invoker.ConstructorAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.Executor;

public class AkkaHttpClientIntrospection {
    /**
     * Single sensor shared by all static helpers and by the callback proxies, which run after the
     * instrumented call has returned.
     */
    private static final HttpSensor sensor = HttpSensor.get();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, sensor.getLoggingPrefix());
    /**
     * Method hash given to every async call created for an Akka HTTP client request.
     */
    public static final LazyMethodHash ASYNC_METHODHASH = new LazyMethodHash("Akka HTTP client", "Outgoing web request");

    /**
     * Returns OFF for a nested entry, for a call made inside an active link insertion area, for an
     * excluded URI, or when the sub-path cannot be started. ON lets the after-enter step run.
     */
    public IntrospectionResult SingleRequestBeforeDefaultEnter(TraceTag tag, int serialNo, Object request) {
        HttpSensorState state = HttpSensor.getState(tag);
        // `tryToEnter` fails for an inner call with another serial number. `SingleRequestCleanUp`
        // pairs with this through `tryToLeave`, so only the outermost call is traced and cleaned
        // up.
        if (!state.clientEntryTracker.tryToEnter(serialNo)) {
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip inner call");
            return IntrospectionResult.OFF;
        }

        // The after-enter step starts this area, so a request issued while an outer request's area
        // is active is not traced separately.
        if (tag.linkInsertionArea.isActive()) {
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip call within link insertion area");
            return IntrospectionResult.OFF;
        }

        if (DebugFlags.debugHttpTaggingJava)
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Request: " + request);

        ReflectiveInvoker invoker = sensor.getReflectiveInvoker();

        // The URI's string form is what the inclusion rules are checked against.
        Object uri = invoker.invokeGetter(Object.class, request, "getUri");
        if (!HttpIntrospection.isURIIncluded(uri.toString())) {
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !isURIIncluded");
            return IntrospectionResult.OFF;
        }

        if (!tag.ensureSubPathIsStarted(sensor, serialNo)) {
            return IntrospectionResult.OFF;
        }

        return IntrospectionResult.ON;
    }

    /**
     * Returns the request the instrumented code should continue with. That is a new request object
     * carrying tracing headers when they were added, otherwise the original request.
     */
    public Object SingleRequestAfterDefaultEnter(TraceTag tag, int serialNo, Object request)throws Exception {
        Object returnValue = request;
        AsyncApiCallWithDistributedTracingHeaders asyncCall = new AsyncApiCallWithDistributedTracingHeaders(sensor, ASYNC_METHODHASH.get());

        if(asyncCall.prepare(tag)) {
            ReflectiveInvoker invoker = sensor.getReflectiveInvoker();
            // The method object is read first and then its name, giving for example "GET".
            Object httpMethod = invoker.invokeGetter(Object.class, request, "method");
            String httpMethodName = invoker.invokeGetter(String.class, httpMethod, "name");
            Object uri = invoker.invokeGetter(Object.class, request, "getUri");
            // The URL is parsed from the URI string, so a URI that `java.net.URL` rejects makes
            // this method throw.
            AttachmentBuilder attachment = HttpSensorState.createAttachment(asyncCall.getSyntheticPath(),
                                                            asyncCall.getSerialNo(),
                                                            httpMethodName,
                                                            new URL(uri.toString()));
            // Request headers are captured before tracing headers are added, so the attachment
            // reflects the request as the caller built it.
            captureRequestHeaders(attachment, request);
            asyncCall.setAttachment(attachment);
            // The attachment must be set before `start`, and the call must be stored in the state
            // so that the exit and `HttpRequestHeaders` methods can find it.
            asyncCall.start();
            // Make asyncCall available for exit introspection
            HttpSensor.getState(tag).asyncApiCall = asyncCall;

            // A null link means no headers need propagating, and the request is returned as is.
            DistributedTracingHeaders serializedLink = asyncCall.getSerializedLinkToServer();
            if (serializedLink != null) {
                // Rewrite return value to contain the tracing headers.
                returnValue = setHeaders(request, invoker, serializedLink);
                if(returnValue == null) {
                    // if setHeaders has failed
                    returnValue = request;
                }
            }
        }

        // Started even when `prepare` fails, so `SingleRequestCleanUp` always has an area to end
        // for a call that got past the enter step.
        tag.startLinkInsertionArea(sensor, serialNo);
        return returnValue;
    }

    /**
     * Returns the newest request object held by the holder. The accessor lets `setHttpHeaders`
     * read the headers the request already carries.
     */
    private static Object setHeaders(Object request, ReflectiveInvoker invoker, DistributedTracingHeaders serializedLink) throws Exception {
        AkkaHttpClientHeaderAccessor headerAccessor = new AkkaHttpClientHeaderAccessor(request);
        // Adding or removing a header yields a new request object, so the current request is kept in a holder
        // that the header setter updates.
        AkkaHttpClientRequestHolder holder = new AkkaHttpClientRequestHolder(request);

        AkkaHttpClientHeaderSetter headerSetter = new AkkaHttpClientHeaderSetter(holder, invoker);
        serializedLink.setHttpHeaders(sensor, headerSetter, headerAccessor);

        // Return the modified request
        return holder.request;
    }

    /**
     * Used where a reflective call may return null, keeping the previous request in that case.
     */
    private static Object orElse(Object result, Object fallback) {
        return result != null ? result : fallback;
    }

    /**
     * Chains a pass-through action onto the Java CompletionStage that records the response or the
     * failure; with no pending call the stage is returned unchanged.
     */
    public Object JavaSingleRequestExit(TraceTag tag, int serialNo, Object responseCompletionStage) throws ClassNotFoundException {
        HttpSensorState state = HttpSensor.getState(tag);

        AsyncApiCall asyncCall = state.asyncApiCall;
        if (asyncCall == null) {
            return responseCompletionStage;
        }

        // Class loader of the stage's concrete class.
        ClassLoader loader = responseCompletionStage.getClass().getClassLoader();
        // BiConsumer is resolved through the stage's class loader so the proxy implements the
        // interface that whenComplete expects.
        Class<?> functionClass = Class.forName("java.util.function.BiConsumer", false, loader);

        // The proxy acts as `BiConsumer.accept(response, throwable)`. A non-null throwable is
        // recorded on the call; otherwise the response is handled. Errors while handling are
        // logged and swallowed so they do not change the stage's outcome. Every other method goes
        // to the default handler.
        Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] { functionClass }, new NonDefaultInvocationHandler(null) {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("accept") && m.getParameterTypes().length == 2) {
                    Object response = args[0];

                    try {
                        if (args[1] != null) {
                            asyncCall.exception((Throwable) args[1]);
                        } else {
                            handleResponseJava(asyncCall, response, serialNo);
                        }
                    } catch (Exception e) {
                        sensor.logException(Logger.LogLevel.WARNING, "Internal error in handleResponseJava", e);
                    }

                    return null;
                }

                return super.invoke(proxy, m, args);
            }
        });


        ReflectiveInvoker invoker = sensor.getReflectiveInvoker();
        // `whenComplete` is looked up by the name of its parameter type. The stage it returns, not
        // the original one, is handed back to the caller so that the recording step is part of the
        // chain.
        MethodAccessorInterface<Object> whenComplete = invoker.getMethod(Object.class, responseCompletionStage, "whenComplete", "java.util.function.BiConsumer");
        return whenComplete.invoke(proxy);
    }

    /**
     * Reads `status().intValue()`, for example 404, into the attachment, captures response headers
     * and then ends the call.
     */
    private static void handleResponseJava(AsyncApiCall asyncCall, Object response, int serialNo) {
        Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class, "handleResponseJava", null, serialNo);

        if (DebugFlags.debugHttpTaggingJava)
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Response: " + response);

        ReflectiveInvoker invoker = sensor.getReflectiveInvoker();
        Object status = invoker.invokeGetter(Object.class, response, "status");
        Integer statusCode = invoker.invokeGetter(Integer.class, status, "intValue");
        HttpSensorState.setResponseCode(asyncCall.getAttachment(), statusCode);

        captureResponseHeaders(asyncCall.getSyntheticPath(), asyncCall.getAttachment(), response);

        // Response code and headers are set before the call is ended.
        asyncCall.end();
    }

    /**
     * Reflective pieces needed to chain a callback onto one Scala future class: its `andThen`
     * method, the `PartialFunction` interface and an `ExecutionContext` to run on.
     */
    private static class ScalaFutureStuff {
        private final Method andThen;
        private final Class<?> partialFunctionClass;
        private final Object executionContext;

        public ScalaFutureStuff(Method andThen, Class<?> partialFunctionClass, Object executionContext) {
            this.andThen = andThen;
            this.partialFunctionClass = partialFunctionClass;
            this.executionContext = executionContext;
        }
    }

    /**
     * Computed per future class using that class's loader. Null is returned when `andThen` is
     * missing, when no execution context can be built, or on any reflective error, and
     * `ScalaSingleRequestExit` then leaves the future untouched.
     */
    private static final ClassValue<ScalaFutureStuff> scalaFutureStuffClassValue = new ClassValue<ScalaFutureStuff>() {
        @Override
        protected ScalaFutureStuff initialize(Class<?> cls) {
            try {
                ClassLoader loader = cls.getClassLoader();
                Class<?> partialFunctionClass = Class.forName("scala.PartialFunction", false, loader);
                Class<?> executionContextClass = Class.forName("scala.concurrent.ExecutionContext", false, loader);
                // Looks up `andThen(PartialFunction, ExecutionContext)` on the concrete future
                // class.
                Method andThen = ReflectorSuppliers.nonCaching().get().getMethod(cls, "andThen", partialFunctionClass, executionContextClass);
                if (andThen == null) {
                    return null;
                }

                // The execution context wraps `SynchronousExecutor.INSTANCE`. The static call is
                // tried first, and the `MODULE$` fallback handles the case where `fromExecutor` is
                // only on the companion object.
                Object executionContext = null;
                try {
                    // if ExecutionContext is a class, then its fromExecutor is a static method
                    executionContext = executionContextClass.getMethod("fromExecutor", Executor.class).invoke(null, SynchronousExecutor.INSTANCE);
                } catch (NoSuchMethodException nsme) {

                    // otherwise (if it is a scala object), call fromExecutor on its MODULE$ instance:
                    Class<?> ExecutionContextDollar = Class.forName(executionContextClass.getName() + "$", false, loader);
                    Object module = ExecutionContextDollar.getField("MODULE$").get(null);
                    executionContext = module.getClass().getMethod("fromExecutor", Executor.class).invoke(module, SynchronousExecutor.INSTANCE);
                }

                if (executionContext == null) {
                    return null;
                }

                return new ScalaFutureStuff(andThen, partialFunctionClass, executionContext);
            } catch (Exception e) {
                sensor.logException(Logger.LogLevel.WARNING, "Failed to initialize AkkaHttpClientScalaState", e);
                return null;
            }
        }
    };

    /**
     * Scala counterpart of `JavaSingleRequestExit`. Without a pending call or usable reflective
     * pieces, the original future is returned.
     */
    public Object ScalaSingleRequestExit(TraceTag tag, int serialNo, Object responseFuture) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException {
        HttpSensorState state = HttpSensor.getState(tag);

        AsyncApiCall asyncCall = state.asyncApiCall;
        if (asyncCall == null) {
            return responseFuture;
        }

        ScalaFutureStuff scalaStuff = scalaFutureStuffClassValue.get(responseFuture.getClass());
        if (scalaStuff == null) {
            return responseFuture;
        }

        ClassLoader loader = responseFuture.getClass().getClassLoader();
        // The proxy implements `PartialFunction`. `isDefinedAt` always answers true, so `apply` is
        // invoked with the `Try` of every completion and delegates to `handleResponseScala`. After
        // a logged exception, `apply` falls through to the default handler like any other method.
        Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] { scalaStuff.partialFunctionClass }, new NonDefaultInvocationHandler(null) {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("apply") && m.getParameterTypes().length == 1) {
                    Object tryResult = args[0];

                    try {
                        return handleResponseScala(asyncCall, tryResult, serialNo);
                    } catch (Exception e) {
                        sensor.logException(Logger.LogLevel.WARNING, "Internal error in handleResponseScala", e);
                    }
                } else if (m.getName().equals("isDefinedAt") && m.getParameterTypes().length == 1) {
                    return true;
                }

                return super.invoke(proxy,  m,  args);
            }
        });

        // `andThen` yields a new future with the callback attached, which replaces the original. A
        // null result keeps the original.
        Object newResponseFuture = scalaStuff.andThen.invoke(responseFuture, proxy, scalaStuff.executionContext);
        if (newResponseFuture == null) {
            return responseFuture;
        }

        return newResponseFuture;
    }

    /**
     * Returns null for a null or non-`Try` argument. A success records the status and headers,
     * ends the call and returns the response. A failure records the exception and rethrows it.
     */
    private static Object handleResponseScala(AsyncApiCall asyncCall, Object tryResult, int serialNo) throws Throwable {
        Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class, "handleResponseScala", null, serialNo);

        if (tryResult == null) {
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Try is null");
            return null;
        }

        if (!ClassUtils.isSubtypeOf(tryResult.getClass(), "scala.util.Try")) {
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Try is of wrong type (" + tryResult.getClass().getName() + ")");
            return null;
        }

        ReflectiveInvoker invoker = sensor.getReflectiveInvoker();

        if (invoker.invokeGetter(boolean.class, tryResult, "isSuccess")) {
            Object response = invoker.invokeGetter(Object.class, tryResult, "get");

            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.INFO, "Response: " + response);
            Object status = invoker.invokeGetter(Object.class, response, "status");
            Integer statusCode = invoker.invokeGetter(Integer.class, status, "intValue");
            HttpSensorState.setResponseCode(asyncCall.getAttachment(), statusCode);

            captureResponseHeaders(asyncCall.getSyntheticPath(), asyncCall.getAttachment(), response);

            // Response code and headers are set before the call is ended.
            asyncCall.end();

            return response;
        } else {
            // On a failed `Try`, `failed` gives a successful `Try` holding the exception, and its
            // `get` returns that throwable.
            tryResult = invoker.invokeGetter(Object.class, tryResult, "failed");
            Throwable throwable = invoker.invokeGetter(Throwable.class, tryResult, "get");
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.INFO,"Request failed with exception");

            asyncCall.exception(throwable);
            throw throwable;
        }
    }

    /**
     * Records an exception thrown synchronously by the instrumented call on the pending async
     * call. Nothing happens when no call is pending.
     */
    public void SingleRequestException(TraceTag tag, Throwable exception) {
        HttpSensorState state = HttpSensor.getState(tag);

        AsyncApiCall asyncCall = state.asyncApiCall;
        if (asyncCall == null) {
            return;
        }

        asyncCall.exception(exception);
    }
    /**
     * Does nothing unless the sensor is capturing. `tryToLeave` lets only the outermost call end
     * the link insertion area and drop the stored call, so later exits and header rewrites find
     * none.
     */
    public void SingleRequestCleanUp(Object tagO, int serialNo) {
        TraceTag tag = (TraceTag) tagO;

        if (!sensor.isCapture()) {
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "execute: !sensor.isCapture()");
            return;
        }

        HttpSensorState state = HttpSensor.getState(tag);

        if (!state.clientEntryTracker.tryToLeave(serialNo)) {
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip inner call");
            return;
        }

        if (DebugFlags.debugHttpTaggingJava)
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Clear link insertion area");
        tag.endLinkInsertionArea(sensor, serialNo);

        // Cleared so that a later request on the same tag does not reuse this call.
        state.asyncApiCall = null;
    }

    /**
     * Applies the pending call's tracing headers to another request object and returns the
     * resulting request. The request is returned unchanged when no call with tracing headers is
     * pending or it has no serialized link.
     */
    public Object HttpRequestHeaders(TraceTag tag, Object request) throws Exception {

        HttpSensorState state = HttpSensor.getState(tag);

        AsyncApiCall asyncApiCall = state.asyncApiCall;
        if(! (asyncApiCall instanceof AsyncApiCallWithDistributedTracingHeaders)){
            if (DebugFlags.debugHttpTaggingJava)
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "asyncApiCall from sensor tag is not instanceof AsyncApiCallWithDistributedTracingHeaders");
            return request;
        }

        DistributedTracingHeaders tracingHeaders =
                ((AsyncApiCallWithDistributedTracingHeaders) asyncApiCall).getSerializedLinkToServer();

        if (tracingHeaders != null) {
            return setHeaders(request, sensor.getReflectiveInvoker(), tracingHeaders);
        }
        return request;
    }

    /**
     * Nothing is captured when the configured name set is null or empty; otherwise only the
     * configured names are copied into the attachment.
     */
    private static void captureRequestHeaders(AttachmentBuilder attachment, Object httpRequest) {
        HttpSensorConfig config = sensor.getConfig();
        Set<String> requestHeaderNamesToCapture = config.getRequestHeaderNamesToCapture();
        if(requestHeaderNamesToCapture == null || requestHeaderNamesToCapture.isEmpty()) {
            return;
        }

        HttpSensorState.setRequestHeader(attachment,
                HttpIntrospection.capture(requestHeaderNamesToCapture,
                        new AkkaHttpClientHeaderAccessor(httpRequest)));
    }

    /**
     * One accessor serves both steps. Response tagging runs even when no response header names are
     * configured, because the early return comes after it.
     */
    private static void captureResponseHeaders(SubPathReference subPathReference, AttachmentBuilder attachment, Object httpResponse) {
        AkkaHttpClientHeaderAccessor responseHeaderAccessor = new AkkaHttpClientHeaderAccessor(httpResponse);

        if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
            ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(subPathReference, HttpSensor.get(), responseHeaderAccessor);
        }

        HttpSensorConfig config = sensor.getConfig();
        Set<String> responseHeaderNamesToCapture = config.getResponseHeaderNamesToCapture();
        if(responseHeaderNamesToCapture == null || responseHeaderNamesToCapture.isEmpty()) {
            return;
        }

        HttpSensorState.setResponseHeader(attachment,
                HttpIntrospection.capture(responseHeaderNamesToCapture,responseHeaderAccessor));
    }

    /***
     * Helper class holding the current request object while headers are changed.
     */
    private static class AkkaHttpClientRequestHolder {
        public Object request;

        private AkkaHttpClientRequestHolder(Object request) {
            this.request = request;
        }
    }

    /**
     * Resolves `RawHeader` through the request's class loader and looks up its `(String, String)`
     * constructor once per setter, reusing it for every header.
     */
    private static class AkkaHttpClientHeaderSetter implements DistributedTracingHeaders.HeaderSetter {
        private final AkkaHttpClientRequestHolder holder;
        private final ReflectiveInvoker invoker;
        private final ConstructorAccessorInterface<?> rawHeaderConstructor;

        private AkkaHttpClientHeaderSetter(AkkaHttpClientRequestHolder holder, ReflectiveInvoker invoker) throws ClassNotFoundException {
            this.holder = holder;
            this.invoker = invoker;

            Class<?> rawHeaderClass = Class.forName("akka.http.scaladsl.model.headers.RawHeader", false, holder.request.getClass().getClassLoader());
            rawHeaderConstructor = invoker.getConstructor(rawHeaderClass, String.class, String.class);
        }

        @Override
        public void setHeader(String key, String value) throws Exception {
            // Remove any existing header first, then add the new one
            holder.request = orElse(invoker.getMethod(Object.class, holder.request, "removeHeader", String.class).invoke(key), holder.request);
            // If `addHeader` returns null, the request from the removal step is kept.
            holder.request = orElse(setHeaderOnRequest(key, value), holder.request);
        }

        private Object setHeaderOnRequest(String key, String value) {
            Object rawHeader = rawHeaderConstructor.newInstance(key, value);
            // `addHeader` is looked up by its `javadsl` `HttpHeader` parameter type and is passed
            // a new `RawHeader` built from the key and value.
            return invoker.getMethod(Object.class, holder.request, "addHeader", "akka.http.javadsl.model.HttpHeader").invoke(rawHeader);
        }
    }
}
