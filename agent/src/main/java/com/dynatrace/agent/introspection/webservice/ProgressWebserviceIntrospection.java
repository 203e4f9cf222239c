/*
 * Reports a Progress WSA procedure run as a server web-service node, using the procedure name as
 * both the service and the class name.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;

public final class ProgressWebserviceIntrospection extends WebserviceIntrospection {

	/**
	 * Every procedure run is reported under this one method name.
	 */
	private static final String PROGESS_WSA_DEFAULT_PROCEDURE = "runProcedure";
	/**
	 * Passed as the namespace because only the procedure name is available.
	 */
	private static final String DEFAULT_NAMESPACE = "-";

	public IntrospectionResult WsaProxyObjectRunProcedureEnter(final long sensors, final TraceTag tag, final int serialNo, final java.lang.String procedureName) {

		final WebServiceServerState serverState = WebServiceSensor.getServerState(tag);

		// the procedure name serves as both the service and the class name
		final String className = procedureName;
		final String serviceName = procedureName;
		final String methodName = PROGESS_WSA_DEFAULT_PROCEDURE;

		// For procedureName "Orders", this passes service Orders, namespace -, class Orders and
		// method runProcedure.
		return tryServerNodeEnter(serverState, tag, serialNo, serviceName, DEFAULT_NAMESPACE, className, methodName, Constants.WebserviceVendor.WEBSERVICE_VENDOR_PROGRESS,
				Constants.WebserviceTech.WEBSERVICE_TECH_OTHER);
	}
}
