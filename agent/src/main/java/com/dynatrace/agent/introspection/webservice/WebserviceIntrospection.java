/*
 * Shared web service server-side logic, keyed by a per-tag WebServiceServerState.
 * ServletTaggingEnter stores the incoming distributed tracing headers in that state, and
 * ServletTaggingExit clears them. tryServerNodeEnter uses the entry point tracker so only one
 * serial number owns the node. It then starts a sub path linked to those headers, creates the
 * attachment and records the HTTP route. ServerNodeExit attaches the route as a span attribute and
 * leaves the node for the owning serial number. generateMethodName optionally appends parameter
 * type names to a method name.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.shared.HttpRequestTagging;
import com.dynatrace.agent.introspection.span.config.Attribute;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public class WebserviceIntrospection {
	
	/**
	 * Span attribute key under which ServerNodeExit records the captured route.
	 */
	private static final String HTTP_ROUTE_KEY = "http.route";
	
	/**
	 * A null throwable means a plain debug message, logged only under the debug flag; a real
	 * throwable is always logged as a warning through the sensor.
	 */
	public void handleException(Throwable t, String where) {
		if (t == null) {
			
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebug("webservice", where);
			}
		} else {
			WebServiceSensor.get().logException(Logger.LogLevel.WARNING, where, t);
		}
	}
	
	public IntrospectionResult ServletTaggingEnter(long sensors, TraceTag tag, ServletRequestWrapperInterface requestAccessor) {
		WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
		/* read incoming tag from http header and remember it for the server node */
		DistributedTracingHeaders distributedTracingHeaders;
		distributedTracingHeaders = HttpRequestTagging.getDistributedTracingHeadersFromRequest(requestAccessor);

		if (distributedTracingHeaders != null) {
			distributedTracingHeaders.logHeaders(WebServiceSensor.get());
		}
		// Assigned even when null, so headers from an earlier request on the same tag are
		// overwritten rather than reused.
		serverState.httpTag = distributedTracingHeaders;

		// Always ON, whether or not headers were found.
		return IntrospectionResult.ON;
	}
	
	public void ServletTaggingExit(long sensors, TraceTag tag) {
		WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
		// Cleared so later server nodes on the same tag do not link to stale incoming headers.
		serverState.httpTag = null;
	}

	/**
	 * Boolean variant: it only claims the entry point and starts the sub path, with no attachment
	 * or route. It returns false if this serial number is not the entry point or the sub path
	 * cannot be started.
	 */
	protected static boolean tryServerNodeEnter(WebServiceServerState serverState, final TraceTag tag, final int serialNo) {
		if (!serverState.serverNodeEntryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip (not entry point)");
			}
			return false;
		}

		// Missing or invalid headers fall back to a sub path without an uplink.
		if (serverState.httpTag != null && serverState.httpTag.isValid()) {
			// link the sub path to the valid incoming tag
			if (!tag.ensureSubPathWithUplinkIsStarted(WebServiceSensor.get(), serialNo, serverState.httpTag)) {
				return false;
			}
		} else {
			if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo)) {
				return false;
			}
		}

		return true;
	}

	protected static IntrospectionResult tryServerNodeEnter(WebServiceServerState serverState, final TraceTag tag, final int serialNo, final String serviceName,
			final String serviceNameNS, final String className, final String methodName, final Constants.WebserviceVendor vendor, final Constants.WebserviceTech technology) {
		// Convenience overload that passes no service endpoints or operation identifiers.
		return tryServerNodeEnter(serverState, tag, serialNo, serviceName, serviceNameNS, className, methodName, vendor, technology, null, null);
	}

	protected static IntrospectionResult tryServerNodeEnter(WebServiceServerState serverState, final TraceTag tag, final int serialNo, final String serviceName,
			final String serviceNameNS, final String className, final String methodName, final Constants.WebserviceVendor vendor, final Constants.WebserviceTech technology,
			final String[] serviceEndpoints, final String[] operationIdentifiers) {
		// This overload and the next one link to whatever headers ServletTaggingEnter stored, the
		// first with no request path.
		return tryServerNodeEnter(serverState, tag, serialNo, serviceName, serviceNameNS, className, methodName, vendor, technology, serviceEndpoints,
				operationIdentifiers, null, serverState.httpTag);
	}
	
	protected static IntrospectionResult tryServerNodeEnter(WebServiceServerState serverState, final TraceTag tag, final int serialNo, final String serviceName,
			final String serviceNameNS, final String className, final String methodName, final Constants.WebserviceVendor vendor, final Constants.WebserviceTech technology,
			final String[] serviceEndpoints, final String[] operationIdentifiers, final String requestPath) {
		return tryServerNodeEnter(serverState, tag, serialNo, serviceName, serviceNameNS, className, methodName, vendor, technology, serviceEndpoints,
				operationIdentifiers, requestPath, serverState.httpTag);
	}
	
	private static IntrospectionResult tryServerNodeEnter(WebServiceServerState serverState, final TraceTag tag, final int serialNo, final String serviceName,
			final String serviceNameNS, final String className, final String methodName, final Constants.WebserviceVendor vendor, final Constants.WebserviceTech technology,
			final String[] serviceEndpoints, final String[] operationIdentifiers, final String requestPath, final DistributedTracingHeaders link) {
		// A nested or non-owning serial number yields OFF, so no second node is opened for the
		// same request.
		if (!serverState.serverNodeEntryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip (not entry point)");
			}
			return IntrospectionResult.OFF;
		}

		// The link is passed on as given, without the isValid check that the boolean variant
		// performs.
		if (!tag.ensureSubPathWithUplinkIsStarted(WebServiceSensor.get(), serialNo, link)) {
			return IntrospectionResult.OFF;
		}

		// Attachment and route are recorded only after the entry point is claimed and the sub path
		// is running.
		serverState.createAttachment(tag, serialNo, serviceName, serviceNameNS, className, methodName, vendor, technology, serviceEndpoints, operationIdentifiers);
		serverState.updateHttpRoute(requestPath, serviceEndpoints, operationIdentifiers);
		
		return IntrospectionResult.ON;
	}
	
	public void ServerNodeExit(long sensors, TraceTag tag, int serialNo) {
		WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
		
		// Runs before the tryToLeave check, so the route attribute is added on every exit call,
		// not only for the owning serial number.
		if (!AgentOptions.optionDisableHttpRouteCapturing && !StringUtils.isNullOrEmpty(serverState.httpRoute)) {
			// attach the captured http route to the node
			tag.subPath.addSpanAttributeToNode(new Attribute(HTTP_ROUTE_KEY, serverState.httpRoute));
			
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebugF("webservice", Logger.Padding.SUCCESS, "Captured '%s' for attribute '%s'.", serverState.httpRoute, HTTP_ROUTE_KEY);
			}
		}
		
		// leave the node if its our serial number
		if (serverState.serverNodeEntryPointTracker.tryToLeave(serialNo)) {
			// The node is left only when the tracker confirms this serial number is the one that
			// entered.
			serverState.leaveServerNode(tag, serialNo);
		}
	}

	public static String generateMethodName(String methodName, Object[] parameters) {
		// With the option on, "getQuote" and {String.class, 5} give
		// "getQuote(java.lang.String,java.lang.Integer)", and an empty array gives "getQuote()";
		// with the option off or a null array, the name is returned unchanged.
		if ((WebServiceSensor.get().getConfig()).captureMethodNameWithArguments && parameters != null) {
			return methodName + "(" + getParameterListString(parameters) + ")";
		}

		return methodName;
	}

	private static String getParameterListString(final Object[] params) {

		ReflectiveInvoker invoker = WebServiceSensor.get().getReflectiveInvoker();

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			if (params[i] == null) {
				sb.append("null");
			} else {
				// Elements that are already Class objects are used as-is; any other object
				// contributes its runtime class.
				Class<?> parameterClass = (params[i] instanceof Class) ? (Class<?>) params[i] : params[i].getClass();

				String getTypeMethod = null;
				// For these parameter descriptor classes, the real Java type is read through a
				// getter, invoked reflectively by name, and the result is cast to Class.
				if (parameterClass.getName().equals("com.ibm.ws.webservices.engine.description.ParameterDesc")
						|| parameterClass.getName().equals("weblogic.wsee.ws.WsParameterType")) {
					getTypeMethod = "getJavaType";
				} else if (parameterClass.getName().equals("org.apache.soap.rpc.Parameter")) {
					getTypeMethod = "getType";
				}
				if (getTypeMethod != null) {
					Object obj = invoker.invokeGetter(Object.class, params[i], getTypeMethod);
					// The descriptor's type name goes through correctClassName so array types read
					// like source syntax.
					sb.append(correctClassName(((Class<?>) obj).getName()));
				} else {
					sb.append(parameterClass.getName());
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Only the character after '[' is inspected, so "[I" becomes "int[]" and "[Z" becomes
	 * "boolean[]"; a null name becomes the string "null".
	 */
	private static String correctClassName(String name) {
		if (name == null) {
			return "null";
		} else if (!name.startsWith("[")) {
			return name;
		} else {
			switch (name.charAt(1)) {
			case 'Z':
				return "boolean[]";
			case 'B':
				return "byte[]";
			case 'C':
				return "char[]";
			case 'L':
				return name.substring(2, name.length()) + "[]";
			case 'D':
				return "double[]";
			case 'F':
				return "float[]";
			case 'I':
				return "int[]";
			case 'J':
				return "long[]";
			case 'S':
				return "short[]";
			case 'V':
				return "void[]";
			default:
				return null;
			}
		}
	}
}
