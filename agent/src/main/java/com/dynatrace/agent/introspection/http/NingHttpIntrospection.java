/*
 * Traces requests made through an async HTTP client. ExecuteRequestEnter decides whether to trace,
 * applying the URI filter and starting a sub-path if needed. ExecuteRequestInsertLink reads method
 * and URL by reflection, starts an AsyncHttpApiCall, registers it in MAP under the completion
 * handler, writes distributed tracing headers and captures request headers. The completion-handler
 * callbacks find the call by handler: status and header callbacks enrich its attachment, while
 * Completed and Throwable remove it, finish it and start a sub-path through the wrapper.
 * HttpHeadersSet1/2 rewrite tracestate values the application sets.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.http.util.TraceStateSetUtils;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.WeakIdentityHashMap;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Introspection class for Async Http Client
 */
public final class NingHttpIntrospection  {

   /**
    * Resolved lazily; get() supplies the method hash id for each new AsyncHttpApiCall.
    */
   public static final LazyMethodHash ASYNC_METHODHASH = new LazyMethodHash("Async HTTP client (AHC)", "Outgoing web request");

   /**
    * Adds nothing to its base class; it gives MAP values and the sub-path methods a named type.
    */
   static class AsyncHttpApiCall extends AsyncApiCallWithDistributedTracingHeaders {
      public AsyncHttpApiCall(Sensor sensor, long methodHashId) {
         super(sensor, methodHashId);
      }
   }

   // pending calls, keyed by their completion handler
   private static final WeakIdentityHashMap<Object, AsyncHttpApiCall> MAP = new WeakIdentityHashMap<Object, AsyncHttpApiCall>();

   /**
    * Returns OFF when the request URL is excluded, or when no sub-path is running and one may not
    * or could not be started.
    */
   public IntrospectionResult ExecuteRequestEnter(TraceTag tag, int serialNo, Object request, Object handler) {
      // The URL is fetched only when the filter can exclude anything; a null URL counts as
      // included.
      if (HttpSensor.get().getConfig().getUriFilter().mayFilterUris()) {
         String url = HttpSensor.get().getReflectiveInvoker().invokeGetter(String.class, request, "getUrl");
         if (url != null && !HttpIntrospection.isURIIncluded(url)) {
            if (DebugFlags.debugHttpTaggingJava) {
               Logger.logDebugF("httpclient", Logger.Padding.ABORT, "Skip: uri '%s' is excluded", url);
            }
            return IntrospectionResult.OFF;
         }
      }
      if (!tag.isSubPathStarted()) {
         // With this option set, a request made outside an existing sub-path is not traced at all
         // rather than starting a new entry point.
         if (AgentOptions.optionDisableAsyncHttpPurePathEntryPointsJava) {
            if (DebugFlags.debugHttpTaggingJava) {
               Logger.logDebugF("httpclient", Logger.Padding.ABORT, "Skip: !tag.isSubPathStarted()");
            }
            return IntrospectionResult.OFF;
         }
         if (!tag.startSubPath(HttpSensor.get(), serialNo)) {
            return IntrospectionResult.OFF;
         }
      }
      return IntrospectionResult.ON;
   }

   public void ExecuteRequestInsertLink(TraceTag tag, Object request, Object handler) throws Exception {
      if (DebugFlags.debugHttpTaggingJava) {
         Logger.logDebug("httpclient", Logger.Padding.INFO, "Request: " + Reflection.getObjectId(request));
         Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
      }

      // All three reflective methods are looked up before anything starts, so a missing one aborts
      // without creating or registering a call.
      Method getMethod = Reflection.findMethod(request.getClass(), "getMethod");
      if (getMethod == null) {
         if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: getMethod == null");
         }
         return;
      }

