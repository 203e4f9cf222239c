/*
 * Records a GlassFish web service client call on the trace tag: once a subpath is started, it
 * attaches a client state holding the given endpoint and an operation name taken from the SOAP
 * message. The name is read reflectively, walking from message to SOAP part, envelope and body,
 * then to the body's first child element, and taking its local name. A missing getter or null step
 * yields an empty name, and exceptions are logged rather than passed on.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.reflect.Method;
import java.util.Iterator;

public final class GlassFishWebserviceIntrospection extends WebserviceIntrospection {

  public IntrospectionResult ClientNodeEnter(
      long sensors,
      TraceTag tag,
      int serialNo,
      String endpoint,
      Object soapMessageContext) {
    // The endpoint arrives as an argument, so the subpath is started without any lookup
    // beforehand.
    if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) { return IntrospectionResult.OFF; }

    // The name lookup does not throw out of here, so on failure the attachment is still created
    // with an empty method name.
    WebServiceClientState.createAttachment(
        tag, serialNo, endpoint, getMethodFromGlassFishMessageContext(soapMessageContext));
    return IntrospectionResult.ON;
  }

  private static String getMethodFromGlassFishMessageContext(Object soapMessageContext) {
    // Parse call argument methodName from message body's first child element
    // example:
    // <soap:Body>
    // <soap:Fault>
    // <faultcode>soap:Client</faultcode>
    // <faultstring>.....</faultstring>
    // </soap:Fault>
    // </soap:Body>
    String methodName = "";
    // Each step returns the empty string as soon as a getter is absent or returns null.
    try {
      if (soapMessageContext == null) return methodName;

      Class<?> cls = soapMessageContext.getClass();

      // soapMessageContext.getMessage();
      Method getter = ReflectionFacade.getMethod(cls, "getMessage");
      if (getter == null) return methodName;

      Object current = getter.invoke(soapMessageContext);
      if (current == null) return methodName;

      // current.getSOAPPart();
      cls = current.getClass();
      getter = ReflectionFacade.getMethod(cls, "getSOAPPart");
      if (getter == null) return methodName;

      current = getter.invoke(current);
      if (current == null) return methodName;

      // current.getEnvelope();
      cls = current.getClass();
      getter = ReflectionFacade.getMethod(cls, "getEnvelope");
      if (getter == null) return methodName;

      Object envelope = getter.invoke(current);
      if (envelope == null) return methodName;

      // envelope.getBody();
      cls = envelope.getClass();
      getter = ReflectionFacade.getMethod(cls, "getBody");
      if (getter == null) return methodName;

      current = getter.invoke(envelope); // body
      if (current == null) return methodName;

      // body.getChildElements();
      cls = current.getClass();
      getter = ReflectionFacade.getMethod(cls, "getChildElements");
      if (getter == null) return methodName;
      @SuppressWarnings("unchecked")
      // dynamic call at runtime, no compile time dependency
      Iterator<Object> iterator = (Iterator<Object>) getter.invoke(current);

      // Only the first child element of the body is used; an empty body leaves the name empty.
      // Example: a body whose first child is ns:getOrder gives getOrder.
      if (iterator.hasNext()) {
        current = iterator.next();
        // current.getElementName();
        cls = current.getClass();
        getter = ReflectionFacade.getMethod(cls, "getElementName");
        current = getter.invoke(current);

        // current.getLocalName();
        cls = current.getClass();
        getter = ReflectionFacade.getMethod(cls, "getLocalName");
        methodName = (String) getter.invoke(current);
      }
    } catch (Exception e) {
      // A reflective failure is logged at WARNING level; methodName is assigned only at the final
      // step, so it is still empty here.
      WebServiceSensor.get()
          .logException(Logger.LogLevel.WARNING, "MethodEndGlassFishTie", e);
    }
    return methodName;
  }
}
