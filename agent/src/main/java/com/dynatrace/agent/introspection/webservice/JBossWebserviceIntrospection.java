/*
 * Reads JBoss web service call details by reflection and hands them to the shared web service
 * tracking. ClientNodeEnter takes the target endpoint address from the intercepted object's
 * "client" field and attaches client state to the trace tag. ServerNodeCxfEnter walks from a CXF
 * exchange to its service, the service's method dispatcher and the invoked Java method.
 * ServerNodeNativeWsEnter resolves the implementation method on the target bean and a service
 * identifier from the endpoint. Both server paths end in tryServerNodeEnter with a service name, a
 * namespace, the declaring class and a method name built from name and parameter types.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public final class JBossWebserviceIntrospection extends WebserviceIntrospection {

	public IntrospectionResult ClientNodeEnter(final long sensors, final TraceTag tag, final int serialNo, final Object argThis, final Method method)
			throws Exception {

		Class<?> c = argThis.getClass();
		// Every link of the chain from field to client to address is checked for null, and any gap
		// yields OFF before the trace tag is touched.
		Field clientField = ReflectionFacade.getDeclaredField(c, "client");
		if (clientField == null)
			return IntrospectionResult.OFF;
		Object client = clientField.get(argThis);
		if (client == null)
			return IntrospectionResult.OFF;

		c = client.getClass();
		Method m = ReflectionFacade.getMethod(c, "getTargetEndpointAddress");
		if (m == null)
			return IntrospectionResult.OFF;
		Object address = m.invoke(client);
		if (address == null)
			return IntrospectionResult.OFF;

		// The intercepted method is needed for both the exclusion check and the attachment's
		// method name.
		if (method == null)
			return IntrospectionResult.OFF;
		String className = method.getDeclaringClass().getName();
		String methodName = method.getName();
		// endpoint metadata lookups are not treated as web service calls
		if ("org.jboss.ws.core.EndpointMetadataProvider".equals(className) && "getEndpointMetaData".equals(methodName)) {
			return IntrospectionResult.OFF;
		}

		// No client attachment is created unless a sub path for this serial number could be
		// started on the tag.
		if (!tag.ensureSubPathIsStarted(WebServiceSensor.get(), serialNo))
			return IntrospectionResult.OFF;

		// The address is stored as its toString form, and the method name is used bare, without
		// the parameter types that the server paths append.
		WebServiceClientState.createAttachment(tag, serialNo, address.toString(), methodName);
		return IntrospectionResult.ON;
	}

	public IntrospectionResult ServerNodeCxfEnter(final long sensors, final TraceTag tag, final int serialNo, final Object exchange) throws Exception {

		Class<?> exchangeClass = exchange.getClass();
		Method getService = Reflection.findPublicMethod(exchangeClass, "getService");
		if (getService == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. method getService not found");
			return IntrospectionResult.OFF;
		}
		Object service = getService.invoke(exchange);
		if (service == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. service == null");
			return IntrospectionResult.OFF;
		}

		// Without a service name and namespace no server node can be reported, so this is checked
		// before the costlier dispatcher lookup.
		CXFWebserviceIntrospection.ServiceDescription serviceDescription = CXFWebserviceIntrospection.extractServiceNameAndNamespace(service);
		if (serviceDescription == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. serviceDescription == null");
			return IntrospectionResult.OFF;
		}

		Class<?> serviceClass = service.getClass();
		// the service is accessed as a Map
		Method mapGet = Reflection.findPublicMethod(serviceClass, "get", Object.class);
		if (mapGet == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. method m == null: " + serviceClass.getName());
			return IntrospectionResult.OFF;
		}
		// Two dispatcher keys are tried in turn, first the frontend one, then the invoker one;
		// only if both give null is the call skipped.
		Object md = mapGet.invoke(service, "org.apache.cxf.frontend.MethodDispatcher");
		if (md == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.INFO, "md == null, trying another key");
			md = mapGet.invoke(service, "org.apache.cxf.service.invoker.MethodDispatcher");
		}
		if (md == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Finally skip. md == null");
				// The property dump runs only under the debug flag. A failed cast, or a null value
				// during iteration, lands in the catch, so the diagnostic output never changes the
				// OFF result.
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> serviceMap = (Map<String, Object>) service;
					StringBuilder mapContent = new StringBuilder("MethodDispatcher not found, see service properties:\n");
					for (Map.Entry<String, Object> entry : serviceMap.entrySet()) {
						mapContent.append(entry.getKey());
						mapContent.append(": ");
						mapContent.append(entry.getValue().toString());
						mapContent.append("\n");
					}
					Logger.logDebug("webservice", mapContent.toString());
				} catch (Exception ex) {
					Logger.logDebug("webservice", ex.toString());
				}
			}
			return IntrospectionResult.OFF;
		}

		Method getBindingOperationInfo = Reflection.findPublicMethod(exchangeClass, "getBindingOperationInfo");
		if (getBindingOperationInfo == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. method getBindingOperationInfo not found");
			return IntrospectionResult.OFF;
		}
		Object bindingOperationInfo = getBindingOperationInfo.invoke(exchange);
		if (DebugFlags.debugWebserviceIntrospectionJava)
			Logger.logDebug("webservice", Logger.Padding.INFO, "exchange class: " + exchangeClass.getName() + ", bop = " + bindingOperationInfo);



		// select getMethod by the type of the binding operation info
		Class<?> methodDispatcherClass = md.getClass();
		// With a null binding operation info the parameter type is named by class-name string,
		// because no runtime class exists to look it up by. Otherwise the runtime class of the
		// info object is used. The null value is still passed on to getMethod.
		Method getMethod;
		if (bindingOperationInfo == null) {
			getMethod = Reflection.findPublicMethod(methodDispatcherClass, "getMethod", "org.apache.cxf.service.model.BindingOperationInfo");
		} else {
			getMethod = Reflection.findPublicMethod(methodDispatcherClass, "getMethod", bindingOperationInfo.getClass());
		}
		if (getMethod == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. method 'getMethod' not found");
			return IntrospectionResult.OFF;
		}
		Method method = (Method) getMethod.invoke(md, bindingOperationInfo);
		if (method == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava)
				Logger.logDebug("webservice", Logger.Padding.ABORT, "Skip. method == null");
			return IntrospectionResult.OFF;
		}

		// The declaring class of the dispatched method, not of the exchange, is what gets
		// reported.
		String className = method.getDeclaringClass().getName();
		String methodName = generateMethodName(method.getName(), method.getParameterTypes());

		WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
		return tryServerNodeEnter(serverState, tag, serialNo, serviceDescription.name, serviceDescription.namespace,
				className, methodName, Constants.WebserviceVendor.WEBSERVICE_VENDOR_CXF, Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);
	}

	public IntrospectionResult ServerNodeNativeWsEnter(final long sensors, final TraceTag tag, final int serialNo, final Object endpoint, final Object invocation)
			throws Exception {
		Class<?> invC = invocation.getClass();
		Method m = ReflectionFacade.getMethod(invC, "getInvocationContext");
		if (m == null)
			return IntrospectionResult.OFF;
		Object invCtx = m.invoke(invocation);
		if (invCtx == null)
			return IntrospectionResult.OFF;
		
		Class<?> c = invCtx.getClass();
		m = ReflectionFacade.getMethod(c, "getTargetBean");
		if (m == null)
			return IntrospectionResult.OFF;
		Object targetBean = m.invoke(invCtx);
		if (targetBean == null)
			return IntrospectionResult.OFF;
		Class<?> targetClass = targetBean.getClass();

		m = ReflectionFacade.getMethod(invC, "getJavaMethod");
		if (m == null)
			return IntrospectionResult.OFF;
		Method seiMethod = (Method) m.invoke(invocation);
		if (seiMethod == null)
			return IntrospectionResult.OFF;
		String methodName = seiMethod.getName();
		Class<?>[] paramTypes = seiMethod.getParameterTypes();
		// The interface method's name and parameter types are looked up again on the target bean's
		// class, so the reported declaring class comes from the implementation side. If no such
		// public method exists, NoSuchMethodException propagates to the caller.
		Method method = targetClass.getMethod(methodName, paramTypes);
		methodName = generateMethodName(methodName, paramTypes);
		
		// Prepare the service information: the context root, or the target bean name as fallback
		String uniqueServiceIdentifier = "";
		Method getServiceMethod = ReflectionFacade.getMethod(endpoint.getClass(), "getService");
		Object service = getServiceMethod.invoke(endpoint);
		Method getContextRootMethod = ReflectionFacade.getMethod(service.getClass(), "getContextRoot");
		Object contextRoot = getContextRootMethod.invoke(service);
		// The context root is preferred as the service identifier; only when it is null does the
		// endpoint's target bean name take its place.
		if (contextRoot != null) {
			uniqueServiceIdentifier = (String) contextRoot;
		} else {
			Method getTargetBeanNameMethod = ReflectionFacade.getMethod(endpoint.getClass(), "getTargetBeanName");
			uniqueServiceIdentifier = (String) getTargetBeanNameMethod.invoke(endpoint);
		}

		Method getShortNameMethod = ReflectionFacade.getMethod(endpoint.getClass(), "getShortName");
		String shortName = (String) getShortNameMethod.invoke(endpoint);
		// The endpoint's short name becomes the service name, and the context root or bean name
		// fills the namespace slot.
		String serviceName = shortName;
		String serviceNameNS = uniqueServiceIdentifier;

		// Prepare the method information
		String className = method.getDeclaringClass().getName();

		WebServiceServerState serverState = WebServiceSensor.getServerState(tag);
		return tryServerNodeEnter(serverState, tag, serialNo, serviceName, serviceNameNS,
				className, methodName, Constants.WebserviceVendor.WEBSERVICE_VENDOR_JBOSS, Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);
	}
}
