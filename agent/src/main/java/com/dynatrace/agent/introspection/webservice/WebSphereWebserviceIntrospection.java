/*
 * Reads service, class and method information by reflection from web service runtime objects and
 * passes it to the server or client state. It also injects distributed tracing headers into
 * outgoing message contexts. Each enter method walks a chain of reflective getters and returns OFF
 * at the first null. On success, the server entries delegate to tryServerNodeEnter with a vendor
 * and technology constant, while the client entry starts the sub-path before creating a client
 * attachment. The two sender hooks compute headers with insertSyncLink and put them into a map
 * property of the message context, creating and storing that map first when it is absent.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 *  ServerNodeEnter
 *
 *  operationDesc provides the method and, via its parent's WSDL port, the service name and namespace
 *
 *  ClientNodeEnter
 *
 *  call is getting the endpoint address and method name
 *
 */
public final class WebSphereWebserviceIntrospection extends WebserviceIntrospection {

    /**
     * Called before the message is sent to the server.
     * This is the place were we can add the trace tag to the header.
     * Server-side calls are ignored.
     */
    public void HttpTransportSenderInvoke(long sensors, TraceTag tag, Object msgContext) throws Exception {

        // The flag is read reflectively and unboxed. Lookup and invocation exceptions propagate to
        // the caller, since this method declares throws Exception.
        Method method = ReflectionFacade.getMethod(msgContext.getClass(), "isServerSide");
        boolean isServerSide = (Boolean)method.invoke(msgContext);
        if (isServerSide) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Server side TransportSenderInvoke.invoke will be ignored");
            }
            return;
        }

        // insertSyncLink returning null means there are no headers to send, and the context is
        // left untouched.
        DistributedTracingHeaders distributedTracingHeaders = DistributedTracingHeaders.insertSyncLink(tag, 7, Agent.getConfig().getTraceSettings(WebServiceSensor.get()));
        if (distributedTracingHeaders == null) {
            return;
        }
        // The headers go into the request transport properties map of the context.
        setLinkOnAxisMessageContext(msgContext, "com.ibm.websphere.webservices.requestTransportProperties", distributedTracingHeaders);
    }

    /**
     * Parameter types for the getProperty(String) lookups, shared by both header writers.
     */
    private static final Class<?>[] ARGS_ONE_STRING = new Class<?>[]{String.class};

    /**
     * Stores the trace headers in a map property of the axis message context.
     */
    private static void setLinkOnAxisMessageContext(Object msgContext, String propertyName, DistributedTracingHeaders linkData) {
        // A null context or null headers make this method a no-op.
        if (msgContext == null) {
            return;
        }
        if (linkData == null) {
            return;
        }
        try {
            Method method = ReflectionFacade.getMethod(msgContext.getClass(), "getProperty", ARGS_ONE_STRING);
            // If the property exists but is not a Map, the cast throws ClassCastException, which
            // is caught and logged below.
            Map map = (Map) method.invoke(msgContext, propertyName);
            // When no map exists yet, a new one is stored on the context first, so the headers
            // written afterwards land in the map the context actually holds.
            if (map == null) {
                map = new HashMap();
                method = ReflectionFacade.getMethod(msgContext.getClass(), "setProperty", new Class<?>[]{String.class, Object.class});
                method.invoke(msgContext, propertyName, map);
            }
            final Map targetMap = map;
            // Each header produced by setHttpHeaders is put straight into the property map,
            // replacing any earlier value with the same key.
            linkData.setHttpHeaders(WebServiceSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
                @Override
                public void setHeader(String key, String value) throws Exception {
                    targetMap.put(key, value);
                }
            });
        } catch (Exception e) {
            // failed to insert
            WebServiceSensor.get().logException(Logger.LogLevel.WARNING, "setLinkOnAxisMessageContext", e);
        } catch (LinkageError e) {
            // LinkageError is an Error rather than an Exception, so it needs its own catch. It is
            // logged the same way, and neither kind is rethrown, so the instrumented call
            // continues without headers.
            WebServiceSensor.get().logException(Logger.LogLevel.WARNING, "setLinkOnAxisMessageContext", e);
        }
    }

    public IntrospectionResult ServerNodeEnter(long sensors, TraceTag tag, int serialNo, Object operationDesc) {

        // Walks operationDesc to getMethod, then getParent to getWSDLPort. Any null along the
        // chain returns OFF before any state is touched.
        Method method = (Method)Reflection.getPropertyValue(operationDesc, "getMethod");
        if (method == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Operation method is null");
            }
            return IntrospectionResult.OFF;
        }
        Object parent = Reflection.getPropertyValue(operationDesc, "getParent");
        if (parent == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Operation parent is null");
            }
            return IntrospectionResult.OFF;
        }
        Object wsdlPort = Reflection.getPropertyValue(parent, "getWSDLPort");
        if (wsdlPort == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. WSDL port is null");
            }
            return IntrospectionResult.OFF;
        }
        // The WSDL port's local part becomes the service name, and its namespace URI becomes the
        // service namespace.
        String serviceName = (String) Reflection.getPropertyValue(wsdlPort, "getLocalPart");
        if (serviceName == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Service name is null");
            }
            return IntrospectionResult.OFF;
        }
        String serviceNameNS = (String) Reflection.getPropertyValue(wsdlPort, "getNamespaceURI");
        if (serviceNameNS == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Service namespace is null");
            }
            return IntrospectionResult.OFF;
        }
        // Class and method names come from the reflective Method; for example, list on
        // com.example.OrderService gives "com.example.OrderService" and "list".
        String className = method.getDeclaringClass().getName();
        String methodName = method.getName();

        // The per-tag server state is fetched here and handed to tryServerNodeEnter, whose result
        // is returned as is.
        final WebServiceServerState webServiceServerState = WebServiceSensor.getServerState(tag);
        return tryServerNodeEnter(webServiceServerState, tag, serialNo
            , serviceName, serviceNameNS, className, methodName
            , Constants.WebserviceVendor.WEBSERVICE_VENDOR_WEBSPHERE, Constants.WebserviceTech.WEBSERVICE_TECH_OTHER);
    }


    /**
     * Client-enter
     *
     * The endpoint is taken from call.getTargetEndpointAddress, the method name from the operation name.
     */
    public IntrospectionResult ClientNodeEnter(long sensors, TraceTag tag, int serialNo, Object call) throws Exception {

        // Reflection exceptions here are not caught and propagate to the caller.
        Method getTargetEndpointAddress = ReflectionFacade.getMethod(call.getClass(), "getTargetEndpointAddress");
        String endpointAddress = (String)getTargetEndpointAddress.invoke(call);
        if (endpointAddress == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Endpoint address is null");
            }
            return IntrospectionResult.OFF;
        }

        Method getOperationName = ReflectionFacade.getMethod(call.getClass(), "getOperationName");
        Object operationName = getOperationName.invoke(call);
        if (operationName == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Operatiobn name is null");
            }
            return IntrospectionResult.OFF;
        }
        // The operation name's local part serves as the method name.
        String methodName = (String) Reflection.getPropertyValue(operationName, "getLocalPart");
        if (methodName == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Method name is null");
            }
            return IntrospectionResult.OFF;
        }

        // ensure we have a valid sub-path
        if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
            // If the sub-path cannot be started, no client attachment is created.
            return IntrospectionResult.OFF;
        }
        // The endpoint address and method name are recorded in the client attachment for this
        // serial number.
        WebServiceClientState.createAttachment(tag, serialNo, endpointAddress, methodName);
        return IntrospectionResult.ON;
    }

    /**
     *  Adds the trace headers to the outgoing RPC message context.
     */
    public void HttpSenderInvoke(long sensors, TraceTag tag, Object msgContext) {
        // Unlike HttpTransportSenderInvoke, this hook has no server-side check: headers are added
        // whenever insertSyncLink yields some.
        DistributedTracingHeaders distributedTracingHeaders = DistributedTracingHeaders.insertSyncLink(tag, 7, Agent.getConfig().getTraceSettings(WebServiceSensor.get()));
        if (distributedTracingHeaders == null) {
            return;
        }
        setTraceTagOnRpcMessageContext(msgContext, "HTTP-Request-Headers", distributedTracingHeaders);
    }

    /**
     * Stores the trace headers in a map property of the RPC message context.
     */
    private static void setTraceTagOnRpcMessageContext(Object msgContext, String propertyName, DistributedTracingHeaders linkData) {
        if (msgContext == null) {
            return;
        }
        if (linkData == null) {
            return;
        }
        try {
            Method method = ReflectionFacade.getMethod(msgContext.getClass(), "getProperty", ARGS_ONE_STRING);
            // Follows the same flow as setLinkOnAxisMessageContext, except that a missing map is
            // created as a Hashtable. A Hashtable rejects null keys and values, so a null header
            // then throws NullPointerException, which is caught and logged below.
            Map map = (Map) method.invoke(msgContext, propertyName);
            if (map == null) {
                map = new Hashtable();
                method = ReflectionFacade.getMethod(msgContext.getClass(), "setProperty", new Class<?>[]{String.class, Object.class});
                method.invoke(msgContext, propertyName, map);
            }
            final Map targetMap = map;
            linkData.setHttpHeaders(WebServiceSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
                @Override
                public void setHeader(String key, String value) throws Exception {
                    targetMap.put(key, value);
                }
            });
        } catch (Exception e) {
            // failed to insert headers for client-side trace tag.
            WebServiceSensor.get().logException(Logger.LogLevel.WARNING, "setTraceTagOnRpcMessageContext", e);
        } catch (LinkageError e) {
            // Linkage errors are logged the same way as exceptions, and neither is rethrown.
            WebServiceSensor.get().logException(Logger.LogLevel.WARNING, "setTraceTagOnRpcMessageContext", e);
        }
    }

    /**
     * Server-enter for Apache Wink; the service method is taken from the SearchResult attribute of the context.
     */
    public IntrospectionResult WinkServerNodeEnter(long sensors, TraceTag tag, int serialNo, Object context) {
        Class<?> searchResultClass; 
        try {
            // The class is loaded through the loader of the context's own class, so it resolves
            // where the runtime's classes live. If the class is absent, the sensor is turned off
            // for this call.
            searchResultClass = context.getClass().getClassLoader().loadClass("org.apache.wink.server.internal.handlers.SearchResult");
        } catch (ClassNotFoundException e) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Class SearchResult not found");
            }
            return IntrospectionResult.OFF;
        }
        // The SearchResult instance is looked up as a context attribute keyed by its class.
        Object searchResult = Reflection.invokePublicMethod(context, "getAttribute", new Class[]{Class.class}, new Object[]{searchResultClass});
        if (searchResult == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Search result is null");
            }
            return IntrospectionResult.OFF;
        }
        // Walks SearchResult to getMethod, then getMetadata, then getReflectionMethod; any null
        // returns OFF.
        Object method = Reflection.getPropertyValue(searchResult, "getMethod");
        if (method == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Method is null");
            }
            return IntrospectionResult.OFF;
        }
        Object metadata = Reflection.getPropertyValue(method, "getMetadata");
        if (metadata == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Metadata is null");
            }
            return IntrospectionResult.OFF;
        }
        Method methodToInvoke = (Method)Reflection.getPropertyValue(metadata, "getReflectionMethod");
        if (methodToInvoke == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. Method to invoke is null");
            }
            return IntrospectionResult.OFF;
        }

        // The service name is the declaring class's simple name, and the namespace is the fixed
        // "-", the same marker setServiceName stores for an empty namespace. For example,
        // com.example.OrderResource.list gives "OrderResource", "-", "com.example.OrderResource"
        // and "list".
        String serviceName = methodToInvoke.getDeclaringClass().getSimpleName();
        String serviceNameNS = "-";
        String className = methodToInvoke.getDeclaringClass().getName();
        String methodName = methodToInvoke.getName();

        // Delegates the same way as ServerNodeEnter, differing only in the vendor constant.
        final WebServiceServerState webServiceServerState = WebServiceSensor.getServerState(tag);
        return tryServerNodeEnter(webServiceServerState, tag, serialNo
            , serviceName, serviceNameNS, className, methodName
            , Constants.WebserviceVendor.WEBSERVICE_VENDOR_WINK, Constants.WebserviceTech.WEBSERVICE_TECH_OTHER);
    }

}
