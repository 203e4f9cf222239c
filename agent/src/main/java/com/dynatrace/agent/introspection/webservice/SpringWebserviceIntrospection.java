/*
 * Traces Spring web-services SOAP server endpoints and client send/receive calls. ServerNodeEnter
 * reads the invoked Method from a MethodEndpoint to name the service and operation.
 * ServerCaptureException records the latest exception thrown while a server node is entered.
 * DoSendAndReceiveEnter and DoSendAndReceiveExit use the client entry-point tracker, keyed by
 * serial number, so only a call admitted as entry point attaches its destination URI.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.Method;
import java.net.URI;

public final class SpringWebserviceIntrospection extends WebserviceIntrospection {

	public IntrospectionResult ServerNodeEnter(long sensors, TraceTag tag, int serialNo,
			Object argThis, Object endPoint) {

		// check if the endPoint class matches "org.springframework.ws.server.endpoint.MethodEndpoint"
		if (endPoint.getClass().getName().startsWith("org.springframework.ws.server.endpoint.MethodEndpoint")) {

			// use reflection to get the method that is invoked on the endpoint
			Method getMethodMethod = Reflection.findPublicMethod(endPoint.getClass(), "getMethod");

			if (getMethodMethod != null) {

				// The class-name check uses startsWith, so classes whose names extend the
				// MethodEndpoint name also reach this call.
				Method endPointMethod = (Method) Reflection.invokeMethod(getMethodMethod, endPoint);

				// get the class of the webservice
				Class<?> endPointClass = endPointMethod.getDeclaringClass();
				String className = endPointClass.getName();

				// get webservice method name, parameters are part of the method name
				String methodName = generateMethodName(endPointMethod.getName(), endPointMethod.getParameterTypes());
				// The service name is the bare class name and the namespace is its package; for
				// example, com.shop.OrderEndpoint gives OrderEndpoint and com.shop.
				String serviceName = endPointClass.getSimpleName();
				String serviceNameNS = endPointClass.getPackage().getName();

				WebServiceServerState state = WebServiceSensor.getServerState(tag);

				return tryServerNodeEnter(state, tag, serialNo, serviceName, serviceNameNS, className, methodName,
						Constants.WebserviceVendor.WEBSERVICE_VENDOR_SPRING, Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);
			} else {
				Logger.log(Logger.LogLevel.WARNING, "webservice", "getMethod() in MethodEndpoint not found. API has changed");
			}
		}
		return IntrospectionResult.OFF;
	}

	/**
	 * This method applies its own gates: it needs a tag and a successful beginIntrospection, and
	 * it ends introspection in finally. Any Exception is logged as a warning and never thrown to
	 * the instrumented code.
	 */
	public void ServerCaptureException(long sensors, Object tagO, Throwable thrownException) {
		try {
			TraceTag tag = (TraceTag) tagO;
			if (tag == null) {
				return;
			}

			if (tag.beginIntrospection()) {
				try {
					WebServiceServerState state = WebServiceSensor.getServerState(tag);
					if (state != null && thrownException != null) {
						if (!state.serverNodeEntryPointTracker.isEntered()) {
							if (DebugFlags.debugWebserviceIntrospectionJava) {
								Logger.logDebugF("webservice", Logger.Padding.ABORT,
										"skip inner exception as no webservice entered, thrown.class=%s",
										thrownException.getClass().getName());
							}
						} else if (state.innerExceptionOnWebserviceExit != thrownException) {
							state.innerExceptionOnWebserviceExit = thrownException;
							if (DebugFlags.debugWebserviceIntrospectionJava) {
								Logger.logDebugF("webservice", Logger.Padding.INFO, "inner exception found, thrown.class=%s",
										thrownException.getClass().getName());
							}
						}
					}
				} finally {
					tag.endIntrospection();
				}
			}
		} catch (Exception e) {
			WebServiceSensor.get().logException(Logger.LogLevel.WARNING,
					"Internal error in SpringWebserviceIntrospection::ServerCaptureException", e);
		}
	}

	public IntrospectionResult DoSendAndReceiveEnter(long sensors, TraceTag tag, int serialNo, Object webServiceConnection) {
		WebServiceClientState clientState = WebServiceSensor.getClientState(tag);

		// When tryToEnter refuses this serial, the call is not treated as the entry point and is
		// skipped.
		if (!clientState.entryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip (not entry point)");
			}
			return IntrospectionResult.OFF;
		}

		// The destination is read reflectively from a getUri getter on the connection; without it
		// no attachment is created and the call is reported OFF.
		URI destination = WebServiceSensor.get().getReflectiveInvoker().invokeGetter(URI.class, webServiceConnection, "getUri");
		if (destination == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.log(Logger.LogLevel.DEBUG, "webservice", "  - destination URI is null");
			}
			return IntrospectionResult.OFF;
		}

		WebServiceClientState.createAttachment(tag, serialNo, destination.toString());
		return IntrospectionResult.ON;
	}

	/**
	 * Releases the entry point for this serial that DoSendAndReceiveEnter tried to take.
	 */
	public void DoSendAndReceiveExit(long sensors, TraceTag tag, int serialNo) {
		WebServiceClientState clientState = WebServiceSensor.getClientState(tag);
		clientState.entryPointTracker.tryToLeave(serialNo);
	}

}
