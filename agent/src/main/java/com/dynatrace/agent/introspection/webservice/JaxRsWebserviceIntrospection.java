/*
 * Identifies JAX-RS resource method invocations and reports them as server web service nodes.
 * ServerNodeEnter reads a Method from a caller-named field of the intercepted object. When that
 * method is Jersey's Inflector.apply, it first tries to recognize a TIBCO REST binding through a
 * chain of fields and reports its service, operation and resource path. Otherwise, and always in
 * ResourceMethodInvokerEnter, commonStartWebService derives the service from the declaring class,
 * uses "-" as namespace and picks the vendor from the invoker's package. The TIBCO helpers stop at
 * the first missing field, log only under the debug flag, and return null.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Method;

public final class JaxRsWebserviceIntrospection extends WebserviceIntrospection {

	public IntrospectionResult ServerNodeEnter(final long sensors, final TraceTag tag, final int serialNo, final Object thisValue,
			final String methodField) {

		ReflectiveInvoker reflectiveInvoker = WebServiceSensor.get().getReflectiveInvoker();
		// The field name comes from the caller, so one method can serve invoker classes whose
		// Method field is named differently.
		Object resultObj = reflectiveInvoker.getField(Method.class, thisValue, methodField).get();
		Method m = (Method) resultObj;
		if (m == null)
			return IntrospectionResult.OFF;
		WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

		// Jersey routes some resources through the generic Inflector.apply, whose declaring class
		// says nothing about the service, so the TIBCO binding is probed first.
		if ("apply".equals(m.getName()) &&
				"org.glassfish.jersey.process.Inflector".equals(m.getDeclaringClass().getName())
		) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "try to detect Tibco Rest webservice");
			TibcoRestOperationProperties operationProperties = extractTibcoRestServiceDetails(reflectiveInvoker, thisValue);
			if (operationProperties != null) {
				String serviceName = operationProperties.getServiceName();
				String methodName = operationProperties.getOperationName();
				// A resource endpoint array is passed only when a path was found; otherwise null
				// is passed.
				String[] resourceEndpoints = operationProperties.hasResourceServicePath() ? new String[] { operationProperties.getResourceServicePath() } : null;

				// TIBCO nodes carry no class name, and "-" as namespace, matching the non-TIBCO
				// path.
				return tryServerNodeEnter(serverState, tag, serialNo, serviceName, "-", null, methodName,
						Constants.WebserviceVendor.WEBSERVICE_VENDOR_TIBCO, Constants.WebserviceTech.WEBSERVICE_TECH_OTHER, resourceEndpoints, null);
			}
		}

		return commonStartWebService(tag, serialNo, serverState, thisValue, m);
	}

	public IntrospectionResult ResourceMethodInvokerEnter(final long sensors, final TraceTag tag, final int serialNo, final Object thisValue) {

		// A null "method" field gives OFF, while a null result from its getMethod getter gives ON
		// without a node being started.
		Object obj = WebServiceSensor.get().getReflectiveInvoker().getField(Object.class, thisValue, "method").get();
		if (obj == null)
			return IntrospectionResult.OFF;
		Method m = WebServiceSensor.get().getReflectiveInvoker().invokeGetter(Method.class, obj, "getMethod");
		if (m == null)
			return IntrospectionResult.ON;
		WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

		return commonStartWebService(tag, serialNo, serverState, thisValue, m);
	}

	private static IntrospectionResult commonStartWebService(final TraceTag tag, final int serialNo, WebServiceServerState serverState, Object thisValue, Method m) {
		Class<?> c = m.getDeclaringClass();
		// For example, a class named _OSB_REST_Resource_Orders is reported as "Oracle Service Bus
		// REST resource", while OrderResource stays OrderResource.
		String serviceName = normalizeServiceName(c.getSimpleName());
		String serviceNameNS = "-";
		String className = c.getName();
		String methodName = m.getName();
		// The vendor is taken from the invoker object's class, not the resource class; unknown
		// packages give a null vendor.
		Constants.WebserviceVendor vendor = detectVendor(thisValue.getClass().getName());
		return tryServerNodeEnter(serverState, tag, serialNo, serviceName, serviceNameNS, className, methodName,
				vendor, Constants.WebserviceTech.WEBSERVICE_TECH_OTHER);
	}

	private static Constants.WebserviceVendor detectVendor(String className) {
		// Matching is by package prefix. For example,
		// org.jboss.resteasy.core.ResourceMethodInvoker yields RESTEASY, and com.sun.jersey.X
		// yields JERSEY.
		if (className.startsWith("org.glassfish.jersey") || className.startsWith("com.sun.jersey")) {
			return Constants.WebserviceVendor.WEBSERVICE_VENDOR_JERSEY;
		} else if (className.startsWith("org.restlet")) {
			return Constants.WebserviceVendor.WEBSERVICE_VENDOR_RESTLET;
		} else if (className.startsWith("org.jboss.resteasy")) {
			return Constants.WebserviceVendor.WEBSERVICE_VENDOR_RESTEASY;
		}
		return null;
	}

	/** Maps generated OSB resource names of the form '_OSB_REST_Resource_*' to one common service name. */
	private static String normalizeServiceName(String name) {
		if (name.startsWith("_OSB_REST_Resource_")) {
			return "Oracle Service Bus REST resource";
		}
		return name;
	}

	/**
	 * A non-empty full service name is required. The operation name and path are optional, and may
	 * stay unset if their fields are missing.
	 */
	private static TibcoRestOperationProperties extractTibcoRestServiceDetails(ReflectiveInvoker reflectiveInvoker, Object thisValue) {
		Object handler = searchTibcoRestBindingHandler(reflectiveInvoker, thisValue);
		if (handler == null) {
			return null;
		}

		String fullServiceName = lookupServiceName(reflectiveInvoker, handler);

		if (StringUtils.isNullOrEmpty(fullServiceName)) {
			return null;
		}

		TibcoRestOperationProperties operationProperties = new TibcoRestOperationProperties(fullServiceName);

		searchTibcoOperationName(reflectiveInvoker, operationProperties, handler);

		return operationProperties;
	}

	/**
	 * The chain followed is thisValue.resourceMethod.handler.handler; the inner handler is
	 * returned, and the later lookups start from it.
	 */
	private static Object searchTibcoRestBindingHandler(ReflectiveInvoker reflectiveInvoker, Object thisValue) {
		Object resourceMethodObj = reflectiveInvoker.getField(Object.class, thisValue, "resourceMethod").get();
		if (resourceMethodObj == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "  - resourceMethod is null");
			return null;
		}
		Object handler = reflectiveInvoker.getField(Object.class, resourceMethodObj, "handler").get();
		if (handler == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "  - handler is null");
			return null;
		}
		// check that we are really in the TIBCO Rest binding; this is shown by the class of handler.handler
		Object candidate = reflectiveInvoker.getField(Object.class, handler, "handler").get();
		// A handler whose class is outside the TIBCO REST runtime package means a plain Jersey
		// inflector, and null sends the caller to the generic path.
		if (candidate == null || !candidate.getClass().getName().startsWith("com.tibco.bw.binding.rest.runtime.")) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "  - candidate null or wrong class; is=" + candidate);
			return null;
		}
		return candidate;
	}

	/**
	 * Follows handler.endpoint.interfaceProvider.fullServiceName and returns its toString form, or
	 * null at the first missing link.
	 */
	private static String lookupServiceName(ReflectiveInvoker reflectiveInvoker, Object handler) {
		Object endpointObj = reflectiveInvoker.getField(Object.class, handler, "endpoint").get();
		if (endpointObj == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.ABORT, "endpoint is null");
			return null;
		}
		Object interfaceProvider = reflectiveInvoker.getField(Object.class, endpointObj, "interfaceProvider").get();
		if (interfaceProvider == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "  - interfaceProvider is null");
			return null;
		}
		Object objFullServiceName = reflectiveInvoker.getField(Object.class, interfaceProvider, "fullServiceName").get();
		if (objFullServiceName == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "  - fullServiceName is null");
			return null;
		}
		return objFullServiceName.toString();
	}

	private static void searchTibcoOperationName(ReflectiveInvoker reflectiveInvoker, TibcoRestOperationProperties operationProperties, Object handler) {
		Object restOperationObj = reflectiveInvoker.getField(Object.class, handler, "restOperation").get();
		if (restOperationObj == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "  - restOperation is null");
			return;
		}

		Object operationName = reflectiveInvoker.getField(Object.class, restOperationObj, "operationName").get();
		if (operationName == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "  - operationName is null");
			return;
		}
		// The resource path is looked up only after an operation name was found, so a missing
		// operation also leaves the path unset.
		operationProperties.setOperationName(operationName.toString());

		Object eContainerObj = reflectiveInvoker.getField(Object.class, restOperationObj, "eContainer").get();
		if (eContainerObj != null) {
			// The path may be null here; hasResourceServicePath later decides whether it is passed
			// on.
			String path = reflectiveInvoker.getField(String.class, eContainerObj, "path").get();
			operationProperties.setResourceServicePath(path);
		}
	}

}