      Method getUrl = Reflection.findMethod(request.getClass(), "getUrl");
      if (getUrl == null) {
         if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: getUrl == null");
         }
         return;
      }
      Method getHeaders = Reflection.findMethod(request.getClass(), "getHeaders");
      if (getHeaders == null) {
         if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: getHeadersMethod == null");
         }
         return;
      }

      // The casts assume getMethod and getUrl return Strings; anything else throws out of this
      // method.
      final String httpRequestMethod = (String) getMethod.invoke(request);
      final String url = (String) getUrl.invoke(request);

      final AsyncHttpApiCall asyncCall = new AsyncHttpApiCall(HttpSensor.get(), ASYNC_METHODHASH.get());

      // If prepare fails, nothing is registered and no headers are written.
      if (asyncCall.prepare(tag)) {
         // new URL throws MalformedURLException for an unparsable URL, which propagates, since the
         // method declares Exception.
         AttachmentBuilder attachment = HttpSensorState.createAttachment(asyncCall.getSyntheticPath(), asyncCall.getSerialNo(), httpRequestMethod, new URL(url));
         asyncCall.setAttachment(attachment);
         asyncCall.start();

         // Registered before the headers are written so the completion callbacks can find it.
         // Every MAP access in this class synchronizes on MAP.
         synchronized (MAP) {
            MAP.put(handler, asyncCall);
         }

         DistributedTracingHeaders tracingHeaders = asyncCall.getSerializedLinkToServer();
         // With no tracing headers the call is still tracked, but request headers are neither set
         // nor captured.
         if (tracingHeaders != null) {
            final Object headers = getHeaders.invoke(request);
            final DistributedTracingHeaders.HeaderSetter headerSetter = getHeaderSetter(headers);


            // The same headers object backs both the setter and the accessor, so the accessor sees
            // the request's live headers.
            tracingHeaders.setHttpHeaders(HttpSensor.get(), headerSetter, NingRequestHeaderAccessor.newAccessor(headers));

            Set<String> headerNamesToCapture = HttpSensor.get().getConfig().getRequestHeaderNamesToCapture();
            if (headerNamesToCapture != null && !headerNamesToCapture.isEmpty()) {
               HttpSensorState.setRequestHeader(attachment, HttpIntrospection.capture(headerNamesToCapture, NingRequestHeaderAccessor.newAccessor(headers)));
            }
         }
      }
   }


   /**
    * Reads the status code via getStatusCode. Any failure is swallowed, including a
    * ClassCastException when the value is not an Integer, and is only logged under the debug flag.
    */
   public void CompletionHandlerStatusReceived(Object handler, Object status) {
      if (DebugFlags.debugHttpTaggingJava) {
         Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
      }

      AsyncHttpApiCall asyncApi;

      synchronized (MAP) {
         // Uses get rather than remove, because the call must stay registered until Completed or
         // Throwable arrives.
         asyncApi = MAP.get(handler);
      }

      if (asyncApi != null && status != null) {
         try {
            // get the http status code
            Integer statusCode = (Integer) Reflection.getPropertyValue(status, "getStatusCode");
            HttpSensorState.setResponseCode(asyncApi.getAttachment(), statusCode);
         } catch (Exception e) {
            if (DebugFlags.debugHttpTaggingJava) {
               Logger.logException(Logger.LogLevel.DEBUG, "httpclient", "CompletionHandlerStatusReceived", e);
            }
         }
      }
   }

   public void CompletionHandlerHeadersReceived(Object handler, Object headers) {
      if (DebugFlags.debugHttpTaggingJava) {
         Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
      }
      Set<String> headerNamesToCapture = HttpSensor.get().getConfig().getResponseHeaderNamesToCapture();
      AsyncHttpApiCall asyncApi;

      synchronized (MAP) {
         asyncApi = MAP.get(handler);
      }

      if (asyncApi != null && headers != null) {
         HttpIntrospection.HttpEntryAccessor responseHeaderAccessor = NingRequestHeaderAccessor.newAccessor(headers);
         HttpSensorState.setResponseHeader(asyncApi.getAttachment(), HttpIntrospection.capture(headerNamesToCapture, responseHeaderAccessor));
         // When response tagging is enabled, tagging headers from the response are applied to the
         // call's synthetic path.
         if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
            ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(asyncApi.getSyntheticPath(), HttpSensor.get(), responseHeaderAccessor);
         }
      }
   }


   /**
    * Removing the entry means only the first completion for a handler ends the call; a later one
    * finds null. Failures log a warning and drop this sensor from the bitmask.
    */
   public long CompletionHandlerCompleted(long sensors, Object tagO, int serialNo, Object handler) {
      try {
         if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
         }

         AsyncHttpApiCall asyncApi;

         synchronized (MAP) {
            asyncApi = MAP.remove(handler);
         }

         if (asyncApi != null) {
            asyncApi.end();
         }
         return NingHttpIntrospectionWrapper.CompletionHandlerCompletedStartSubPath(sensors, tagO, serialNo, asyncApi);

      } catch (Exception e) {
         HttpSensor.get().logException(Logger.LogLevel.WARNING, "httpclient", e);
         IntrospectionBase.rethrowIfNecessary(e);
         return HttpSensor.get().removeFrom(sensors);
      }
   }

   /**
    * Returns ON only when the async call could start a sub-path for this tag and serial number.
    */
   public IntrospectionResult CompletionHandlerCompletedStartSubPath(TraceTag tag, int serialNo, AsyncHttpApiCall asyncApi) {
      if (!asyncApi.startSubPath(tag, serialNo)) {
         return IntrospectionResult.OFF;
      }
      return IntrospectionResult.ON;
   }

   /**
    * Mirrors CompletionHandlerCompleted, but records the throwable with exception(t) instead of
    * end().
    */
   public long CompletionHandlerThrowable(long sensors, Object tagO, int serialNo, Object handler, Throwable t) {
      try {
         if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Throwable: " + Reflection.getObjectId(t));
         }

         AsyncHttpApiCall asyncApi;

         synchronized (MAP) {
            asyncApi = MAP.remove(handler);
         }

         if (asyncApi != null) {
            asyncApi.exception(t);
         }
         return NingHttpIntrospectionWrapper.CompletionHandlerThrowableStartSubPath(sensors, tagO, serialNo, asyncApi);

      } catch (Exception e) {
         HttpSensor.get().logException(Logger.LogLevel.WARNING, "httpclient", e);
         IntrospectionBase.rethrowIfNecessary(e);
         return HttpSensor.get().removeFrom(sensors);
      }
   }

   public IntrospectionResult CompletionHandlerThrowableStartSubPath(TraceTag tag, int serialNo, AsyncHttpApiCall asyncApi) {
      if (!asyncApi.startSubPath(tag, serialNo)) {
         return IntrospectionResult.OFF;
      }
      return IntrospectionResult.ON;
   }

   /**
    * Only a one-element array is rewritten, into a new one-element array holding the handled
    * value; null or multi-value arrays come back unchanged.
    */
   public String[] HttpHeadersSet1(TraceTag tag, Object headers, String headerKey, String[] headerValue) {
      if ((headerValue != null) && (headerValue.length == 1)) {
         // The provider reads the current tracestate values from headers only when
         // handleTraceStateSet asks for them.
         TraceStateSetUtils.W3CTraceStateHeaderProvider traceStateProvider = new TraceStateSetUtils.W3CTraceStateHeaderProvider() {
            @Override
            public List<String> getTraceStateHeaders() {
               return NingRequestHeaderAccessor.newAccessor(headers).getValues("tracestate");
            }
         };
         return new String[] { TraceStateSetUtils.handleTraceStateSet(tag, headerKey, headerValue[0], traceStateProvider, HttpSensor.get()) };
      }
      return headerValue;
   }

   public Object HttpHeadersSet2(TraceTag tag, Object headers, String headerKey, Object headerValue) {
      // Non-String values, null included, pass through untouched.
      if (!(headerValue instanceof String)) {
         return headerValue;
      }
      TraceStateSetUtils.W3CTraceStateHeaderProvider traceStateProvider = new TraceStateSetUtils.W3CTraceStateHeaderProvider() {
         @Override
         public List<String> getTraceStateHeaders() {
            return NingRequestHeaderAccessor.newAccessor(headers).getValues("tracestate");
         }
      };
      return TraceStateSetUtils.handleTraceStateSet(tag, headerKey, (String) headerValue, traceStateProvider, HttpSensor.get());
   }

   /**
    * Map-backed headers get a fresh one-element list per key, replacing any earlier values. For
    * other types, set(String, Object) is looked up once here, so a missing method throws
    * NoSuchMethodException before any header is written.
    */
   private static DistributedTracingHeaders.HeaderSetter getHeaderSetter(final Object headers) throws NoSuchMethodException {
      if (headers instanceof Map) {
         final Map headersMap = (Map) headers;
         return new DistributedTracingHeaders.HeaderSetter() {
            @Override
            public void setHeader(String key, String value) throws Exception {
               List headerVal = new ArrayList();
               headerVal.add(value);
               headersMap.put(key, headerVal);
            }
         };
      }
      final Method setMethod = ReflectionFacade.getMethod(headers.getClass(), "set", String.class, Object.class);
      return new DistributedTracingHeaders.HeaderSetter() {
         @Override
         public void setHeader(String key, String value) throws Exception {
            setMethod.invoke(headers, key, value);
         }
      };
   }

}
