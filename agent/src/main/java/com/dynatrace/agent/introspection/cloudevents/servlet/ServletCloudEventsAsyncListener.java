/*
 * Finishes the cloud event for a servlet request that went asynchronous, once the container
 * reports completion. onComplete reads the supplied request and response from the async event by
 * reflection, runs the exit stage and then the request-body and response-body stages, and disposes
 * each body context it was given. The builder and both body contexts are passed in when async
 * processing starts, because the per-request state is reset as the servlet call returns.
 * onStartAsync re-registers the proxy on a restarted async context, while timeout and error events
 * trigger no work.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.cloudevents.IncomingHttpCloudEvents;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.introspection.servlet.async.AsyncListener;
import com.dynatrace.agent.introspection.servlet.async.AsyncListenerInterfaceClassValue;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

public class ServletCloudEventsAsyncListener implements AsyncListener {

  /**
   * Builder left by the entry stage; a body context may be null when that body was not captured.
   */
  private final IncomingHttpCloudEvents.EventBuilder cloudEventBuilder;
  private final RequestBodyContext requestBodyContext;
  private final ResponseBodyContext responseBodyContext;

  public ServletCloudEventsAsyncListener(
      IncomingHttpCloudEvents.EventBuilder cloudEventBuilder,
      RequestBodyContext requestBodyContext,
      ResponseBodyContext responseBodyContext) {
    this.cloudEventBuilder = cloudEventBuilder;
    this.requestBodyContext = requestBodyContext;
    this.responseBodyContext = responseBodyContext;
  }

  @Override
  public void onComplete(Object proxy, Object asyncEvent) throws Exception {
    Logger.traceMethodCall(
        IncomingHttpCloudEventsSensor.get(),
        ServletCloudEventsAsyncListener.class,
        "onComplete");
    // Used only to name the async context class in debug messages.
    Object asyncContext = Reflection.getPropertyValue(asyncEvent, "getAsyncContext");
    // The supplied request and response may not be available from every async event
    Object request = null;
    // An IllegalStateException leaves the request null, and the method then returns before
    // touching the event.
    try {
      request = ReflectionFacade.getMethod(asyncEvent.getClass(), "getSuppliedRequest").invoke(asyncEvent);
    } catch (IllegalStateException e) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "servlet   ",
            Logger.Padding.ABORT,
            "Could not get request from async context of class " + asyncContext.getClass().getName());
      }
    }
    Object response = null;
    try {
      response = ReflectionFacade.getMethod(asyncEvent.getClass(), "getSuppliedResponse").invoke(asyncEvent);
    } catch (IllegalStateException e) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "servlet   ",
            Logger.Padding.ABORT,
            "Could not get response from async context of class " + asyncContext.getClass().getName());
      }
    }
    // The exit stage needs both objects, so a missing one silently ends processing for this event.
    if (null == request || null == response) {
      return;
    }

    try {

      Request requestWrapper = new Request(request);
      Response responseWrapper = new Response(response);

      // Set on the request by RequestStartAsync, so the completion thread reports against the
      // subpath of the thread that started async processing.
      SubPathReference subPathReference = (SubPathReference) requestWrapper.getAttribute(ServletCloudEventsIntrospection.ATTRIBUTE_KEY_SUBPATHREF);

      IncomingHttpCloudEvents.EventBuilder newCloudEventBuilder =
          ServletCloudEvents.exit(cloudEventBuilder, requestWrapper, responseWrapper, subPathReference);
      // A null result means the exit stage needs no further event work, so the body stages are not
      // run.
      if (null == newCloudEventBuilder) {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
          Logger.logDebug(
              "cloudevent", Logger.Padding.INFO, "Further event processing is not required");
        }
        return;
      }

      ServletCloudEvents.handleRequestBodyStage(cloudEventBuilder, requestWrapper, requestBodyContext);
      // Disposed right after its stage, since this listener is the last user of the context.
      if (null != requestBodyContext) {
        requestBodyContext.dispose();
      }

      ServletCloudEvents.handleResponseBodyStage(cloudEventBuilder, responseWrapper, responseBodyContext);
      if (null != responseBodyContext) {
        responseBodyContext.dispose();
      }

    } catch (Exception e) {
      // Any failure is logged at level 5 and not passed back to the container's completion call.
      ServletSensor.get().logException(
          5,
          "Error while processing cloud events",
          e);
    }
  }

  @Override
  public void onTimeout(Object proxy, Object asyncEvent) throws Exception {
  }

  @Override
  public void onError(Object proxy, Object asyncEvent) throws Exception {
    // we do not need to take any action here
  }

  /**
   * Caches, per async-context class, the listener interface class that addListener expects.
   */
  private static final com.dynatrace.agent.util.classvalue.ClassValue<Class> asyncListenerClassValue = new AsyncListenerInterfaceClassValue();

  @Override
  public void onStartAsync(Object proxy, Object asyncEvent) throws Exception {
    Logger.traceMethodCall(
        IncomingHttpCloudEventsSensor.get(),
        ServletCloudEventsAsyncListener.class,
        "onStartAsync");
    // Servlet containers drop listeners when async processing is restarted, so the proxy adds
    // itself to the new context to keep receiving onComplete.
    Object newAsyncContext = Reflection.getPropertyValue(asyncEvent, "getAsyncContext");
    Class<?> listenerClass = asyncListenerClassValue.get(newAsyncContext.getClass());
    Reflection.invokeMethod(
        newAsyncContext,
        "addListener",
        new Class<?>[] {listenerClass},
        new Object[] {proxy});
  }
}
