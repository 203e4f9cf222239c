/*
 * Records webMethods webservice calls on the trace tag, on both the client and the server side.
 * ContextInvokeEnter builds a client endpoint URI from the connection object's server and secure
 * flag plus the interface name, then stores it with the service name in a new client attachment.
 * BaseServiceInvokeEnter splits a namespace name at ':' and enters a server node through
 * tryServerNodeEnter. The SOAP enter hooks enter a server node and leave an empty SOAP/webMethods
 * attachment. The matching exit hooks fill in service, namespace and operation names through
 * reflection, then leave the node if this serial number entered it; the server state that
 * WebServiceSensor returns for the tag links each enter to its exit.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.shared.HttpRequestTagging;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

final public class WebMethodsWebserviceIntrospection extends WebserviceIntrospection {
    private static final String HYPHEN = "-";
    /**
     * Fetched once from the sensor singleton when the class initialises; ContextInvokeEnter and
     * BaseServiceInvokeEnter call webMethods getters by name through it.
     */
    private static final ReflectiveInvoker webMethodsInvoker = WebServiceSensor.get().getReflectiveInvoker();

    /**
     * ifc is used as the interface name in the URI and svc as the operation name; the hook returns
     * OFF unless both are Strings and a root path can be started.
     */
    public IntrospectionResult ContextInvokeEnter(long sensorFlags, TraceTag tag, int serialNumber, Object thisValue, Object ifc, Object svc) {
        if (!(ifc instanceof String) || !(svc instanceof String)) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip one parameter is not a String object");
            }
            return IntrospectionResult.OFF;
        }

    // make sure we have a root path
    if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNumber)) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
    	  Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip unable to start root path");
      }
      return IntrospectionResult.OFF;
    }
    
        StringBuilder uriBuilder = new StringBuilder();
        String connectedServer = webMethodsInvoker.invokeGetter(String.class, thisValue, "getConnectedServer");
        // With no connected server the builder stays empty; the URL parse in WebServiceClientState
        // then fails, so host and port stay unset while the empty endpoint string is still stored.
        if (!StringUtils.isNullOrEmpty(connectedServer)) {
            // A null result is treated like false, so the scheme falls back to http.
            Boolean isSecure = webMethodsInvoker.invokeGetter(Boolean.class, thisValue, "isSecure");
            String protocol = Boolean.TRUE.equals(isSecure) ? "https://" : "http://";
        
            uriBuilder.append(protocol);
            uriBuilder.append(connectedServer);
            if(connectedServer.indexOf(':')<0){
                uriBuilder.append(":5555"); // no port given, use 5555
            }
            uriBuilder.append("/").append(ifc.toString()); // set Interface name
        }
        WebServiceClientState.createAttachment(tag, serialNumber, uriBuilder.toString(), (String) svc); // set endPoint and methodName
        
        return IntrospectionResult.ON;
    }

    /**
     * Namespace "pkg.folder:svc" yields class and service name "pkg.folder" and method "svc";
     * without a colon the method is the empty string, and the service namespace is always a
     * hyphen.
     */
    public IntrospectionResult BaseServiceInvokeEnter(long sensorFlags, TraceTag tag, int serialNumber, Object thisValue) {
        Logger.traceMethodCall(WebServiceSensor.get(), WebMethodsWebserviceIntrospection.class, "BaseServiceInvokeEnter");

        Object namespace = webMethodsInvoker.invokeGetter(Object.class, thisValue, "getNSName");
        if (namespace == null) {
            // Without a namespace no server node is entered, so no state is touched.
            return IntrospectionResult.OFF;
        }

        String[] split = StringUtils.split(namespace.toString(), ':');
        String className = split[0];
        String methodName = split.length >= 2 ? split[1] : "";
        String serviceName = className;
        String serviceNameNS = HYPHEN;

        WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

        // Reported as vendor webMethods with technology OTHER; the result of the inherited
        // tryServerNodeEnter is returned unchanged.
        return tryServerNodeEnter(serverState, tag, serialNumber, serviceName, serviceNameNS, className, methodName,
                Constants.WebserviceVendor.WEBSERVICE_VENDOR_WEBMETHODS, Constants.WebserviceTech.WEBSERVICE_TECH_OTHER, null, null);
    }

    public IntrospectionResult WebServiceProcessImplProcessEnter(long sensorFlags, TraceTag tag, int serialNumber, ServletRequestWrapperInterface requestWrapper) throws Exception {
        if (requestWrapper == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip (requestWrapper is null)");
            }
            return IntrospectionResult.OFF;
        }

        // Only requests that carry a non-empty SOAPAction header are treated as SOAP service
        // calls; all others are skipped before any state changes.
        String soapActionHeader = requestWrapper.getHeader("SOAPAction");
        if (soapActionHeader == null || soapActionHeader.length() == 0) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip (SOAPAction header is null or empty)");
            }
            return IntrospectionResult.OFF;
        }

        // Headers are read before entering so that commonSoapServiceEnter can keep them on the
        // server state.
        DistributedTracingHeaders incomingHttpTag = HttpRequestTagging.getDistributedTracingHeadersFromRequest(requestWrapper);
        if (incomingHttpTag != null) {
            incomingHttpTag.logHeaders(WebServiceSensor.get());
        }
        return commonSoapServiceEnter(tag, serialNumber, incomingHttpTag);
    }

    public void WebServiceProcessImplProcessExit(long sensorFlags, TraceTag tag, int serialNumber, Object fieldWsd, Object fieldOperation) {
        commonSoapServiceExit(tag, serialNumber, fieldWsd, fieldOperation);
    }

    public IntrospectionResult ISAdapterExecuteEnter(long sensorFlags, TraceTag tag, int serialNumber) {
        // This entry point has no request object, so no incoming tracing headers are stored.
        return commonSoapServiceEnter(tag, serialNumber);
    }

    public void ISAdapterExecuteExit(long sensorFlags, TraceTag tag, int serialNumber, Object fieldWsd, Object fieldOperation) {
        commonSoapServiceExit(tag, serialNumber, fieldWsd, fieldOperation);
    }

    private static IntrospectionResult commonSoapServiceEnter(TraceTag tag, int serialNumber) {
        return commonSoapServiceEnter(tag, serialNumber, null);
    }

    private static IntrospectionResult commonSoapServiceEnter(TraceTag tag, int serialNumber, DistributedTracingHeaders incomingHttpTag) {
        WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
        
        // Invalid or absent headers leave any previously stored httpTag as it was.
        if(incomingHttpTag!=null && incomingHttpTag.isValid()){
            serverState.httpTag = incomingHttpTag; // store incoming tracing headers for later
        }

        if (!tryServerNodeEnter(serverState, tag, serialNumber)) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip: try servernode enter returned false");
            }
            return IntrospectionResult.OFF;
        }

        // The attachment starts empty because service and operation names only become available as
        // arguments of the exit hooks.
        serverState.createEmptyAttachment(tag, serialNumber);
        serverState.setTechnology(Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);
        serverState.setVendor(Constants.WebserviceVendor.WEBSERVICE_VENDOR_WEBMETHODS);
        return IntrospectionResult.ON;
    }

    private static void commonSoapServiceExit(TraceTag tag, int serialNumber, Object fieldWsd, Object fieldOperation) {
        WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
        // Only the serial number that entered the node may fill names and leave it, so exits from
        // other hooks are ignored.
        if (!serverState.serverNodeEntryPointTracker.wasEnteredBy(serialNumber)) {
            // we are not responsible for leaving the servernode
            return;
        }

        try {
            String serviceName = null;
            String operationName = null;
            String targetNameSpace = null;

            ReflectiveInvoker reflectiveInvoker = WebServiceSensor.get().getReflectiveInvoker();

            if (fieldOperation != null) {
                operationName = reflectiveInvoker.invokeGetter(String.class, fieldOperation, "getOperationName");
            }

            if (fieldWsd != null) {
                targetNameSpace = reflectiveInvoker.invokeGetter(String.class, fieldWsd, "getTargetNamespace");

                Object fieldNSname = reflectiveInvoker.invokeGetter(Object.class, fieldWsd, "getNSName");
                if (fieldNSname != null) {
                    Object interfaceName = reflectiveInvoker.invokeGetter(Object.class, fieldNSname, "getInterfaceName");
                    if (interfaceName != null) {
                        serviceName = interfaceName.toString();
                    }
                }
            }

            // If either name is missing, service, namespace and method are all set to a hyphen;
            // returning here still runs the finally block, so the node is left.
            if (serviceName == null || operationName == null) {
                // service or operation name is not available
                serverState.setServiceName(HYPHEN, HYPHEN);
                serverState.setMethodName(HYPHEN);
                return;
            }

            // A known service and operation with no namespace still record their real names; only
            // the namespace becomes a hyphen.
            if (targetNameSpace == null) {
                targetNameSpace = HYPHEN;
            }

            serverState.setServiceName(serviceName, targetNameSpace);
            serverState.setMethodName(operationName);
        } finally {
            // Being in finally, the node is left even if a reflective getter throws, keeping enter
            // and exit paired.
            if (serverState.serverNodeEntryPointTracker.tryToLeave(serialNumber)) {
                serverState.leaveServerNode(tag, serialNumber);
            }
        }
    }

}
