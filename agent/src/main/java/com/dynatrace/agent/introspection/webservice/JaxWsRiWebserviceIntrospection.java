/*
 * Pulls web-service identity out of JAX-WS RI objects by reflection for the client and server
 * hooks. On the client side it reads the stub's request context to find the endpoint address. It
 * then stores that address with the method name in a client attachment on the tag. On the server
 * side it takes the service QName from the packet's endpoint and hands it, with the declaring
 * class and generated method name, to tryServerNodeEnter. Missing data ends in
 * IntrospectionResult.OFF.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.xml.namespace.QName;

public final class JaxWsRiWebserviceIntrospection extends WebserviceIntrospection {

	public IntrospectionResult ClientNodeEnter(final long sensors, final TraceTag tag, final int serialNo, final java.lang.Object argThis, final Method method, final Map methodHandlers) throws java.lang.Exception {

		// skip methods that have no registered handler
		try {
			// If the lookup itself fails, for example on a null map, the failure is only logged
			// and the method goes on as if a handler were registered.
			if (methodHandlers.get(method) == null) {
				return IntrospectionResult.OFF;
			}
		}
		catch (final Exception e) {
			WebServiceSensor.get().logException(Logger.LogLevel.WARNING, "ClientNodeEnter", e);
		}

		final Class<?> seiStubClass = argThis.getClass();

		final Field f = ReflectionFacade.getField(seiStubClass, "requestContext");
		final Object requestContext = f.get(argThis);

		Method m = null;
		try {
			// Tries getEndpointAddress first and falls back to getEndPointAddressString; if
			// neither exists, the second NoSuchMethodException propagates to the wrapper's catch.
			m = ReflectionFacade.getMethod(requestContext.getClass(), "getEndpointAddress");
		}
		catch (final NoSuchMethodException nsme) {
			m = ReflectionFacade.getMethod(requestContext.getClass(), "getEndPointAddressString");
		}

		final Object endpoint = m.invoke(requestContext);

		// The sub path must be started before the attachment is created; if it cannot be started,
		// nothing is recorded and the result is OFF.
		if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
			return IntrospectionResult.OFF;
		}

		WebServiceClientState.createAttachment(tag, serialNo, endpoint.toString(), method.getName());
		return IntrospectionResult.ON;
	}

	public IntrospectionResult ServerNodeEnter(final long sensors, final TraceTag tag, final int serialNo, final java.lang.Object packet, final Method method) {

		// fetch the endpoint from the packet; its service name is used as the service name

		final Object endpoint = Reflection.getFieldValue(packet, "endpoint");
		if (endpoint == null) {
			return IntrospectionResult.OFF;
		}

		// For QName("urn:a", "OrderService"), serviceName becomes OrderService and serviceNameNS
		// becomes urn:a.
		final QName serviceQName = (QName) Reflection.getPropertyValue(endpoint, "getServiceName");
		if (serviceQName == null) {
			return IntrospectionResult.OFF;
		}

		final String serviceName = serviceQName.getLocalPart();
		final String serviceNameNS = serviceQName.getNamespaceURI();

		final String className = method.getDeclaringClass().getName();
		final String methodName = generateMethodName(method.getName(), method.getParameterTypes());

		final WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
		return tryServerNodeEnter(serverState, tag, serialNo, serviceName, serviceNameNS, className, methodName, Constants.WebserviceVendor.WEBSERVICE_VENDOR_JAXWS_RI,
				Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);
	}
}
