/*
 * Holds helpers shared by the Apache HttpClient hooks: building an absolute URI from a request URI
 * and host parts, URI filtering, header capture and async sub path start. Entry tracking keeps the
 * outermost call apart from nested ones. introspectExecuteEnter marks a call in
 * clientEntryTracker, or in nestedClientEntryTracker when that enter is refused. leaveEntryPoint,
 * called with the same serialNo, reports true only for the outer call.
 * introspectRequestExecutorEnter reads both trackers to admit only requests made directly inside
 * the outer call.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.IntrospectionResult;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class ApacheHttpIntrospectionCommon {

  private ApacheHttpIntrospectionCommon() {
  }

  /**
   * Lets the URI be computed lazily, only when the filter can exclude URIs.
   */
  public interface RequestURISupplier {
    String get();
  }

  /**
   * Port -1 means no explicit port, so none is written into the built URI.
   */
  public interface HostInfo {
    String getSchemeName();
    String getHostName();
    Integer getPort();
  }

  public static String getURI(final String requestUri, final HostInfo hostInfo) {
    try {
      // if the request URI already is an absolute address, return it
      URI parsedUri = new URI(requestUri);
      // For absolute URIs the HostInfo getters, which may be reflective calls, are never invoked.
      if(parsedUri.isAbsolute() || hostInfo == null) {
        return requestUri;
      }
      // otherwise build one from httpHost and uri.
      String schemeName = hostInfo.getSchemeName();
      String hostName = hostInfo.getHostName();
      Integer port = hostInfo.getPort();

      if(schemeName == null || hostName == null || port == null)  {
        return requestUri;
      }
      StringBuilder sb = new StringBuilder();
      sb.append(schemeName);
      sb.append("://");
      sb.append(hostName);
      if (port != -1) {
        sb.append(":");
        sb.append(port);
      }
      // Adds the separating slash, so "api/x" and "/api/x" give the same result.
      if (!requestUri.startsWith("/")) {
        sb.append("/");
      }
      sb.append(requestUri);
      return sb.toString();
    } catch (URISyntaxException e) {
      return requestUri;
    }

  }

  /**
   * When the filter cannot exclude anything this returns true without calling the supplier; a null
   * URI counts as excluded.
   */
  public static boolean isRequestURIIncluded(final RequestURISupplier requestURISupplier) {

    HttpSensorConfig config = HttpSensor.get().getConfig();
    if (config.getUriFilter().mayFilterUris()) {
      String uri = requestURISupplier.get();
      if (uri == null || !HttpIntrospection.isURIIncluded(uri)) {
        // early exit if the URI shall be excluded
        if (DebugFlags.debugHttpTaggingJava) {
          Logger.logDebugF("httpclient", Logger.Padding.ABORT, "Skip: uri '%s' is excluded", uri);
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Returns true only when clientEntryTracker accepts the leave for serialNo. Otherwise the nested
   * tracker is left and false is returned, as it is after any exception, which goes to the shared
   * exception handler.
   */
  public static boolean leaveEntryPoint(final TraceTag tag, int serialNo) {
    try {
      final HttpSensorState state = HttpSensor.getState(tag);
      if (state.clientEntryTracker.tryToLeave(serialNo)) {
        return true;
      } else {
        state.nestedClientEntryTracker.tryToLeave(serialNo);
        if (DebugFlags.debugHttpTaggingJava) {
          Logger.logDebug("httpclient",
                          Logger.Padding.ABORT,
                          "Skip: Leaving nested call");
        }
      }
    } catch (Exception e) {
      IntrospectionBase.handleException(HttpSensor.get(), "httpclient", e, tag);
    }

    return false;
  }

  /**
   * Stores the captured request headers in the sensor state; the overload below writes them into
   * an attachment builder. A null request stores nothing.
   */
  public static void captureRequestHeaders(final HttpSensorConfig config,
                                    final HttpSensorState state,
                                    final Object httpRequest,
                                    final String getAllHeadersMethodName,
                                    final String getHeadersMethodName) {
    if (httpRequest == null) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "captureEntryAttributes: httpRequest null");
      }
      return;
    }

    state.setRequestHeader(HttpIntrospection.capture(
        config.getRequestHeaderNamesToCapture(),
        new ApacheHttpHeaderAccessor(httpRequest, getAllHeadersMethodName, getHeadersMethodName)));
  }

  public static void captureRequestHeaders(final HttpSensorConfig config,
                                    final AttachmentBuilder attachmentBuilder,
                                    final Object httpRequest,
                                    final String getAllHeadersMethodName,
                                    final String getHeadersMethodName) {
    if (httpRequest == null) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "captureEntryAttributes: httpRequest null");
      }
      return;
    }

    HttpSensorState.setRequestHeader(attachmentBuilder, HttpIntrospection.capture(
        config.getRequestHeaderNamesToCapture(),
        new ApacheHttpHeaderAccessor(httpRequest, getAllHeadersMethodName, getHeadersMethodName)));
  }
  
  /**
   * Returns the values of the configured response header names, keyed by header name.
   */
  public static Map<String, List<String>> captureResponseHeaders(final HttpSensorConfig config, ApacheHttpHeaderAccessor headerAccessor) {
    return HttpIntrospection.capture(config.getResponseHeaderNamesToCapture(), headerAccessor);
  }

  public static void captureResponseHeaders(final HttpSensorConfig config, final HttpSensorState state,
                                                    ApacheHttpHeaderAccessor headerAccessor)
  {
    state.setResponseHeader(captureResponseHeaders(config, headerAccessor));
  }
  
  /**
   * The tracker check comes before reset, so a nested call returns without clearing the outer
   * call's state. The nested enter is recorded so that the request executor hook can refuse
   * requests made inside it.
   */
  public static IntrospectionResult introspectExecuteEnter(final TraceTag tag,
                                              final int serialNo,
                                              final HttpSensor httpSensor,
                                              final String uri,
                                              final String httpRequestMethod) {
    final HttpSensorState sensorState = HttpSensor.getState(tag);

    if (!sensorState.clientEntryTracker.tryToEnter(serialNo)) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "skip: nested called");
      }
      sensorState.nestedClientEntryTracker.tryToEnter(serialNo);
      return IntrospectionResult.OFF;
    }

    sensorState.reset();

    URL url;
    try {
      url = new URL(uri);
    } catch (MalformedURLException e) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient",
                        Logger.Padding.ABORT,
                        "skip: !URI is not parsable: " + uri);
      }
      return IntrospectionResult.OFF;
    }

    // The suppression flag is read later by introspectRequestExecutorEnter to keep link insertion
    // off for this request.
    if (!HttpIntrospection.isURIIncluded(uri)) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "skip: !isURIIncluded");
      }
      sensorState.setSuppressedByURIFilter(true);
      return IntrospectionResult.OFF;
    }

    if (!tag.ensureSubPathIsStarted(httpSensor, serialNo)) {
      return IntrospectionResult.OFF;
    }

    sensorState.createAttachment(tag, serialNo, httpRequestMethod, url);
    return IntrospectionResult.ON;
  }

  /**
   * Admits a request executor call only inside the outermost entered call, outside any nested
   * call, and when the URI filter did not suppress the request.
   */
  public static IntrospectionResult introspectRequestExecutorEnter(final HttpSensorState sensorState) {
    if (!sensorState.clientEntryTracker.isEntered()) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "skip: Not inside client entry point");
      }
      return IntrospectionResult.OFF;
    }
    if (sensorState.nestedClientEntryTracker.isEntered()) {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "skip: Inside nested called");
      }
      return IntrospectionResult.OFF;
    }

    if(sensorState.isSuppressedByURIFilter()) {
      return IntrospectionResult.OFF;
    }

    return IntrospectionResult.ON;
  }

  /**
   * Starts the sub path from the state's asyncApiCall when one is set; the result is only logged,
   * and a null asyncApiCall starts nothing.
   */
  public static void startSubPathOfAsyncApiCall(TraceTag traceTag, int serialNo) {
    final HttpSensorState state = HttpSensor.getState(traceTag);
    if (state.asyncApiCall != null) {
      boolean subPathStarted = state.asyncApiCall.startSubPath(traceTag, serialNo);
      if (DebugFlags.debugHttpTaggingJava) {
        if (subPathStarted) {
          Logger.logDebug("httpclient",
              Logger.Padding.SUCCESS,
              "subpath of asyncApiCall started successfully");
        } else {
          Logger.logDebug("httpclient",
              Logger.Padding.ABORT,
              "did not start subpath of asyncApiCall");
        }
      }
    } else {
      if (DebugFlags.debugHttpTaggingJava) {
        Logger.logDebug("httpclient", Logger.Padding.ABORT, "will not start subpath from asyncApiCall (value is null)");
      }
    }
  }
}
