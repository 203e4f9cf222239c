/*
 * Traces Hessian calls. The client entry reads the proxy's URL through a reflective getURL, starts
 * a subpath and attaches a client state with the URL text and method name. On the server side,
 * ServerNodeEnter creates an empty server state attachment once tryServerNodeEnter succeeds.
 * ServerNodeInvokedService then sets vendor, technology, class, method and service names on the
 * server state fetched from the tag.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;

import java.lang.reflect.Method;
import java.net.URL;

public final class HessianWebserviceIntrospection extends WebserviceIntrospection {

  /**
   * {@inheritDoc}
   *
   * <p>Reads the endpoint URL from the client proxy (argThis).
   */
  public IntrospectionResult ClientNodeEnter(
      long sensors, TraceTag tag, int serialNo, Object argThis, Method method) {
    // The URL getter is called before the subpath starts, so a proxy without a URL records
    // nothing.
    final URL url = WebServiceSensor.get().getReflectiveInvoker().invokeGetter(URL.class, argThis, "getURL");
    if (url == null) {
      if (DebugFlags.debugWebserviceIntrospectionJava) {
        Logger.logDebug("webservice", Logger.Padding.ABORT, "HessianProxy property URL is null");
      }
      return IntrospectionResult.OFF;
    }

    if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
      return IntrospectionResult.OFF;
    }

    WebServiceClientState.createAttachment(tag, serialNo, url.toString(), method.getName());
    return IntrospectionResult.ON;
  }

  /**
   * {@inheritDoc}
   *
   * <p>Creates an empty server state attachment; service names are set later.
   */
  public IntrospectionResult ServerNodeEnter(long sensors, TraceTag tag, int serialNo) {
    final WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // This overload of tryServerNodeEnter carries no names, since the invoked method is only known
    // in ServerNodeInvokedService.
    if (!tryServerNodeEnter(serverState, tag, serialNo)) {
      return IntrospectionResult.OFF;
    }

    serverState.createEmptyAttachment(tag, serialNo);
    return IntrospectionResult.ON;
  }

  /**
   * {@inheritDoc}
   *
   * <p>Sets service and method names.
   */
  public void ServerNodeInvokedService(long sensors, TraceTag tag, int serialNo, Object argThis, Object method) {
    final WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

    // Vendor and technology are set even when method is not a Method, so the state still marks the
    // call as Hessian.
    serverState.setVendor(Constants.WebserviceVendor.WEBSERVICE_VENDOR_HESSIAN);
    serverState.setTechnology(Constants.WebserviceTech.WEBSERVICE_TECH_OTHER);

    // instanceof is also false for null, the case the debug message reports.
    if (method instanceof Method) {
      final Method invokedMethod = (Method) method;

      final Class<?> declaringClass = invokedMethod.getDeclaringClass();

      serverState.setClassName(declaringClass.getName());
      serverState.setMethodName(generateMethodName(invokedMethod.getName(), invokedMethod.getParameterTypes()));

      // A dash fills the second argument because no namespace is available; for
      // com.example.OrderApi the service name is OrderApi.
      serverState.setServiceName(declaringClass.getSimpleName(), "-");
    } else if (DebugFlags.debugWebserviceIntrospectionJava) {
      Logger.logDebug("webservice", Logger.Padding.INFO,
          "method is null cannot identify className and methodName");
    }
  }
}
