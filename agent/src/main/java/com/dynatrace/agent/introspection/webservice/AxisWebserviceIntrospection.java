/*
 * Ties Axis client and server calls, and Synapse pass-through sends and client workers, into trace
 * paths, reaching every Axis or Synapse object only through reflection. Client enter and exit
 * hooks share a per-tag client state: an entry-point tracker keyed by serialNo plus an attachment
 * holding endpoint address and operation name. Server hooks open a node with an attachment on
 * enter, fill it with service, class, operation, vendor and technology, and close it with
 * leaveServerNode on exit. Correlation headers are read from incoming header maps to start linked
 * sub-paths, or written into outgoing header maps. The dispatcher enter and exit hooks pass the
 * message context to the target-operation hook through the server state's axisMessageContext
 * field, so they must bracket it.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Introspection for Axis and Synapse web service calls.
 */
public class AxisWebserviceIntrospection extends WebserviceIntrospection {

  // cached instance of reflective invoker service
  private static final ReflectiveInvoker reflectiveInvoker = WebServiceSensor.get().getReflectiveInvoker();

  /**
   * Client side
   *
   */
  public IntrospectionResult ClientNodeEnter(long sensors, TraceTag tag, int serialNo,
      Object messageContext) throws Exception {

    // The per-tag client state holds the tracker and attachment that ClientNodeExit releases
    // later, so enter and exit must receive the same tag and serialNo.
    WebServiceClientState clientState = WebServiceSensor.getClientState(tag);

    // try to enter client node
    if (!clientState.entryPointTracker.tryToEnter(serialNo)) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Skip (not entry point)");
      }
      return IntrospectionResult.OFF;
    }

    // get EndpointReference
    Object endpointReference = Reflection.getPropertyValue(messageContext, "getTo");

    // skip calls made before the EndpointReference is set
    if (endpointReference == null) {
      // When getTo is still null there is no address to report, so the call is skipped. The
      // tracker has already been entered at this point, and ClientNodeExit's tryToLeave releases
      // it.
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Skip (endpointReference was null)");
      }
      return IntrospectionResult.OFF;
    }

    // A context flagged as server side still returns ON but creates no client attachment, so the
    // matching exit only leaves the tracker and clears state.
    boolean isServerSide = reflectiveInvoker.invokeGetter(boolean.class, messageContext,
        "isServerSide");

    if (!isServerSide) {

      // start root node
      if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
        // If the sub-path cannot be started, no attachment is created.
        return IntrospectionResult.OFF;
      }

      // The endpoint reference's address string becomes the endpoint name stored in the
      // attachment.
      String endPointName = reflectiveInvoker.invokeGetter(String.class, endpointReference,
          "getAddress");

      ///////////////////////////////////////////////////////////////////////////////////
      // Get method name for Axis Client
      // We get the AxisOperation from MessageContext
      // and call getName (QName). getName delivers ServiceName:TestOperation
      // so we extract the part after the :
      // if the operation is an anonymous request response invocation,
      // we use the Action as the operation name
      ///////////////////////////////////////////////////////////////////////////////////

      String operationName = extractAxisOperationName(messageContext);

      // The attachment is keyed by tag and serialNo and is cleared again by ClientNodeExit.
      WebServiceClientState.createAttachment(tag, serialNo, endPointName, operationName);
    }

    return IntrospectionResult.ON;
  }

  /**
   * Leaves the tracker and clears the attachment without checking messageContext or what the enter
   * hook returned.
   */
  public void ClientNodeExit(long sensors, TraceTag tag, int serialNo, Object messageContext) {

    WebServiceClientState clientState = WebServiceSensor.getClientState(tag);

    // exit client node
    clientState.entryPointTracker.tryToLeave(serialNo);

    clientState.clearAttachment();
  }

  /**
   * Reads getAxisOperation().getName().getLocalPart() from the context. An empty local part, or
   * one of the two placeholder names, is replaced by the WS-Addressing action when the context has
   * one; otherwise the local part is kept even if it is null or a placeholder. A null operation or
   * QName is passed on to the next reflective lookup unchecked.
   */
  private static String extractAxisOperationName(Object messageContext) throws Exception {
    // get AxisOperation
    Object axisOperation = Reflection.getPropertyValue(messageContext, "getAxisOperation");
    // get QName
    Object qName = Reflection.getPropertyValue(axisOperation, "getName");
    // get OperationName (the part after the :)
    String operationName = (String) Reflection.getPropertyValue(qName, "getLocalPart");

    // check if the operation is an anonymous, use action in this case
    if (StringUtils.isNullOrEmpty(operationName) ||
        "anonOutInOp".equals(operationName) ||
        "mediate".equals(operationName)) {
      // get Action
      String wsaAction = reflectiveInvoker.invokeGetter(String.class, messageContext, "getWSAAction");

      if (!StringUtils.isNullOrEmpty(wsaAction)) {
        operationName = (wsaAction.startsWith("urn:")) ? wsaAction.substring(4, wsaAction.length()) : wsaAction;
      }

    }

    // The result can be null when both the local part and the action are null or empty.
    // SynapseProcessEntityEnclosingRequestExit maps that to "<null>", while the other callers pass
    // it on unchanged.
    return operationName;
  }

  /**
   * Server side
   */

  public IntrospectionResult SynapseProcessEntityEnclosingRequestEnter(long sensors,
      TraceTag tag, int serialNo, Object request) {

    // start root path if needed
    if (!tag.isSubPathStarted()) {
      // Continuing the caller's trace from incoming headers is tried first. Only when that fails
      // is an unlinked sub-path started.
      if (!startSubPathFromHeader(serialNo, request, tag)) {
        if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
          if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Padding.ABORT, "Could not start root path");
          }
          return IntrospectionResult.OFF;
        }
      }
    }

    // The attachment starts empty, because the Axis message context is only passed to the exit
    // hook, which fills it.
    WebServiceSensor.getServerState(tag).createEmptyAttachment(tag, serialNo);
    return IntrospectionResult.ON;
  }

  /**
   * Reads service name, target namespace, endpoint address and operation from the message context,
   * stores them on the server state, and calls leaveServerNode last. This closes the node opened
   * by the matching enter hook.
   */
  public void SynapseProcessEntityEnclosingRequestExit(long sensors, TraceTag tag, int serialNo,
      Object messageContext) throws Exception {

    // Get AxisService
    Object axisService = reflectiveInvoker.invokeGetter(Object.class, messageContext, "getAxisService");

    // Get service name
    String serviceName = reflectiveInvoker.invokeGetter(String.class, axisService, "getName");

    // Get target namespace
    String targetNamespace = reflectiveInvoker.invokeGetter(String.class, axisService, "getTargetNamespace");

    // Get EndpointReference
    Object endpointReference = reflectiveInvoker.invokeGetter(Object.class, messageContext, "getTo");

    // Get Full Class name
    String endPointName = reflectiveInvoker.invokeGetter(String.class, endpointReference, "getAddress");

    // if the operation is an anonymous request response invocation --> use action
    String methodName = extractAxisOperationName(messageContext);

    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    serverState.setServiceName(serviceName, targetNamespace);
    serverState.setClassName(endPointName);
    // A null operation name is stored as the literal "<null>".
    serverState.setMethodName((methodName != null) ? methodName : "<null>");
    serverState.setVendor(Constants.WebserviceVendor.WEBSERVICE_VENDOR_AXIS);
    serverState.setTechnology(Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);

    serverState.leaveServerNode(tag, serialNo);
  }

  // Start subpath from DT Header if request is not null
  private boolean startSubPathFromHeader(int serialNo, Object request, TraceTag tag) {
    // Every false return makes the caller fall back to starting a sub-path without an uplink.
    if (request == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Request is null");
      }
      return false;
    }

    // Get the headers map from the request
    @SuppressWarnings({ "rawtypes", "unchecked" })
    final Map<String, String> headers = reflectiveInvoker.invokeGetter(Map.class, request, "getHeaders");
    // Headers are looked up with a plain map get below, so a name matches only if its key is
    // spelled exactly the same.
    if (headers == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Could not find Dynatrace header");
      }
      return false;
    }

    // extract dynatrace headers
    DistributedTracingHeaders distributedTracingHeaders = DistributedTracingHeaders.fromHttpRequest(WebServiceSensor.get(),
        new HeaderGetter() {
          // Adapts the request's header map to the HeaderGetter interface that fromHttpRequest
          // reads from.
          public String getHeader(String header) throws Exception {
            return headers.get(header);
          }
        });
    // A null result means the headers carry no link to continue.
    if (distributedTracingHeaders == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Could not find link in headers");
      }
      return false;
    }
    if (DebugFlags.debugWebserviceIntrospectionJava) {
      distributedTracingHeaders.logHeaders(WebServiceSensor.get());
    }

    // Links the new sub-path to the remote caller described by the headers. A failure here also
    // triggers the caller's fallback.
    if (!tag.startSubPathWithUplink(WebServiceSensor.get(), serialNo, distributedTracingHeaders)) {
      return false;
    }

    return true;
  }

  /*
   * ESB: outgoing part
   */

  private static final String SYNAPSE_TRANSPORT_HEADERS_KEY = "TRANSPORT_HEADERS";

  /**
   * Creates an async link for the tag and writes its headers into the context's TRANSPORT_HEADERS
   * map. The map is then stored back with setProperty, so a map created here also reaches the
   * context. It takes no serialNo and opens no node.
   */
  public void SynapsePassThroughHttpSender(long sensors, TraceTag tag,
      Object messageContext) throws Exception {
    // insert Tag
    // Insert Dynatrace Header
    final DistributedTracingHeaders distributedTracingHeaders = DistributedTracingHeaders.insertAsyncLink(tag, WebServiceSensor.get().getSensorId(), Agent.getConfig().getTraceSettings(WebServiceSensor.get()));
    // Without a link, the transport headers are left untouched.
    if (distributedTracingHeaders == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Could not insert link");
      }
      return;
    }

    // Get the transport headers using getProperty(String)
    @SuppressWarnings("unchecked")
    Map<String, Object> headers = (Map<String, Object>) reflectiveInvoker.getMethod(Object.class, messageContext,
        "getProperty", String.class).invoke(SYNAPSE_TRANSPORT_HEADERS_KEY);

    // A context without transport headers gets a new HashMap, which the setProperty call below
    // attaches.
    if (headers == null) {
      headers = new HashMap<String, Object>();
    }

    // The local variable headers is reassigned above, so the anonymous setter needs this final
    // copy to capture the map.
    final Map<String, Object> targetMap = headers;
    distributedTracingHeaders.setHttpHeaders(WebServiceSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
      public void setHeader(String header, String value) throws Exception {
        targetMap.put(header, value);
      }
    });

    // Set it again
    reflectiveInvoker.getMethod(Void.class, messageContext, "setProperty", String.class, Object.class)
    .invoke(SYNAPSE_TRANSPORT_HEADERS_KEY, headers);
  }

  // Trace ESB Worker Init
  public void SynapseClientWorkerInit(long sensors, TraceTag tag, Object messageContext,
      Object response) throws Exception {
    // Get the transport headers of the request
    @SuppressWarnings("unchecked")
    final Map<String, Object> requestHeaders = (Map<String, Object>) reflectiveInvoker.getMethod(Object.class, messageContext,
        "getProperty", String.class).invoke(SYNAPSE_TRANSPORT_HEADERS_KEY);

    // Copies the link from the request's transport headers into the response's own header map.
    // SynapseClientWorkerRunEnter reads that map through getHeaders to start its sub-path.
    if (requestHeaders == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Could not find request headers");
      }
      return;
    }
    DistributedTracingHeaders distributedTracingHeaders = DistributedTracingHeaders.fromHttpRequest(WebServiceSensor.get(),
        new HeaderGetter() {
          public String getHeader(String header) throws Exception {
            // Request header values are typed Object, so a value that is not a String would throw
            // ClassCastException here.
            return (String) requestHeaders.get(header);
          }
        });
    if (distributedTracingHeaders == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT,
            "Could not find Dynatrace header in ESB request.");
      }

      return;
    }

    @SuppressWarnings("unchecked")
    final Map<String, String> headers = reflectiveInvoker.invokeGetter(Map.class, response, "getHeaders");
    // The response map is changed in place and never set back, so without it nothing is
    // propagated.
    if (headers == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Could not find response headers");
      }
      return;
    }

    distributedTracingHeaders.setHttpHeaders(WebServiceSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
      public void setHeader(String header, String value) throws Exception {
        // Writes each link header directly into the response's live header map.
        headers.put(header, value);
      }
    });
  }

  // Trace ESB Worker Run
  public IntrospectionResult SynapseClientWorkerRunEnter(long sensors, TraceTag tag,
      int serialNo, Object response) {
    // start root path if needed
    if (tag.isSubPathStarted()) {
      // A sub-path that is already started needs nothing from the headers, so the hook succeeds
      // without reading them.
      return IntrospectionResult.ON;
    }

    // Follows the same steps as startSubPathFromHeader, but returns OFF at each failure instead of
    // falling back to an unlinked sub-path.
    if (response == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Response is null");
      }
      return IntrospectionResult.OFF;
    }
    // Get the headers map from the response
    @SuppressWarnings("unchecked")
    final Map<String, String> headers = reflectiveInvoker.invokeGetter(Map.class, response, "getHeaders");
    // Without a header map no link can be read, so no sub-path is started.
    if (headers == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Could not find Dynatrace header");
      }
      return IntrospectionResult.OFF;
    }

    // extract dynatrace headers
    DistributedTracingHeaders distributedTracingHeaders = DistributedTracingHeaders.fromHttpRequest(WebServiceSensor.get(),
        new HeaderGetter() {
          public String getHeader(String header) throws Exception {
            return headers.get(header);
          }
        });
    // Without link headers no sub-path is started here.
    if (distributedTracingHeaders == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Could not find link in headers");
      }
      return IntrospectionResult.OFF;
    }
    if (DebugFlags.debugWebserviceIntrospectionJava) {
      distributedTracingHeaders.logHeaders(WebServiceSensor.get());
    }

    // If the linked sub-path cannot be started, the hook turns itself off.
    if (!tag.startSubPathWithUplink(WebServiceSensor.get(), serialNo, distributedTracingHeaders)) {
      return IntrospectionResult.OFF;
    }

    return IntrospectionResult.ON;
  }

  /**
   * Client
   */
  private static final Class<?>[] ARGS_TWO_STRINGS = { String.class, String.class };

  /**
   * Looks up addRequestHeader(String, String) once on httpMethod's runtime class.
   * insertSyncLinkAndSetHttpHeaders then adds each header of the sync link through that Method.
   */
  public void ClientInsertLink(long sensors, final TraceTag tag, final Object httpMethod) throws Exception {

    // The lookup runs before the callback is built, so every header set reuses the same Method
    // object.
    final Method m = ReflectionFacade.getMethod(httpMethod.getClass(), "addRequestHeader", ARGS_TWO_STRINGS);

    DistributedTracingHeaders.insertSyncLinkAndSetHttpHeaders(tag, WebServiceSensor.get(), new DistributedTracingHeaders.HeaderSetter() {

      public void setHeader(String header, String value) throws Exception {
        m.invoke(httpMethod, header, value);
      }

    });

  }

  /**
   * Server Side
   */
  public IntrospectionResult ReceiverEnter(long sensors, TraceTag tag, int serialNo) {

    // A valid httpTag on the server state links the new sub-path to it. Without one, a plain
    // sub-path is started.
    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // start root node
    if (serverState.httpTag != null && serverState.httpTag.isValid()) {
      if (!tag.ensureSubPathWithUplinkIsStarted(WebServiceSensor.get(), serialNo, serverState.httpTag)) {
        return IntrospectionResult.OFF;
      }
    } else {
      if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
        return IntrospectionResult.OFF;
      }
    }

    // The attachment is filled later by ServerCaptureInfo and closed by ReceiverExit.
    serverState.createEmptyAttachment(tag, serialNo);
    return IntrospectionResult.ON;
  }

  public void ReceiverExit(long sensors, TraceTag tag, int serialNo) {

    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // Closes the node that ReceiverEnter opened for this serialNo.
    serverState.leaveServerNode(tag, serialNo);
  }

  /**
   * Fills the attachment that ReceiverEnter created. The class name is taken from retVal0's
   * runtime class, and the technology is OTHER when isDoingREST is true, SOAP otherwise.
   */
  public void ServerCaptureInfo(long sensors, TraceTag tag, int serialNo, Object retVal0,
      Object messageContext) throws Exception {

    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // dont do anything if we do not have an attachment
    if (!serverState.hasAttachment()) {
      // Without an attachment the enter hook did not open a node, so there is nothing to fill.
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Skip. Attachment does not exist");
      }
      return;
    }

    // get the implementation classname from retVal0
    Class<?> implClass = retVal0.getClass();
    String name = extractAxisOperationName(messageContext);

    Object axisService = Reflection.getPropertyValue(messageContext, "getAxisService");

    Object serviceName = Reflection.getPropertyValue(axisService, "getName");

    Object targetNamespace = Reflection.getPropertyValue(axisService, "getTargetNamespace");

    // The REST flag is read before any setter runs, so an exception here leaves the attachment
    // unchanged.
    boolean isREST = reflectiveInvoker.invokeGetter(boolean.class, messageContext, "isDoingREST");

    serverState.setClassName(implClass.getName());
    serverState.setMethodName(name);
    serverState.setServiceName(serviceName.toString(), targetNamespace.toString());
    serverState.setVendor(Constants.WebserviceVendor.WEBSERVICE_VENDOR_AXIS);
    serverState
        .setTechnology((isREST ? Constants.WebserviceTech.WEBSERVICE_TECH_OTHER
            : Constants.WebserviceTech.WEBSERVICE_TECH_SOAP));
  }

  /**
   * Stores the context on the tag's server state, where JavaDispatcherInvokeTargetOperationEnter
   * reads it.
   */
  public void EndpointDispatcherInvokeEnter(long sensors, TraceTag tag, Object messageContext) {

    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    serverState.axisMessageContext = messageContext;
  }

  public void EndpointDispatcherInvokeExit(long sensors, TraceTag tag) {

    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // Clearing the field after the call keeps a later target-operation hook on this tag from using
    // a stale context.
    serverState.axisMessageContext = null;
  }

  /**
   * Needs a context stored by EndpointDispatcherInvokeEnter or the async worker hook and unwraps
   * it with getAxisMessageContext. Operation, service and namespace are read before the sub-path
   * starts, so a reflective failure aborts before any node is opened.
   */
  public IntrospectionResult JavaDispatcherInvokeTargetOperationEnter(long sensors,
      TraceTag tag, int serialNo, Method method) throws Exception {

    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // Without a stored context none of the metadata can be read, so the hook is turned off.
    if (serverState.axisMessageContext == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Padding.ABORT, "Skip. messageContext is null");
      }
      return IntrospectionResult.OFF;
    }

    Object axisMessageContext = Reflection.getPropertyValue(serverState.axisMessageContext, "getAxisMessageContext");

    String name = extractAxisOperationName(axisMessageContext);

    Object axisService = Reflection.getPropertyValue(axisMessageContext, "getAxisService");

    Object serviceName = Reflection.getPropertyValue(axisService, "getName");

    Object targetNamespace = Reflection.getPropertyValue(axisService, "getTargetNamespace");

    if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
      return IntrospectionResult.OFF;
    }

    // The class reported is the declaring class of the invoked Method, rather than the runtime
    // class of a return value as in ServerCaptureInfo.
    serverState.createAttachment(tag, serialNo, serviceName.toString(),
        targetNamespace.toString(), method.getDeclaringClass().getName(), name,
        Constants.WebserviceVendor.WEBSERVICE_VENDOR_AXIS,
        Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);
    return IntrospectionResult.ON;
  }

  public void JavaDispatcherInvokeTargetOperationExit(long sensors, TraceTag tag, int serialNo) {

    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // Closes the node opened by the target-operation enter hook for this serialNo.
    serverState.leaveServerNode(tag, serialNo);
  }

  /**
   * Reads the worker's field "eic" and takes the request message context from it. When eic is
   * null, axisMessageContext keeps whatever value it already had.
   */
  public void JavaDispatcherAsyncInvocationWorkerCallEnter(long sensors, TraceTag tag,
      Object asyncInvocationWorkerThis) {

    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // endpoint invocation context held by the async worker
    Object eic = Reflection.getFieldValue(asyncInvocationWorkerThis, "eic");
    if (eic != null) {
      serverState.axisMessageContext = Reflection.getPropertyValue(eic, "getRequestMessageContext");
    }

    // Debug output only; it reports whether a context is now available to the target-operation
    // hook.
    if (DebugFlags.debugWebserviceIntrospectionJava && serverState.axisMessageContext != null) {
      Logger.logDebug("webservice", Padding.SUCCESS,
          "got MessageContext");
    } else if (DebugFlags.debugWebserviceIntrospectionJava && serverState.axisMessageContext == null) {
      Logger.logDebug("webservice", Padding.ABORT, "received NO MessageContext");
    }
  }

  public void JavaDispatcherAsyncInvocationWorkerCallExit(long sensors, TraceTag tag) {


    WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // Clears the context stored by the async worker enter hook, just as
    // EndpointDispatcherInvokeExit does.
    serverState.axisMessageContext = null;
  }

  /**
   * Client Side (Axis 1)
   */

  public void ClientInsertLinkAxis1(long sensors, TraceTag tag, Object msgContext) {
    // A null context gets no link at all, because there is nowhere to put the headers.
    if (msgContext == null) {
      return;
    }

    // insert Dynatrace Header
    DistributedTracingHeaders distributedTracingHeaders = DistributedTracingHeaders.insertSyncLink(tag, 7, Agent.getConfig().getTraceSettings(WebServiceSensor.get()));
    // When no link is created, the context's headers are left unchanged.
    if (distributedTracingHeaders == null) {
      return;
    }

    setLinkOnMessageContext(msgContext, distributedTracingHeaders);
  }

  /**
   * These lookup signatures and the argument array are shared by every setLinkOnMessageContext
   * call.
   */
  private static final Class<?>[] PARAMS_STRING = new Class[] { String.class };
  private static final Class<?>[] PARAMS_STRING_OBJECT = new Class[] { String.class, Object.class };
  private static final Object[] ARGS_HTTP_REQUEST_HEADERS = new Object[] { "HTTP-Request-Headers" };

  /**
   * Gets the "HTTP-Request-Headers" Hashtable from the context, creating it when absent, adds the
   * link headers, and stores the table back. Exceptions and LinkageErrors are logged as warnings
   * and not rethrown, so the instrumented call carries on.
   */
  private static void setLinkOnMessageContext(Object msgContext,
      DistributedTracingHeaders linkData) {
    if (msgContext == null) {
      return;
    }

    if (linkData == null) {
      return;
    }

    try {

      Method getProperty = Reflection.findMethod(msgContext.getClass(), "getProperty",
          PARAMS_STRING);
      Method setProperty = Reflection.findMethod(msgContext.getClass(), "setProperty",
          PARAMS_STRING_OBJECT);

      // Get "HTTP-Request-Headers" property
      Hashtable<String, Object> hashtable = (Hashtable<String, Object>) getProperty.invoke(msgContext, ARGS_HTTP_REQUEST_HEADERS);
      // A missing table is replaced by a new one, which the setProperty call below attaches to the
      // context.
      if (hashtable == null) {
        hashtable = new Hashtable<String, Object>();
      }
      // hashtable is reassigned above, so the anonymous setter needs this final copy to capture
      // the table.
      final Map<String, Object> targetMap = hashtable;
      linkData.setHttpHeaders(WebServiceSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
        public void setHeader(String header, String value) throws Exception {
          targetMap.put(header, value);
        }
      });
      // Storing the table back makes a newly created table visible on the context. For an existing
      // table this is a plain overwrite with the same object.
      setProperty.invoke(msgContext, "HTTP-Request-Headers", hashtable);


    } catch (Exception e) {
      WebServiceSensor.get().logException(Logger.LogLevel.WARNING, "setLinkOnMessageContext", e);

    } catch (LinkageError le) {
      // LinkageError is an Error, not an Exception, so it needs its own handler, for example when
      // a reflected class cannot be linked.
      WebServiceSensor.get().logException(Logger.LogLevel.WARNING, "setLinkOnMessageContext", le);
    }
  }
}
