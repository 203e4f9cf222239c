/*
 * Instruments Apache HttpClient request execution through enter, exit and exception hooks that
 * touch the client's request and response objects only by reflection. On enter, a hook builds an
 * absolute URL, resets the per-tag HttpSensorState, applies the URI filter, starts the sub path
 * and creates an attachment with the request method and URL. Exit hooks record the response code,
 * capture configured headers, clear the attachment and add a stack trace attachment for 4xx/5xx
 * responses or, in the HttpClient3x exit, for exceptions. Link hooks write distributed tracing
 * headers into the outgoing request. The HttpClient4x hooks use ApacheHttpIntrospectionCommon's
 * entry trackers, so only the outermost execute call is instrumented.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.ReflectionHeaderSetter;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public final class ApacheHttpIntrospection {

  public static final String GET_ALL_HEADERS_METHOD_NAME = "getAllHeaders";
  public static final String GET_HEADERS_METHOD_NAME = "getHeaders";
  /**
   * Parameter types for looking up the two-argument header setters (setRequestHeader, setHeader)
   * that take a header name and a value.
   */
  private static final Class[] PARAMS_STRING_STRING = {String.class, String.class};
  private static final HttpSensor httpSensor = HttpSensor.get();
  /**
   * Resolved once when the class loads; every reflective getter in this class goes through this
   * invoker.
   */
  private static final ReflectiveInvoker reflectiveInvoker = httpSensor.getReflectiveInvoker();
  
  /**
   * Returns ON only after an attachment has been created; every earlier exit returns OFF so that
   * no tracing happens for this call.
   */
  public IntrospectionResult HttpClient3xExecuteEnter(final TraceTag tag,
                                            final int serialNo,
                                            final Object httpClient,
                                            final Object hostConfiguration,
                                            final Object httpMethod) {
    String uri = getURL3x(httpClient, hostConfiguration, httpMethod);
    // An empty or null URL returns before reset, so the state left by the previous request is not
    // touched.
    if (uri == null||uri.length() == 0) {
      return IntrospectionResult.OFF;
    }

    final HttpSensorState state = HttpSensor.getState(tag);

    state.reset();
    
    URL url;
    try {
      url = new URL(uri);
    } catch (MalformedURLException e) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient",
                        Logger.Padding.ABORT,
                        "Skip: !URI is not parsable: " + uri);
      }
      return IntrospectionResult.OFF;
    }

    if (!HttpIntrospection.isURIIncluded(uri)) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !isURIIncluded");
      }
      // The flag makes HttpClient3xAddRequestHeadersInsertLink skip header insertion for this
      // filtered request.
      state.setSuppressedByURIFilter(true);
      return IntrospectionResult.OFF;
    }
    
    if (!tag.ensureSubPathIsStarted(httpSensor, serialNo)) {
      return IntrospectionResult.OFF;
    }

    // The verb string read from the method object is stored in the attachment next to the URL.
    String httpRequestMethod = (String) invokeGetter(httpMethod, "getName");

    state.createAttachment(tag, serialNo, httpRequestMethod, url);
    return IntrospectionResult.ON;
  }

  private static String getURL3x(final Object httpClient, final Object hostConfiguration, final Object httpMethod)
  {
    Object apacheUri = invokeGetter(httpMethod, "getURI");
    String uri = Agent.makeString(apacheUri);
    // A scheme separator means the URI is already absolute and needs no host prefix.
    if(uri.indexOf("://") != -1)
    {
      return uri;
    }

    String path = reflectiveInvoker.getMethod(String.class,httpMethod, "getPath").invoke();
    String queryString = reflectiveInvoker.getMethod(String.class,httpMethod, "getQueryString").invoke();
    
    if(!StringUtils.isNullOrEmpty(queryString))
    {
      uri = path + '?' + queryString;
    } else {
       uri = path;
    }
    Object hostConfig = hostConfiguration;
    if(hostConfig == null)
    {
      hostConfig = invokeGetter(httpClient, "getHostConfiguration");
    }
    // With no host configuration at all, the Host request header is the last source for the
    // authority.
    if(hostConfig == null)
    {
      Class clazz = httpMethod.getClass();
      try{
        Method m = ReflectionFacade.getMethod(clazz, "getRequestHeader", String.class);
        Object headerObject = m.invoke(httpMethod, "Host");
        if(headerObject == null)
        {
          // Without a Host header the relative path is returned, and new URL in the enter hook
          // then throws MalformedURLException, so the hook returns OFF.
          return uri;
        }
        clazz = headerObject.getClass();
        m = ReflectionFacade.getMethod(clazz, "getValue");
        return "http://"+(String)m.invoke(headerObject) + uri;
      } catch (Exception e) {
        if (DebugFlags.debugHttpTaggingJava) {
          Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG,
                                            "httpclient",
                                            "Caught exception in getURL3x",
                                            e);
        }
        return uri;
      }
    }
    Object host = invokeGetter(hostConfig, "getHost");
    // A configuration with no host set leaves the URI relative; otherwise getHostURL supplies the
    // scheme and authority prefix.
    if(host != null)
    {
      Object hostString = invokeGetter(hostConfig, "getHostURL");
      return hostString + uri;
    }
    return uri;
  }

  public void HttpClient3xExecuteExit(final long sensors,
                                        final TraceTag tag,
                                        final int serialNo,
                                        final Object httpMethod) {
    httpClient3xExecuteExitOrException(tag, serialNo, httpMethod, false);
  }

  public void HttpClient3xExecuteException(final long sensors,
                                             final TraceTag tag,
                                             final int serialNo,
                                             final Object httpMethod) {
    httpClient3xExecuteExitOrException(tag, serialNo, httpMethod, true);
  }

  /**
   * Shared by normal exit and exception exit. The response code stays -1 on an exception or when
   * getStatusCode yields null. A stack trace attachment is added for an exception or a status from
   * 400 to 599. For example, 404 adds one, 302 does not, and an exception adds one with code -1.
   */
  private static void httpClient3xExecuteExitOrException(final TraceTag tag,
                                                    final int serialNo,
                                                    final Object httpMethod,
                                                    final boolean isException)
  {
    int responseCode = -1;
    if(!isException)
    {
      Integer statusCode = (Integer) invokeGetter(httpMethod, "getStatusCode");
      if(statusCode != null)
      {
        responseCode = statusCode;
      }
    }
    final HttpSensorState state = HttpSensor.getState(tag);
    state.setResponseCode(responseCode);

    state.clearAttachment();

    if (!isException &&
        // only capture response tagging headers if response tagging is enabled
        ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
      // Response headers are read through getResponseHeaders, which is passed for both the
      // all-headers lookup and the by-name lookup.
      ApacheHttpHeaderAccessor responseHeaderAccessor = new ApacheHttpHeaderAccessor(
          httpMethod, "getResponseHeaders", "getResponseHeaders");
      ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(tag, HttpSensor.get(),
                                                                 responseHeaderAccessor);

    }

    if (isException || ((responseCode >= 400) && responseCode < 600)) {
      tag.subPath.createStackTraceAttachment(serialNo);
    }

  }

  /**
   * Writes tracing headers through setRequestHeader(String, String) and gives the header writer an
   * accessor over the existing request headers. Any Throwable, including a missing method, is only
   * logged as a warning, so the client call goes on.
   */
  public void HttpClient3xAddRequestHeadersInsertLink(final TraceTag tag,
                                                     final Object httpMethodBase) {
    HttpSensorState state = HttpSensor.getState(tag);
    if (state.isSuppressedByURIFilter()) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !isURIIncluded");
      }
      return;
    }

    try {
      Class clazz = httpMethodBase.getClass();
      Method setHeader = ReflectionFacade.getMethod(clazz, "setRequestHeader", PARAMS_STRING_STRING);

      DistributedTracingHeaders.insertSyncLinkAndSetHttpHeaders(
          tag,
          httpSensor,
          new ReflectionHeaderSetter(httpMethodBase, setHeader),
          new ApacheHttpHeaderAccessor(httpMethodBase,
                                       "getRequestHeaders",
                                       "getRequestHeaders")
      );
    } catch(Throwable t) {
      httpSensor.logException(Logger.LogLevel.WARNING, "HttpClient3xAddRequestHeadersInsertLink", t);
    }
  }

  // Http Client Version 4.x:
  public IntrospectionResult HttpClient4xExecuteEnter(final TraceTag tag,
                                                final int serialNo,
                                                final Object httpHost,
                                                final Object httpRequest) {
    // A missing request line returns OFF before any state or entry tracker is touched.
    Object requestLine = invokeGetter(httpRequest, "getRequestLine");
    if(requestLine == null)
    {
      return IntrospectionResult.OFF;
    }
    String uri = getURI(httpHost, requestLine);
    String httpRequestMethod = (String) invokeGetter(requestLine, "getMethod");

    // Nesting detection, reset, parsing, filtering and attachment creation all happen in the
    // common enter routine.
    return ApacheHttpIntrospectionCommon.introspectExecuteEnter(tag, serialNo, httpSensor, uri, httpRequestMethod);
  }

  /**
   * The anonymous HostInfo calls the httpHost getters only when
   * ApacheHttpIntrospectionCommon.getURI asks for them. A null httpHost passes a null HostInfo,
   * which returns the request URI unchanged.
   */
  public static String getURI(final Object httpHost, final Object requestLine) {
    String requestUri = (String) invokeGetter(requestLine, "getUri");
    ApacheHttpIntrospectionCommon.HostInfo hostInfo = null;
    if(httpHost != null) {
      hostInfo = new ApacheHttpIntrospectionCommon.HostInfo() {
        @Override
        public String getSchemeName() {
          return (String) invokeGetter(httpHost, "getSchemeName");
        }

        @Override
        public String getHostName() {
          return (String) invokeGetter(httpHost, "getHostName");
        }

        @Override
        public Integer getPort() {
          return (Integer) invokeGetter(httpHost, "getPort");
        }
      };
    }
    return ApacheHttpIntrospectionCommon.getURI(requestUri, hostInfo);
  }

  public void HttpClient4xExecuteExit(final long sensors,
                                        final TraceTag tag,
                                        final int serialNo,
                                        final Object httpRequest,
                                        final Object httpResponse) {

    // Only the exit that matches the outermost entered call continues; nested exits stop here.
    if (!ApacheHttpIntrospectionCommon.leaveEntryPoint(tag, serialNo)) {
      return;
    }

    ApacheHttpIntrospectionWrapper.HttpClient4xExecuteExitCaptureHeaders(sensors, tag, serialNo, httpRequest, httpResponse);
  }

  /**
   * The response code comes from getStatusLine().getStatusCode() and is -1 if either call yields
   * null. Configured request and response headers are stored in the state before the attachment is
   * cleared. The same response accessor is reused for the response tagging headers. Responses from
   * 400 to 599 add a stack trace attachment.
   */
  public void HttpClient4xExecuteExitCaptureHeaders(final TraceTag tag,
                                        final int serialNo,
                                        final Object httpRequest,
                                        final Object httpResponse) {
    int responseCode = -1;
    Object statusLine = invokeGetter(httpResponse, "getStatusLine");
    if(statusLine != null)
    {
      Integer statusCode = (Integer) invokeGetter(statusLine, "getStatusCode");
      if(statusCode != null)
      {
        responseCode = statusCode;
      }
    }
    HttpSensorState state = HttpSensor.getState(tag);
    state.setResponseCode(responseCode);

    HttpSensorConfig config = httpSensor.getConfig();
    ApacheHttpIntrospectionCommon.captureRequestHeaders(config, state, httpRequest, GET_ALL_HEADERS_METHOD_NAME, GET_HEADERS_METHOD_NAME);

    ApacheHttpHeaderAccessor responseHeaderAccessor =
        new ApacheHttpHeaderAccessor(httpResponse, GET_ALL_HEADERS_METHOD_NAME, GET_HEADERS_METHOD_NAME);
    ApacheHttpIntrospectionCommon.captureResponseHeaders(config, state, responseHeaderAccessor);

    state.clearAttachment();

    if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
      ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(tag, HttpSensor.get(), responseHeaderAccessor);
    }

    if (responseCode >= 400 && responseCode < 600)
      tag.subPath.createStackTraceAttachment(serialNo);
  }

  public void HttpClient4xExecuteException(final long sensors,
                                             final TraceTag tag,
                                             final int serialNo,
                                             final Object httpRequest) {

    if (!ApacheHttpIntrospectionCommon.leaveEntryPoint(tag, serialNo)) {
      return;
    }
    ApacheHttpIntrospectionWrapper.HttpClient4xExecuteExceptionCaptureHeaders(sensors, tag, serialNo, httpRequest);
  }

  /**
   * An exception leaves no response, so only request headers are captured, the code is -1 and no
   * stack trace attachment is added here.
   */
  public void HttpClient4xExecuteExceptionCaptureHeaders(final TraceTag tag,
                                             final int serialNo,
                                             final Object httpRequest) {

    final HttpSensorState state = HttpSensor.getState(tag);
    state.setResponseCode(-1);

    ApacheHttpIntrospectionCommon.captureRequestHeaders(httpSensor.getConfig(), state, httpRequest, GET_ALL_HEADERS_METHOD_NAME, GET_HEADERS_METHOD_NAME);

    state.clearAttachment();
  }

  public IntrospectionResult HttpClient4xHttpRequestExecutorEnter(final TraceTag tag) {

    final HttpSensorState state = HttpSensor.getState(tag);

    return ApacheHttpIntrospectionCommon.introspectRequestExecutorEnter(state);
  }

  /**
   * Writes tracing headers through setHeader(String, String); a failure is only logged. The link
   * insertion area is started even when header insertion failed, and
   * HttpClient4xHttpRequestExecutorExit ends it with the same serialNo.
   */
  public void HttpClient4xHttpRequestExecutorInsertLink(final TraceTag tag,
                                                     final int serialNo,
                                                     final Object httpRequest) {
    try {
      Class clazz = httpRequest.getClass();
      Method setHeader = ReflectionFacade.getMethod(clazz, "setHeader", PARAMS_STRING_STRING);
      DistributedTracingHeaders.insertSyncLinkAndSetHttpHeaders(
          tag,
          httpSensor,
          new ReflectionHeaderSetter(httpRequest, setHeader),
          new ApacheHttpHeaderAccessor(httpRequest,
                                       GET_ALL_HEADERS_METHOD_NAME,
                                       GET_HEADERS_METHOD_NAME)
      );
    } catch(Throwable t) {
      httpSensor.logException(Logger.LogLevel.WARNING, "HttpClient4xHttpRequestExecutorInsertLink", t);
    }

    tag.startLinkInsertionArea(httpSensor, serialNo);
  }

  public void HttpClient4xHttpRequestExecutorExit(final TraceTag tag,
                                               final int serialNo) {
    tag.endLinkInsertionArea(httpSensor, serialNo);
  }
  
  /**
   * Calls a no-argument method by name and returns the result as Object; callers cast it to the
   * type they expect.
   */
  private static Object invokeGetter(Object obj, String getter)
  {
    return reflectiveInvoker.getMethod(Object.class, obj,getter).invoke();
  }
}
