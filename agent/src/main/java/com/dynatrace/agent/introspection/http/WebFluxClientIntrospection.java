/*
 * Traces outgoing Spring WebFlux client exchanges through reflection so that no Spring types are
 * needed at compile time. ExchangeEnter decides whether a request is traced, ExchangeInsertLink
 * starts an AsyncHttpApiCall, stores it in the per-tag HttpSensorState and returns a rebuilt
 * ClientRequest carrying tracing headers and a monitored marker, and ExchangeExit reads that call
 * back and decorates the response Mono so that success, error, cancel or finally ends it. The
 * success, error and common-end handlers each claim the call's hasEnded flag before ending it, so
 * at most one of them ends a call. Helpers also mark Jetty requests sent by the client and merge
 * tracestate header updates.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.http.util.TraceStateSetUtils;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.NonDefaultInvocationHandler;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.classvalue.MethodClassValue;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;
import com.dynatrace.agent.util.reflector.invoker.StaticReflectiveInvoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebFluxClientIntrospection {
  /**
   * Attribute key put on every rebuilt request; ExchangeEnter returns OFF when it sees it, so a
   * request this class already rebuilt is not traced a second time.
   */
  private static final String DT_MONITORED_KEY = "dynatrace_IsMonitored";
  /**
   * Hash used for every AsyncHttpApiCall, created on first use through LazyMethodHash.
   */
  public static final LazyMethodHash ASYNC_METHODHASH =
      new LazyMethodHash("WebFlux HTTP client", "Outgoing web request");

  /**
   * Outgoing call created in ExchangeInsertLink, kept in HttpSensorState.asyncApiCall until
   * ExchangeExit, then captured by the Mono callbacks that end it.
   */
  static class AsyncHttpApiCall extends AsyncApiCallWithDistributedTracingHeaders {
    // guards against ending the call more than once
    private final AtomicBoolean hasEnded = new AtomicBoolean();

    public AsyncHttpApiCall() {
      super(HttpSensor.get(), ASYNC_METHODHASH.get());
    }
  }

  /**
   * Resolved per request class; MarkJettyRequest uses it with a null default when the method is
   * absent.
   */
  private static final MethodClassValue<Object> getNativeRequest =
      new MethodClassValue<>("getNativeRequest");
  /**
   * Per-class access to the Jetty request's marker field, written by MarkJettyRequest and read by
   * isMarkedJettyRequest.
   */
  private static final FieldClassValue<Boolean> isWebfluxInstrumentingField =
      new FieldClassValue<>("dtIsWebfluxInstrumenting");

  /**
   * The inside-exchange flag is set before any early return, so it stays set even on OFF until
   * ExchangeExitCleanupState clears it.
   */
  public IntrospectionResult ExchangeEnter(TraceTag tag, int serialNo, Object request) {
    HttpSensorState state = HttpSensor.getState(tag);
    state.insideWebFluxClientExchangeFunction = true;

    ReflectiveInvoker virtual = HttpSensor.get().getReflectiveInvoker();
    Map<String, Object> attributes =
        virtual.invokeGetter(Map.class, request, "attributes");
    // Requests rebuilt by ExchangeInsertLink carry DT_MONITORED_KEY, so re-entering with them
    // stops here.
    if (attributes != null && attributes.containsKey(DT_MONITORED_KEY)) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT,
            "request already marked as monitored in attributes");
      }
      return IntrospectionResult.OFF;
    }

    HttpSensor sensor = HttpSensor.get();
    HttpSensorConfig config = sensor.getConfig();
    ReflectiveInvoker invoker = sensor.getReflectiveInvoker();

    // State is reset only after the marker check, so a request already marked as monitored leaves
    // the existing per-tag state as it was.
    state.reset();
    URI uri;
    uri = invoker.invokeGetter(URI.class, request, "url");
    // A relative URI such as "/api/items" is not absolute and is skipped, as is any scheme that
    // isHttpBasedProtocol rejects.
    if (uri == null
        || !uri.isAbsolute()
        || !HttpIntrospection.isHttpBasedProtocol(uri.getScheme())) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebugF("httpclient", Logger.Padding.ABORT,
            "skip, uri==null, !uri.isAbsolute() or unsupported scheme in uri ==> skip, uri=%s", uri);
      }
      return IntrospectionResult.OFF;
    }
    if (!config.getUriFilter()
        .isURIIncluded(uri, sensor.isDebug(), sensor.getLoggingPrefix())) {
      return IntrospectionResult.OFF;
    }

    // ON only when the tag's sub path is started for this serial number; otherwise nothing further
    // is instrumented.
    return tag.ensureSubPathIsStarted(sensor, serialNo)
        ? IntrospectionResult.ON
        : IntrospectionResult.OFF;
  }

  /**
   * Returns the original request whenever tracing cannot start, otherwise a new ClientRequest
   * rebuilt from it.
   */
  public Object ExchangeInsertLink(
      TraceTag tag, Object request) throws Exception {
    HttpSensor sensor = HttpSensor.get();
    HttpSensorState state = HttpSensor.getState(tag);
    ReflectiveInvoker virtual = sensor.getReflectiveInvoker();
    StaticReflectiveInvoker statik = sensor.getStaticReflectiveInvoker();

    Object method =
    virtual.invokeGetter(Object.class, request, "method");
    URL url;
    // A URI that cannot become a URL aborts tracing and leaves the request unchanged.
    try {
      URI uri = virtual.invokeGetter(URI.class, request, "url");
      url = uri.toURL();
    } catch (MalformedURLException e) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebugF("httpclient", Logger.Padding.ABORT,
            "URI is not an http URL " + e.getMessage());
      }
      return request;
    }
    Map<String, List<String>> headers = virtual.invokeGetter(Map.class, request, "headers");

    Set<String> headerNamesToCapture = sensor.getConfig().getRequestHeaderNamesToCapture();

    // Matching lowercases the header name but keeps its original key; "X-Request-Id" is captured
    // when the configured set holds "x-request-id".
    Map<String, List<String>> capturedHeaders = new HashMap<>();
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      if (!headerNamesToCapture.contains(header.getKey().toLowerCase())) {
        continue;
      }
      capturedHeaders.put(header.getKey(), header.getValue());
    }

    AsyncHttpApiCall async = new AsyncHttpApiCall();
    // On a failed prepare the call is not stored in state, so ExchangeExit finds none and leaves
    // the response untouched.
    if (!async.prepare(tag)) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT,
             "preparation of AsyncHttpApiCall failed.");
      }
      return request;
    }
    // ExchangeExit reads the call back from here.
    state.asyncApiCall = async;

    // The method name comes from the method object's name() getter; a missing method records null.
    async.setAttachment(
        HttpSensorState.createAttachment(
            async.getSyntheticPath(),
            async.getSerialNo(),
            method != null ?
            virtual.invokeGetter(String.class, method, "name") : null,
            url));
    HttpSensorState.setRequestHeader(async.getAttachment(), capturedHeaders);
    // Started only after the attachment and request headers are set on it.
    async.start();

    // rebuild request and add distributed tracing headers
    Object body = virtual.invokeGetter(Object.class, request, "body");
    Map<String, Object> attributes = virtual.invokeGetter(Map.class, request, "attributes");

    // Loaded through the request's own class loader without initializing it, so the agent binds to
    // the Spring copy the application uses.
    Class<?> ClientRequest = Class.forName("org.springframework.web.reactive.function.client.ClientRequest", false, request.getClass().getClassLoader());
    Object builder = statik
        .getMethod(Object.class, ClientRequest, "from", ClientRequest)
        .invoke(request);

    // Each builder call returns a builder, so the variable is reassigned every time to keep the
    // chain intact.
    if (attributes != null) {
      for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
        builder = virtual.getMethod(Object.class, builder, "attribute", String.class, Object.class)
            .invoke(attribute.getKey(), attribute.getValue());
      }
    }

    if (body != null) {
      builder = virtual.getMethod(Object.class, builder, "body", "org.springframework.web.reactive.function.BodyInserter")
          .invoke(body);
    }

    // set distributed tracing headers
    WebFluxHttpHeaderSetter headerSetter = new WebFluxHttpHeaderSetter(builder, request);
    // The link writes its headers through the setter, and MapEntryAccessor lets it read the
    // request's existing headers.
    async.getSerializedLinkToServer().setHttpHeaders(sensor, headerSetter, new MapEntryAccessor(headers));
    // setHeader replaces the setter's builder on every header, so the final one is taken back
    // here.
    builder = headerSetter.builder;

    // Marks the rebuilt request so that ExchangeEnter returns OFF for it.
    virtual.getMethod(Object.class, builder, "attribute", String.class, Object.class)
        .invoke(DT_MONITORED_KEY, Boolean.TRUE);

    return virtual.invokeGetter(Object.class, builder, "build");
  }

  /**
   * Returns the decorated Mono; the caller must use that value, since operators return a new Mono
   * instead of changing the original.
   */
  public Object ExchangeExit(
      TraceTag tag,
      int serialNo,
      Object request,
      Object responseMono) throws ClassNotFoundException {
    ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
    HttpSensorState state = HttpSensor.getState(tag);
    AsyncHttpApiCall async = (AsyncHttpApiCall)state.asyncApiCall;
    // State is reset after the call is read, so the next exchange on this tag starts without it.
    state.reset();
    // No call exists when ExchangeEnter returned OFF, or when the URL or preparation failed in
    // ExchangeInsertLink.
    if (async == null) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT,
            "will not complete asyncHttpApiCall (was null)");
      }
      return responseMono;
    }

    // Consumer is resolved through the request's loader so that the proxy's interface matches the
    // one the Mono method expects.
    ClassLoader loader = request.getClass().getClassLoader();
    Class<?> consumerClazz = Class.forName("java.util.function.Consumer", false, loader);

    // Each proxy handles only the one-argument accept call and passes any other method to
    // NonDefaultInvocationHandler.
    Object result = invoker
        .getMethod(Object.class, responseMono, "doOnSuccess", consumerClazz)
        .invoke(Proxy.newProxyInstance(loader, new Class<?>[] { consumerClazz }, new NonDefaultInvocationHandler(null) {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("accept") && method.getParameterTypes().length == 1) {
              WebFluxClientIntrospectionWrapper.MonoCompleteWithSuccess(async, args[0]);
              return null;
            }

            return super.invoke(proxy, method, args);
          }
        }));

    result = invoker
        .getMethod(Object.class, result, "doOnError", consumerClazz)
        .invoke(Proxy.newProxyInstance(loader, new Class<?>[] { consumerClazz }, new NonDefaultInvocationHandler(null) {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("accept") && method.getParameterTypes().length == 1) {
              WebFluxClientIntrospectionWrapper.MonoCompleteWithError(async, args[0]);
              return null;
            }

            return super.invoke(proxy, method, args);
          }
        }));

    // Runnable is a plain JDK interface, so a lambda can be passed directly without a proxy.
    result = invoker
        .getMethod(Object.class, result, "doOnCancel", Runnable.class)
        .invoke((Runnable) () -> MonoCancel(serialNo, async));

    // doFinally fires on every termination; its CommonMonoEnd does nothing if success or error
    // already claimed hasEnded.
    return invoker
        .getMethod(Object.class, result, "doFinally", consumerClazz)
        .invoke(Proxy.newProxyInstance(loader, new Class<?>[] { consumerClazz }, new NonDefaultInvocationHandler(null) {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("accept") && method.getParameterTypes().length == 1) {
              MonoFinally(serialNo, async);
              return null;
            }

            return super.invoke(proxy, method, args);
          }
        }));

  }

  /**
   * Clears the flag set at the start of ExchangeEnter.
   */
  public void ExchangeExitCleanupState(TraceTag tag) {
    HttpSensorState state = HttpSensor.getState(tag);
    state.insideWebFluxClientExchangeFunction = false;
  }

    /**
     * When not capturing, it returns before claiming hasEnded, so a later finally or cancel
     * callback can still end the call.
     */
    public void MonoCompleteWithSuccess(AsyncHttpApiCall async, Object response) {
    if (!HttpSensor.get().isCapture()) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT,
            "execute: !sensor.isCapture() "
                + IntrospectionBase.formatCallerInfo());
      }
      return;
    }
    // Only the first handler to switch hasEnded from false to true goes on; later ones return.
    if (!async.hasEnded.compareAndSet(false, true)) {
      return;
    }

    ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
    // The status is read as response.statusCode().value(), for example 200.
    Object statusCode =
        invoker.invokeGetter(Object.class, response, "statusCode");
    int status =
        invoker.invokeGetter(int.class, statusCode, "value");
    // Headers come from response.headers().asHttpHeaders().
    Map<String, List<String>> headers =
        invoker.invokeGetter(Map.class,
            invoker
                .invokeGetter(Object.class, response, "headers"),
            "asHttpHeaders");

    Set<String> headerNamesToCapture =
        HttpSensor.get().getConfig().getResponseHeaderNamesToCapture();

    Map<String, List<String>> capturedHeaders = new HashMap<>();
    Map<String, List<String>> capturedResponseTaggingHeaders = new HashMap<>();

    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      // Both the configured capture set and the response tagging names are matched against the
      // lowercased name.
      String headerName = header.getKey().toLowerCase();
      if (headerNamesToCapture.contains(headerName)) {
        capturedHeaders.put(header.getKey(), header.getValue());
      }
      if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())
          && ResponseTaggingHeaders.RESPONSE_TAGGING_HEADER_NAMES.contains(headerName)) {
        capturedResponseTaggingHeaders.put(header.getKey(), header.getValue());
      }
    }
    // Code and headers are recorded on the attachment before end() completes the call.
    HttpSensorState.setResponseCode(async.getAttachment(), status);
    HttpSensorState.setResponseHeader(async.getAttachment(), capturedHeaders);
    // capture response tagging headers
    if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
      ResponseTaggingHeaders.setResponseTaggingHeaders(
          async.getSyntheticPath(), HttpSensor.get(), capturedResponseTaggingHeaders);
    }

    async.end();
  }

  /**
   * Unlike the success handler, a disabled capture is only logged and the call is still ended.
   */
  public void MonoCompleteWithError(AsyncHttpApiCall async, Object errorO) {
    if (!HttpSensor.get().isCapture()) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT,
            "execute: !sensor.isCapture() "
                + IntrospectionBase.formatCallerInfo());
      }
    }
    if (!async.hasEnded.compareAndSet(false, true)) {
      return;
    }
    Throwable error = (Throwable)errorO;
    // The Mono error is cast to Throwable and recorded through exception() instead of end().
    async.exception(error);
  }

  /**
   * Cancellation only logs a trace entry and then ends the call through the shared end path.
   */
  private static void MonoCancel(int serialNo, AsyncHttpApiCall async) {
    Logger.traceMethodCall(
        HttpSensor.get(), WebFluxClientIntrospection.class, "MonoCancel (" + serialNo + ")");

    WebFluxClientIntrospectionWrapper.CommonMonoEnd(async);
  }

  /**
   * Same path as cancel; hasEnded makes it a no-op after success, error or cancel.
   */
  private static void MonoFinally(int serialNo, AsyncHttpApiCall async) {
    Logger.traceMethodCall(
        HttpSensor.get(), WebFluxClientIntrospection.class, "MonoFinally (" + serialNo + ")");
    WebFluxClientIntrospectionWrapper.CommonMonoEnd(async);
  }

  /**
   * Ends without response data, and like the error path continues when capture is disabled.
   */
  public void CommonMonoEnd(AsyncHttpApiCall async) {
    if (!HttpSensor.get().isCapture()) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT,
            "execute: !sensor.isCapture() "
                + IntrospectionBase.formatCallerInfo());
      }
    }
    if (!async.hasEnded.compareAndSet(false, true)) {
      return;
    }
    async.end();
  }

  // marks jetty requests sent by the webflux client
  public void MarkJettyRequest(Object clientHttpRequest)
      throws InvocationTargetException, IllegalAccessException {
    // extract the native jetty request (via getNativeRequest)
    Object jettyRequest = getNativeRequest.invokeOrDefault(null, clientHttpRequest);

    // A missing getNativeRequest method and a null native request both end here.
    if (jettyRequest == null) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT,
            "jetty request is null");
      }
      return;
    }

    // check if field exists
    Class<?> jettyRequestType = jettyRequest.getClass();
    // Only Jetty request classes that declare the marker field can be marked.
    if (!isWebfluxInstrumentingField.exists(jettyRequestType)) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT,
            "jetty request does not have the marker field");
      }
      return;
    }

    // set field value
    isWebfluxInstrumentingField.setFieldValue(jettyRequest, true);
    if (DebugFlags.debugHttpTaggingJava) {
      Logger.logDebug("httpclient", Logger.Padding.SUCCESS,
          "successfully marked jetty request");
    }
  }

  // update tracestate header
  public String HttpHeadersSet(TraceTag tag, Map<String, List<String>> httpHeaders, String headerKey, String headerValue) {
    // Existing tracestate values are read from the given map only when handleTraceStateSet asks
    // for them.
    TraceStateSetUtils.W3CTraceStateHeaderProvider traceStateProvider =
        new TraceStateSetUtils.W3CTraceStateHeaderProvider() {
          @Override
          public List<String> getTraceStateHeaders() {
            return new MapEntryAccessor(httpHeaders).getValues("tracestate");
          }
        };
    return TraceStateSetUtils.handleTraceStateSet(
        tag, headerKey, headerValue, traceStateProvider, HttpSensor.get());
  }

  /**
   * A class without the marker field yields FALSE, and null also counts as unmarked.
   */
  public static boolean isMarkedJettyRequest(Object jettyRequest) throws IllegalAccessException {
    Boolean result = isWebfluxInstrumentingField.getFieldValueOrDefault(Boolean.FALSE, jettyRequest);
    return result != null && result;
  }

  /**
   * Builder is mutable because every setHeader call swaps in the builder returned by headers().
   */
  static class WebFluxHttpHeaderSetter implements DistributedTracingHeaders.HeaderSetter {
    Object builder;
    final Object request;

    public WebFluxHttpHeaderSetter(Object builder, Object request) {
      this.builder = builder;
      this.request = request;
    }

    public void setHeader(String key, String value)
        throws Exception {

      // Consumer is loaded through the request's class loader, as in ExchangeExit.
      ClassLoader loader = request.getClass().getClassLoader();
      Class<?> consumerClazz = Class.forName("java.util.function.Consumer", false, loader);
      ReflectiveInvoker virtual = HttpSensor.get().getReflectiveInvoker();

      // The consumer receives the builder's headers object and puts a one-element list, replacing
      // any values already stored under that key.
      Object httpHeadersConsumer = Proxy.newProxyInstance(loader, new Class<?>[] { consumerClazz }, new NonDefaultInvocationHandler(null) {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("accept".equals(method.getName()) && args.length == 1) {
              Object httpHeadersMap = args[0];
              List<String> vals = new ArrayList<>(1);
              vals.add(value);
              virtual.getMethod(List.class, httpHeadersMap, "put", String.class, List.class)
                  .invoke(key, vals);
              return null;
            }

            return super.invoke(proxy, method, args);
          }
      });

      // headers(Consumer) returns the builder to use for later headers and for the build step.
      builder = virtual.getMethod(Object.class, builder, "headers", consumerClazz)
          .invoke(httpHeadersConsumer);
    }
  }
}
