/*
 * Drives cloud event capture for servlet and filter calls, keyed by the trace tag's per-request
 * state. On entry, only the entry point starts a builder, skipping async re-dispatches, and
 * decides whether request and response bodies are captured, storing body contexts in the state and
 * on the wrappers. On the matching exit, a request that did not go async is finished at once
 * through the exit and body stages, and the state is then reset. If async processing started,
 * RequestStartAsync must already have copied the builder and contexts into a proxied
 * ServletCloudEventsAsyncListener and marked the request with the subpath reference, because the
 * reset still happens.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.cloudevents.IncomingHttpCloudEvents;
import com.dynatrace.agent.introspection.servlet.NameAsyncRequestUriClassValue;
import com.dynatrace.agent.introspection.servlet.async.AsyncListenerInterfaceClassValue;
import com.dynatrace.agent.introspection.servlet.async.AsyncListenerInvocationHandler;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Proxy;

public final class ServletCloudEventsIntrospection {

  public static final String CONTEXT_FIELD = "dynatraceCloudEventContext";
  /**
   * Request attribute written in RequestStartAsync and read back by the async listener's
   * onComplete.
   */
  public static final String ATTRIBUTE_KEY_SUBPATHREF = "DYNATRACE_SUBPATHREF";
  /**
   * Maps a request class to the name of the attribute that holds the async request URI; null means
   * no such attribute is known.
   */
  private static final NameAsyncRequestUriClassValue requestAttributeNameRequestUriClassValue =
      new NameAsyncRequestUriClassValue();

  public void FilterOrServletEnter(
      TraceTag tag, int serialNo, Object requestObj, Object responseObj) {
    IncomingHttpCloudEventsState state = IncomingHttpCloudEventsSensor.getState(tag);

    // Calls that are not the entry point, as judged by state.entryPoint, return at once, so nested
    // filters and servlets of one request start no second event.
    if (!state.entryPoint.tryToEnter(serialNo)) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "cloudevent", Logger.Padding.ABORT, "Not the entry point");
      }
      return;
    }
    // Checked only after tryToEnter, so the entry point is still claimed for this serial number
    // when capture is disabled.
    if (AgentOptions.optionDisableCloudEventsJava) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "cloudevent", Logger.Padding.ABORT, "Disabled option");
      }
      return;
    }

    Request request = new Request(requestObj);

    // We need to find out if this request is initial, or already present in async chain
    String attributeName = requestAttributeNameRequestUriClassValue.get(requestObj.getClass());
    // A set async URI attribute marks a dispatch of an already-async request, whose event the
    // registered listener completes instead.
    if (null != attributeName) {
      Object asyncUri = request.getAttribute(attributeName);
      if (null != asyncUri) {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
          Logger.logDebug(
              "cloudevent", Logger.Padding.ABORT, "Request was rejected because it is part of async dispatching for URI '" + asyncUri + "'");
        }
        return;
      }
    }

    IncomingHttpCloudEvents.EventBuilder cloudEventBuilder =
        ServletCloudEvents.enter(request, tag.subPath.getSubPathRef());
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "Finished entry stage");
    }

    // enter returns null when the request needs no event at all.
    if (null == cloudEventBuilder) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "cloudevent", Logger.Padding.INFO, "Further event processing is not required");
      }
      return;
    }

    // A body is captured only when policy allows it and the builder asks for it; when policy
    // forbids it the stage is skipped, which may end the event.
    if (isCaptureRequestBody(request)) {
      boolean needsRequestBody = cloudEventBuilder.needsRequestBody();
      if (needsRequestBody) {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
          Logger.logDebug("cloudevent", Logger.Padding.INFO,
              "Will capture request body of " + Reflection.getSimpleObjectId(requestObj));
        }
        // Bounded by maxContentLength and kept in the state, which RequestStartAsync hands to the
        // listener, as well as on the request, which filterOrServletEnd reads with
        // getRequestBodyContext.
        RequestBodyContext requestBodyContext = new RequestBodyContext(request,
            IncomingHttpCloudEventsSensor.get().getConfig().maxContentLength);
        state.requestBodyContext = requestBodyContext;
        request.setRequestBodyContext(requestBodyContext);
      } else if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.INFO,
            "Will not capture request body (not needed)");
      }
    } else {
      cloudEventBuilder = ServletCloudEvents.skipRequestBodyStage(cloudEventBuilder);
      if (null == cloudEventBuilder) {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
          Logger.logDebug(
              "cloudevent", Logger.Padding.INFO, "Further event processing is not required");
        }
        return;
      }

    }

    // Unlike the request side, only the agent option limits response capture.
    if (isCaptureResponseBody()) {
      boolean needsResponseBody = cloudEventBuilder.needsResponseBody();
      if (needsResponseBody) {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
          Logger.logDebug("cloudevent", Logger.Padding.INFO,
              "Will capture response body of " + Reflection.getSimpleObjectId(responseObj));
        }
        Response response = new Response(responseObj);
        int maxContentLength = IncomingHttpCloudEventsSensor.get().getConfig().maxContentLength;
        ResponseBodyContext responseBodyContext = new ResponseBodyContext(response,
            maxContentLength);
        state.responseBodyContext = responseBodyContext;
        response.setResponseBodyContext(responseBodyContext);
      } else if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.INFO,
            "Will not capture response body (not needed)");
      }
    } else {
      cloudEventBuilder = ServletCloudEvents.skipResponseBodyStage(cloudEventBuilder);
      if (null == cloudEventBuilder) {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
          Logger.logDebug(
              "cloudevent", Logger.Padding.INFO, "Further event processing is not required");
        }
        return;
      }
    }
    // Stored only when every stage kept the builder alive; both exit and RequestStartAsync treat a
    // null builder as nothing to do.
    state.cloudEventBuilder = cloudEventBuilder;
  }

  /**
   * Checks run in order: agent option, content type, charset, then length. With maxContentLength
   * 1024 a Content-Length of 2048 returns false, while 1024 passes; a length of -1 is below any
   * non-negative limit and also passes.
   */
  private boolean isCaptureRequestBody(Request request) {
    if (AgentOptions.optionDisableCloudEventBodyCapturingJava) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.INFO, "Will not capture request body (agent option disabled)");
      }
      return false;
    }

    String contentType = request.getHeader("Content-Type");
    if (!ServletCloudEvents.isSupportedContentType(contentType)) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.INFO, "Will not capture request body with content-type " + contentType);
      }
      return false;
    }

    String charset = ServletCloudEvents.getCharsetFromContentType(contentType);
    if (!ServletCloudEvents.isSupportedCharset(charset)) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.INFO, "Will not capture request body with charset " + charset);
      }
      return false;
    }

    int contentLength = request.getContentLength();
    int maxContentLength = IncomingHttpCloudEventsSensor.get().getConfig().maxContentLength;
    if (contentLength > maxContentLength) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebugF("cloudevent", Logger.Padding.INFO, "Will not capture request body with content-length %s (max %d)",
            contentLength, maxContentLength);
      }
      return false;
    }

    return true;
  }

  private boolean isCaptureResponseBody() {
    if (AgentOptions.optionDisableCloudEventBodyCapturingJava) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.INFO, "Will not capture response body (agent option disabled)");
      }
      return false;
    }

    return true;
  }

  public void FilterOrServletExit(
      TraceTag tag, int serialNo, Object requestObj, Object responseObj) {
    // Passes -1 as the response code, whereas FilterOrServletException forces 500.
    filterOrServletEnd(tag, serialNo, requestObj, responseObj, -1);
  }

  public void FilterOrServletException(
      TraceTag tag, int serialNo, Object requestObj, Object responseObj) {
    filterOrServletEnd(tag, serialNo, requestObj, responseObj, 500);
  }

  private void filterOrServletEnd(
      TraceTag tag, int serialNo, Object requestObj, Object responseObj, int responseCode) {
    IncomingHttpCloudEventsState state = IncomingHttpCloudEventsSensor.getState(tag);

    // Only the call that leaves the entry point continues; nested exits return without touching
    // the state.
    if (!state.entryPoint.tryToLeave(serialNo)) {
      // not the last entered servlet
      return;
    }

    IncomingHttpCloudEvents.EventBuilder cloudEventBuilder = state.cloudEventBuilder;

    // Null when entry aborted early or the event was found unnecessary.
    if (null == cloudEventBuilder) {
      return;
    }

    try {
      Request request = new Request(requestObj);
      boolean isAsyncStarted = false;
      try {
        isAsyncStarted = request.isAsyncStarted();
      } catch (Exception e) { }
      // Async requests are left to the listener, which completes them with the builder captured at
      // startAsync.
      if (!isAsyncStarted) {
        Response response = new Response(responseObj, responseCode);
        cloudEventBuilder = ServletCloudEvents.exit(cloudEventBuilder, request, response, tag.subPath.getSubPathRef());

        RequestBodyContext requestBodyContext = request.getRequestBodyContext();
        // The builder returned here, not the one from the exit stage, goes on to the response body
        // stage.
        cloudEventBuilder = ServletCloudEvents.handleRequestBodyStage(cloudEventBuilder, request, requestBodyContext);
        if (null != requestBodyContext) {
          requestBodyContext.dispose();
        }

        ResponseBodyContext responseBodyContext = response.getResponseBodyContext();
        ServletCloudEvents.handleResponseBodyStage(cloudEventBuilder, response, responseBodyContext);
        if (null != responseBodyContext) {
          responseBodyContext.dispose();
        }
      }
    } finally {
      // Runs even when async started; the listener keeps its own references, so clearing the state
      // here is harmless to it.
      state.reset();
    }
  }

  private static final com.dynatrace.agent.util.classvalue.ClassValue<Class> asyncListenerClassValue =
      new AsyncListenerInterfaceClassValue();

  public void RequestStartAsync(TraceTag tag, Object asyncContext) throws Exception {
    IncomingHttpCloudEventsState state = IncomingHttpCloudEventsSensor.getState(tag);
    // Without a builder the entry stage decided no event is needed, so no listener is registered.
    if(null == state.cloudEventBuilder) {
      return;
    }

    ServletCloudEventsAsyncListener asyncListener =
        new ServletCloudEventsAsyncListener(state.cloudEventBuilder, state.requestBodyContext, state.responseBodyContext);

    Class<?> asyncContextClass = asyncContext.getClass();
    // The proxy must implement the container's own listener interface, resolved from the context
    // class and loaded through that class's loader.
    Class<?> listenerClass = asyncListenerClassValue.get(asyncContextClass);

    // The handler forwards the container's listener calls to asyncListener.
    AsyncListenerInvocationHandler invocationHandler =
        new AsyncListenerInvocationHandler(IncomingHttpCloudEventsSensor.get(), asyncListener);
    Object listener =
        Proxy.newProxyInstance(
            asyncContextClass.getClassLoader(),
            new Class<?>[] { listenerClass },
            invocationHandler);

    final ReflectiveInvoker reflectiveInvoker = IncomingHttpCloudEventsSensor.get().getReflectiveInvoker();
    reflectiveInvoker.getVoidMethod(asyncContext, "addListener", listenerClass).invoke(listener);
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug("cloudevent", Logger.Padding.SUCCESS, "Registered AsyncListener ");
    }

    // mark our async chain
    Object request = Reflection.getPropertyValue(asyncContext, "getRequest");
    // The subpath reference lets onComplete link its exit stage back to this trace on a different
    // thread.
    reflectiveInvoker.getVoidMethod(request, "setAttribute", String.class, Object.class).invoke(ATTRIBUTE_KEY_SUBPATHREF, tag.subPath.getSubPathRef());
  }
}
