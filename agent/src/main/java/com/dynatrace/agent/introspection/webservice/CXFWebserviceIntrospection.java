/*
 * Identifies web service calls made through Apache CXF, on both the calling and the serving side,
 * and records them on the trace tag. On the client side, ClientNodeEnter filters out methods that
 * do no remote work. It then reads the endpoint address from the proxy's request context, starts a
 * subpath and attaches a client state with the URL and the invoked method name. On the server
 * side, ServerNodeEnter gets the service from the exchange by reflection and derives its name,
 * namespace and technology through extractServiceNameAndNamespace. It passes these, with the class
 * and generated method name, to tryServerNodeEnter; any missing piece makes an entry return OFF.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class CXFWebserviceIntrospection extends WebserviceIntrospection {
  /**
   * {@inheritDoc}
   *
   * <p>Calls getRequestContext() on the client proxy to get the request context containing the
   * endpoint address
   */
  public IntrospectionResult ClientNodeEnter(
      long sensors, TraceTag tag, int serialNo, Object argThis, Method method) {
    // Methods declared by Object (toString, hashCode) or by the JAX-WS BindingProvider interface
    // (such as getRequestContext itself) are not service operations, so they are turned OFF before
    // any reflection is done.
    if (shouldSkipWebserviceCall(method)) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Logger.Padding.ABORT, "Skipping web service call: " + method);
      }
      return IntrospectionResult.OFF;
    }

    // The request context is fetched reflectively through the sensor's invoker; only the raw Map
    // class can be passed, hence the unchecked cast, and a null result is treated as a failure.
    @SuppressWarnings("unchecked")
    Map<String, Object> requestContext =
        WebServiceSensor.get()
            .getReflectiveInvoker()
            .invokeGetter(Map.class, argThis, "getRequestContext");
    if (requestContext == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Logger.Padding.ABORT, "Failed to retrieve request context");
      }
      return IntrospectionResult.OFF;
    }

    // CXF keeps the target address in the request context under this message key; without it there
    // is no URL to report, so the call is not recorded.
    String endpointUrl = (String) requestContext.get("org.apache.cxf.message.Message.ENDPOINT_ADDRESS");
    if (endpointUrl == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Logger.Padding.ABORT,
            "Failed to retrieve endpoint url from request context");
      }
      return IntrospectionResult.OFF;
    }

    // Attaching only after the subpath has started keeps a failed start from leaving a client
    // state behind for this serialNo.
    if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
      return IntrospectionResult.OFF;
    }

    WebServiceClientState.createAttachment(tag, serialNo, endpointUrl, method.getName());
    return IntrospectionResult.ON;
  }

  /**
   * {@inheritDoc}
   *
   * <p>Looks up the service from CXF's message exchange object (exchange) by using reflection.
   */
  public IntrospectionResult ServerNodeEnter(
      long sensors, TraceTag tag, int serialNo, Method method, final Object exchange)
      throws java.lang.Exception {
    final Class<?> exchangeClass = exchange.getClass();

    // getService is looked up by name on the runtime class of the exchange; a missing method or a
    // null service ends the entry with OFF.
    final Method getServiceMethod = Reflection.findPublicMethod(exchangeClass, "getService");
    if (getServiceMethod == null) return IntrospectionResult.OFF; // couldn't find method getService

    final Object service = getServiceMethod.invoke(exchange);
    if (service == null) return IntrospectionResult.OFF; // exchange returned null service

    ServiceDescription serviceDescription = extractServiceNameAndNamespace(service, method);
    if (serviceDescription == null) return IntrospectionResult.OFF;

    final String serviceName = serviceDescription.name;
    final String serviceNameNS = serviceDescription.namespace;
    final String className = method.getDeclaringClass().getName();
    // The parameter types go into the generated name, so overloaded methods of one class are told
    // apart.
    final String methodName = generateMethodName(method.getName(), method.getParameterTypes());

    final WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // The vendor is always CXF here, while technology comes from the service description: SOAP by
    // default, OTHER for JAX-RS services.
    return tryServerNodeEnter(
        serverState,
        tag,
        serialNo,
        serviceName,
        serviceNameNS,
        className,
        methodName,
        Constants.WebserviceVendor.WEBSERVICE_VENDOR_CXF,
        serviceDescription.technology);
  }

  /**
   * Declaring classes are compared by name, so both the javax and jakarta JAX-WS packages match
   * without either having to be loadable by the agent.
   */
  private static boolean shouldSkipWebserviceCall(Method method) {
    return Object.class.equals(method.getDeclaringClass())
        || "javax.xml.ws.BindingProvider".equals(method.getDeclaringClass().getName())
        || "jakarta.xml.ws.BindingProvider".equals(method.getDeclaringClass().getName());
  }

  /**
   * Without a method the JAX-RS branch is never taken, so the name always comes from the QName's
   * local part.
   */
  static ServiceDescription extractServiceNameAndNamespace(Object service)
      throws IllegalAccessException, InvocationTargetException, SecurityException,
          NoSuchMethodException {
    return extractServiceNameAndNamespace(service, null);
  }

  /**
   * Calls getName on the service and splits the returned QName into local part and namespace URI.
   * If a method is given and the service's runtime class simple name starts with JAXRS, the simple
   * name of the method's declaring class is used instead. The namespace may then come from that
   * class's package. Example: com.example.orders.OrderResource gives name OrderResource and
   * technology OTHER; its namespace is com.example.orders when the option is on.
   */
  static ServiceDescription extractServiceNameAndNamespace(Object service, Method method)
      throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    // A null service yields null, which ServerNodeEnter turns into OFF.
    if (service == null) {
      return null;
    }
    final Method getName = Reflection.findPublicMethod(service.getClass(), "getName");
    final Object serviceName = getName.invoke(service); // QName of the service
    Constants.WebserviceTech technology = Constants.WebserviceTech.WEBSERVICE_TECH_SOAP;

    String name = null;
    String namespace = null;

    // Both the local part and the namespace URI are looked up on the QName's runtime class.
    Class<? extends Object> serviceNameClass = serviceName.getClass();

    if (method != null && service.getClass().getSimpleName().startsWith("JAXRS")) {
      name = method.getDeclaringClass().getSimpleName();
      technology = Constants.WebserviceTech.WEBSERVICE_TECH_OTHER;
      // With this option off, namespace stays null and is filled from the QName's namespace URI
      // below.
      if (AgentOptions.optionEnableCXFNamespaceFromPackageNameJava) {
        namespace = ClassUtils.getPackageName(method.getDeclaringClass().getName());
      }
    } else {
      final Method getLocalPartMethod = Reflection.findPublicMethod(serviceNameClass, "getLocalPart");
      name = (String) getLocalPartMethod.invoke(serviceName);
    }
    // Reached for every SOAP service, and for JAX-RS services whenever namespace is still null at
    // this point.
    if (namespace == null) {
      final Method getNamespaceURIMethod =
          ReflectionFacade.getMethod(serviceNameClass, "getNamespaceURI");
      namespace = (String) getNamespaceURIMethod.invoke(serviceName);
    }
    return new ServiceDescription(name, namespace, technology);
  }

  /**
   * Holds the three values derived by extractServiceNameAndNamespace, assigned once in the
   * constructor and never changed.
   */
  public static final class ServiceDescription {
    public final String name;
    public final String namespace;
    public final Constants.WebserviceTech technology;

    public ServiceDescription(String name, String namespace, Constants.WebserviceTech technology) {
      this.name = name;
      this.namespace = namespace;
      this.technology = technology;
    }
  }
}
