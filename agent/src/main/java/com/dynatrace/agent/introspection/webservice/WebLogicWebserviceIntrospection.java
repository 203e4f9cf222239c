/*
 * Records web-service client calls and server dispatches by reading values out of the instrumented
 * container objects through reflection. On the client side, the invocation-handler hook resolves
 * the endpoint and creates a filled attachment in one step. The dispatcher hooks instead create an
 * empty attachment on enter and set endpoint and operation name on the client state on exit. On
 * the server side, enter opens the node; exit, for the outermost call only, stores class, method,
 * service name, vendor and SOAP technology and then leaves the node. Failed field lookups yield
 * null with a throttled warning, and failed dispatcher lookups yield null with an optional debug
 * message.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public final class WebLogicWebserviceIntrospection extends WebserviceIntrospection {

    /**
     * Shared reflective invoker, taken from the sensor once at class load; every dispatcher lookup
     * below goes through it.
     */
    private static final ReflectiveInvoker INVOKER = WebServiceSensor.get().getReflectiveInvoker();

    /***********************************************************************************************
     * WebLogic client
     */
    public IntrospectionResult ClientInstanceInvocationHandlerInvokeEnter(long sensors, final TraceTag tag, final int serialNo, Object thisObject, Method method) {
        // The entry-point and sub-path checks run before any reflection, so skipped calls do no
        // field lookups. Each failed check returns OFF and creates no attachment.
        WebServiceClientState clientState = WebServiceSensor.getClientState(tag);
        if (!clientState.entryPointTracker.tryToEnter(serialNo)) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Padding.ABORT, "Skip (not entry point)");
            }
            return IntrospectionResult.OFF;
        }
        if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
            return IntrospectionResult.OFF;
        }
        if (method == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Padding.ABORT, "Method is null");
            }
            return IntrospectionResult.OFF;
        }
        // The operation is the Java method name invoked through the handler. The endpoint may come
        // back null, and the attachment is then created with a null endpoint.
        String operation = method.getName();
        String endpoint = getEndpointFromInvocationHandler(thisObject);
        // The attachment is keyed by this serial number, and ON is returned only on this path.
        WebServiceClientState.createAttachment(tag, serialNo, endpoint, operation);
        return IntrospectionResult.ON;
    }

    private static String getEndpointFromInvocationHandler(Object handler) {
        // Walks handler._instance, then that object's _instance, then its _clientId. A missing or
        // null link at any step ends the walk with null.
        Object clientInstance = getNotNullFieldValueWithLogging(handler, "_instance", "setEndpointFromInvocationHandler");
        if (clientInstance != null) {
            return getEndpointFromClientInstance(clientInstance);
        } else {
            return null;
        }
    }

    private static String getEndpointFromClientInstance(Object clientInstance) {
        Object proxy = getNotNullFieldValueWithLogging(clientInstance, "_instance", "setEndpointFromClientInstance");
        if (proxy != null) {
            return getEndpointFromClientInstanceIdentity(proxy);
        } else {
            return null;
        }
    }

    private static String getEndpointFromClientInstanceIdentity(Object clientInstanceIdentity) {
        Object clientIdString = getNotNullFieldValueWithLogging(clientInstanceIdentity, "_clientId", "setEndpointFromClientInstanceIdentity");
        // The type check is an exact class-name match, so only a java.lang.String client id is
        // parsed.
        if (clientIdString != null && checkTypeWithLogging(clientIdString, "java.lang.String", "setEndpointFromClientInstanceIdentity")) {
            return getEndpointFromClientIdString((String)clientIdString);
        } else {
            return null;
        }
    }

    private static String getEndpointFromClientIdString(String clientId) {
        // split at colons that are not followed by a slash or a digit; the third part is taken as the endpoint
        String[] splitted = clientId.split(":[^/\\d]");
        if (splitted.length < 3) {
            WebServiceSensor.get().logThrottledWarning(String.format("  - %s.setEndpointFromClientIdString : Error parsing clientId '%s'",
                    WebLogicWebserviceIntrospection.class.getSimpleName(), clientId));
            return null;
        } else {
            return splitted[2];
        }
    }

    private static Field getFieldWithLogging(Object obj, String field, String method) {
        // Looks the field up on the runtime class of obj; a missing field is warned about and
        // returned as null.
        Field f = Reflection.findField(obj.getClass(), field);
        if (f == null) {
            WebServiceSensor.get().logThrottledWarning(String.format("  - %s.%s : Object of class %s has no field %s",
                    WebLogicWebserviceIntrospection.class.getSimpleName(), method, obj.getClass().getName(), field));
        }
        return f;
    }

    private static Object getFieldValueWithLogging(Object obj, String field, String method) {
        Field f = getFieldWithLogging(obj, field, method);
        if (f == null) {
            return null;
        }
        return Reflection.getField(f, obj);
    }

    private static Object getNotNullFieldValueWithLogging(Object obj, String field, String method) {
        Object value = getFieldValueWithLogging(obj, field, method);
        // A missing field was already warned about in getFieldWithLogging, so that case produces
        // two warnings, while a field that exists but holds null produces one.
        if (value == null) {
            WebServiceSensor.get().logThrottledWarning(String.format("  - %s.%s : Field %s of object of type %s is null or could not be read",
                    WebLogicWebserviceIntrospection.class.getSimpleName(), method, field, obj.getClass().getName()));
        }
        return value;
    }

    private static boolean checkTypeWithLogging(Object obj, String expectedClassName, String method) {
        boolean result = obj.getClass().getName().equals(expectedClassName);
        if (!result) {
            WebServiceSensor.get().logThrottledWarning(String.format("  - %s.%s : Expected object of type %s but got object of type %s",
                    WebLogicWebserviceIntrospection.class.getSimpleName(), method, expectedClassName, obj.getClass().getName()));
        }
        return result;
    }

    /***********************************************************************************************
     * WebLogic client
     */

    public IntrospectionResult ClientDispatchNodeEnter(long sensors, TraceTag tag, final int serialNo, Object dispatcher) {
        WebServiceClientState state = WebServiceSensor.getClientState(tag);
        // Only the sub-path check guards this hook; there is no entry-point tracker check as in
        // the invocation-handler path.
        if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
            return IntrospectionResult.OFF;
        }
        // Endpoint and operation are not known yet; ClientDispatchNodeExit sets them later on the
        // client state fetched from the same tag.
        state.createEmptyAttachment(tag, serialNo);
        return IntrospectionResult.ON;
    }

    public void ClientDispatchNodeExit(long sensors, TraceTag tag, final int serialNo, Object dispatcher) {
        // Both values are read after the dispatch ran, and either may be null; nulls are handed to
        // the client state as they are.
        String endpoint = getEndpointFromDispatcherObject(dispatcher);
        if (endpoint == null && DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Padding.INFO, "could not acquire endpoint");
        }

        String operationName = getMethodNameFromDispatcherObject(dispatcher);
        if (operationName == null && DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Padding.INFO, "could not acquire operation name");
        }
        WebServiceClientState clientState = WebServiceSensor.getClientState(tag);
        clientState.setEndpointAndOperationName(endpoint, operationName);
    }

    /***********************************************************************************************
     * WebLogic server
     */

    public IntrospectionResult ServerDispatchNodeEnter(long sensors, final TraceTag tag, final int serialNo, Object dispatcher) {
        WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
        // When tryServerNodeEnter refuses, OFF is returned and no attachment is made.
        if (!tryServerNodeEnter(serverState, tag, serialNo)) {
            return IntrospectionResult.OFF;
        }
        serverState.createEmptyAttachment(tag, serialNo);
        return IntrospectionResult.ON;
    }

    public void ServerDispatchNodeExit(long sensors, TraceTag tag, int serialNo, Object dispatcher) {
        WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
        // Only a call the tracker lets leave records data; calls it refuses, logged as not
        // outermost, return without touching the server state.
        if (!serverState.serverNodeEntryPointTracker.tryToLeave(serialNo)) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Padding.ABORT, "Skip: not outermost call");
            }
            return;
        }

        String methodName = getMethodNameFromDispatcherObject(dispatcher);
        if (methodName == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Padding.INFO, "could not acquire webservice method name, using empty, dispatcher=" + Reflection.getObjectId(dispatcher));
            }
            // An unknown method name becomes the empty string, while an unknown class name below
            // is stored as null.
            methodName = "";
        }
        String webServiceClassName = getWebServiceClassNameFromDispatcherObject(dispatcher);
        if (webServiceClassName == null && DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Padding.INFO, "could not acquire webservice class name");
        }
        String serviceName, serviceNameSpace;
        // The operation QName supplies the service name (its local part) and the namespace URI;
        // without it both become empty strings.
        QName operationName = getOperationQName(dispatcher);
        if (operationName == null) {
            serviceName = "";
            serviceNameSpace = "";
        } else {
            serviceName = operationName.getLocalPart();
            serviceNameSpace = operationName.getNamespaceURI();
        }

        serverState.setClassName(webServiceClassName);
        serverState.setMethodName(methodName);
        serverState.setServiceName(serviceName, serviceNameSpace);
        serverState.setVendor(Constants.WebserviceVendor.WEBSERVICE_VENDOR_WEBLOGIC);
        serverState.setTechnology(Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);

        // Leaving the node comes last, after every setter has filled the server state.
        serverState.leaveServerNode(tag, serialNo);
    }

    /**********************************************************************************************
     * Get values from WebLogic dispatcher object.
     */
    private static String getEndpointFromDispatcherObject(Object dispatcher) {
        // The endpoint comes from getContext().getProperty with the standard JAX-RPC endpoint
        // address key; null at either step gives null.
        Object context = INVOKER.getMethod(Object.class, dispatcher, "getContext").invoke();
        if (context == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Padding.INFO, "context is null");
            }
            return null;
        }

        Object endpoint = INVOKER.getMethod(Object.class, context, "getProperty", String.class).invoke("javax.xml.rpc.service.endpoint.address");
        if (endpoint == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Padding.INFO, "endpoint is null");
            }
            return null;
        }

        return endpoint.toString();
    }

    private static String getMethodNameFromDispatcherObject(Object dispatcher) {
        Object webserviceMethod = INVOKER.getMethod(Object.class, dispatcher, "getWsMethod").invoke();
        if (webserviceMethod == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Padding.INFO, "webservicemethod is null");
            }
            return null;
        }

        String methodName = INVOKER.getMethod(String.class, webserviceMethod, "getMethodName").invoke();
        if (methodName == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Padding.INFO, "operationName is null");
            }
            return null;
        }

        // With argument capture on, the items from the getParameters iterator are collected and
        // passed to generateMethodName. A null iterator gives an empty array, so the name is built
        // with no arguments.
        if (WebServiceSensor.get().getConfig().captureMethodNameWithArguments) {
            List<Object> parameters = new ArrayList<Object>();
            Iterator parameterIter = INVOKER.invokeGetter(Iterator.class, webserviceMethod, "getParameters");
            if (parameterIter != null) {
                while (parameterIter.hasNext()) {
                    parameters.add(parameterIter.next());
                }
            }
            return generateMethodName(methodName, parameters.toArray());
        } else {
            return methodName;
        }
    }

    private static QName getOperationQName(Object dispatcher) {
        // A null QName here makes the caller fall back to an empty service name and namespace.
        return INVOKER.getMethod(QName.class, dispatcher, "getOperationName").invoke();
    }

    private static String getWebServiceClassNameFromDispatcherObject(Object dispatcher) {
        MethodAccessorInterface<Object> getJClassMethod = INVOKER.getMethod(Object.class, dispatcher, "getJClass");
        // Handles two dispatcher shapes. If getJClass exists, its result is turned into a string
        // with toString. Otherwise the class comes from getWsPort().getEndpoint().getJwsClass()
        // and is named with getName(). A null at any step gives null.
        if (getJClassMethod.exists()) {
            Object jClass = getJClassMethod.invoke();
            if (jClass == null) {
                if (DebugFlags.debugWebserviceIntrospectionJava) {
                    Logger.logDebug("webservice", Padding.INFO, "jclass is null");
                }
                return null;
            }
            return jClass.toString();
        } else {
            Object webservicePort =
                INVOKER.getMethod(Object.class, dispatcher, "getWsPort").invoke();
            if (webservicePort == null) {
                if (DebugFlags.debugWebserviceIntrospectionJava) {
                    Logger.logDebug("webservice", Padding.INFO, "webserviceport is null");
                }
                return null;
            }

            Object endpoint = INVOKER.getMethod(Object.class, webservicePort, "getEndpoint").invoke();
            if (endpoint == null) {
                if (DebugFlags.debugWebserviceIntrospectionJava) {
                    Logger.logDebug("webservice", Padding.INFO, "endpoint is null");
                }
                return null;
            }

            Class<?> clazz = INVOKER.getMethod(Class.class, endpoint, "getJwsClass").invoke();
            if (clazz == null) {
                if (DebugFlags.debugWebserviceIntrospectionJava) {
                    Logger.logDebug("webservice", Padding.INFO, "clazz is null");
                }
                return null;
            }
            return clazz.getName();
        }
    }
}
