/*
 * Reports a Spring REST controller call as a webservice server node, but only for the handler the
 * framework announced beforehand on the same thread. registerHandlerMethodInvoke stores a handler
 * object in a thread local. ServerNodeEnter then checks the controller class and method name
 * against that object's getBeanType and getMethod results, and clears the thread local on a match.
 * It then gathers the service name, the class-level and method-level mapping URIs and the current
 * request path, and passes them to tryServerNodeEnter. Names and URIs are computed lazily and
 * cached per class through ClassValue instances.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.classvalue.MethodClassValue;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SpringRestWebserviceIntrospection extends WebserviceIntrospection {
	
	private static final String REQUEST_MAPPING_CLASS = "org.springframework.web.bind.annotation.RequestMapping";
	private static final String[] REQUEST_MAPPING_SHORTCUT_CLASSES = { "org.springframework.web.bind.annotation.PutMapping",
		"org.springframework.web.bind.annotation.GetMapping", "org.springframework.web.bind.annotation.PostMapping",
		"org.springframework.web.bind.annotation.DeleteMapping", "org.springframework.web.bind.annotation.PatchMapping" };
	/**
	 * Attribute names tried in this order by extractURIs; the first one giving a non-empty array
	 * wins, so path is read only when value is empty or absent.
	 */
	private static final String[] URI_ATTRIBUTES = { "value", "path" };

	private static final ReflectiveInvoker INVOKER = WebServiceSensor.get().getReflectiveInvoker();

	/**
	 * Handler object announced by registerHandlerMethodInvoke for the current thread; null means
	 * no controller call is expected, and ServerNodeEnter then returns OFF.
	 */
	private static final ThreadLocal<Object> handlers = new ThreadLocal<Object>();

	public IntrospectionResult ServerNodeEnter(long sensors, TraceTag tag, int serial,
			Object controller, String handlerName) throws Exception {
		Class<?> controllerClass;
		// The controller argument may be a Class object rather than an instance; it is then used
		// directly, since getClass() would only give Class.class.
		if (controller.getClass().equals(Class.class)) {
			controllerClass = (Class<?>) controller;
		} else {
			controllerClass = controller.getClass();
		}

		Object handlerMethod = handlers.get();
		if (handlerMethod == null) {
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebug("webservice", Logger.Padding.ABORT,
						"Suppressing call to " + handlerName + " because no handler invocation is expected.");
			}
			return IntrospectionResult.OFF;
		}
		// A match needs the registered bean type to be the controller class or a supertype of it,
		// and equal method names, so same-named overloads are not told apart.
		if (!isExpectedHandlerInvoke(handlerMethod, controllerClass, handlerName)) {
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebug("webservice",
						"  - Suppressing call to " + handlerName + " because a different handler invocation is expected. "
								+ "(expected " + handlerName + ")");
			}
			return IntrospectionResult.OFF;
		}
		Method handler = extractHandlerMethod(handlerMethod);
		// Cleared only after a match, so a non-matching call leaves the registration in place for
		// the expected handler that may still follow.
		handlers.remove(); // reset thread local

		WebServiceServerState state = WebServiceSensor.getServerState(tag);

		String serviceName = wsName.get(controllerClass);
		String serviceNameNS = "-";
		String className = controllerClass.getName();
		String methodName = handlerName;
		String[] resultingServiceEndpointURIs = serviceEndpointURIs.get(controllerClass);
		// handler is null when extractHandlerMethod failed; the lookup then caches and returns an
		// empty array under the null key.
		String[] resultingOperationEndpointURIs = getCachedOperationEndpointURIs(controllerClass, handler);
		String currentRequestUri = getCurrentRequestUri(controllerClass);
		// Only the path part of the request URI is kept, dropping scheme, host, port and query; a
		// malformed string makes new URL throw out of this method.
		String requestPath = currentRequestUri == null ? null : new URL(currentRequestUri).getPath();


		return tryServerNodeEnter(state, tag, serial,
				serviceName, serviceNameNS, className, methodName,
				Constants.WebserviceVendor.WEBSERVICE_VENDOR_SPRING, Constants.WebserviceTech.WEBSERVICE_TECH_OTHER,
				resultingServiceEndpointURIs, resultingOperationEndpointURIs, requestPath);
	}

	/**
	 * Loads the servlet URI builder through the controller's own class loader, so it is found only
	 * when the application has Spring's servlet support available; the result is cached per
	 * controller class.
	 */
	private static final ClassValue<Class<?>> SERVLET_URI_COMPONENTS_BUILDER_CLASS = new ClassValue<Class<?>>() {
		@Override
		protected Class<?> initialize(Class<?> clazz) {
			try {
				return Class.forName("org.springframework.web.servlet.support.ServletUriComponentsBuilder", true, clazz.getClassLoader());
			} catch (ClassNotFoundException ex) {
				return Void.class; // mark as not found by returning some non-null value
			}
		}
	};

	private static final MethodClassValue<Object> fromCurrentRequestUri = new MethodClassValue<Object>("fromCurrentRequestUri");
	private static final MethodClassValue<String> toUriString = new MethodClassValue<String>("toUriString");

	/**
	 * Returns null when route capturing is disabled or the builder class could not be loaded;
	 * otherwise it builds the current request's full URI through the static fromCurrentRequestUri
	 * and then toUriString.
	 */
	private String getCurrentRequestUri(Class<?> controllerClass) throws InvocationTargetException, IllegalAccessException {
		if (AgentOptions.optionDisableHttpRouteCapturing) {
			return null;
		}
		Class<?> servletUriComponentsBuilderClass = SERVLET_URI_COMPONENTS_BUILDER_CLASS.get(controllerClass);
		if (servletUriComponentsBuilderClass == Void.class) {
			return null;
		}
		// this "blindly" relies on the current HTTP request using servlets
		Object servletUriComponentsBuilder = fromCurrentRequestUri.invokeStaticOrDefault(null, servletUriComponentsBuilderClass);
		return toUriString.invokeOrDefault(null, servletUriComponentsBuilder);
	}

	/**
	 * Computes a method's URIs on the first miss and stores them in the class's map; the check and
	 * the put are separate calls on the synchronized map, so two threads may both compute the
	 * value.
	 */
	private static String[] getCachedOperationEndpointURIs(Class<?> clazz, Method method) {
		Map<Method, String[]> methodMap = operationEndpointURIs.get(clazz);
		String[] resultingOperationEndpointURIs = methodMap.get(method);
		if (resultingOperationEndpointURIs == null) {
			resultingOperationEndpointURIs = method != null ? getOperationEndpointURIs(clazz, method) : new String[0];
			methodMap.put(method, resultingOperationEndpointURIs);
		}

		return resultingOperationEndpointURIs;
	}

	private static final ClassValue<String[]> serviceEndpointURIs = new ClassValue<String[]>() {
		@Override
		protected String[] initialize(Class<?> cls) {
			return getServiceEndpointURIs(cls);
		}
	};
	/**
	 * Only creates an empty synchronized map per class; getCachedOperationEndpointURIs fills it
	 * lazily, one entry per handler method.
	 */
	private static final ClassValue<Map<Method, String[]>> operationEndpointURIs = new ClassValue<Map<Method, String[]>>() {
		@Override
		protected Map<Method, String[]> initialize(Class<?> cls) {
			return Collections.synchronizedMap(new HashMap<Method, String[]>());
		}
	};

	private static final ClassValue<String> wsName = new ClassValue<String>() {
		protected String initialize(final Class<?> cls) {
			return getWebServiceName(cls);
		};
	};

	/**
	 * Uses the value of the RestController annotation found through
	 * Reflection.getClassAnnotatedWith. If that value is empty or fails, it falls back to the
	 * annotated class's simple name, and with no annotation to the given class's name. A CGLIB
	 * proxy suffix is cut, so OrderController$$EnhancerBySpringCGLIB$$1a2b becomes
	 * OrderController.
	 */
	private static String getWebServiceName(Class<?> controller) {
		String annotationName = "org.springframework.web.bind.annotation.RestController";
		Class<?> realController = Reflection.getClassAnnotatedWith(controller, annotationName);
		if (realController != null) {
			try {
				Annotation annotation = Reflection.getAnnotation(realController, annotationName);

				String name = valueMethod.invoke(annotation);
				if (name != null && name.length() > 0) {
					return name;
				}

				controller = realController; // fallback to Class name in case the annotation contains no name
			} catch (Throwable t) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "webservice", "Unexpected exception when checking for webservice name", t);
			}
		} else {
			// A missing annotation is only logged; the name still falls back to the given class's
			// simple name below.
			Logger.log(Logger.LogLevel.WARNING, "webservice",
					"No Controller annotation found on " + controller.getName() + ".");
		}

		String name = controller.getSimpleName();
		int cutoff = name.indexOf("$$EnhancerBySpringCGLIB$$");
		if (cutoff >= 0) {
			name = name.substring(0, cutoff);
		}
		return name;
	}

	private static final MethodClassValue<String> valueMethod = new MethodClassValue<String>("value");

	/**
	 * Any reflective failure, including a null Method from getMethod, is logged and treated as no
	 * match, so ServerNodeEnter reports nothing.
	 */
	private static boolean isExpectedHandlerInvoke(Object handler, Class<?> clazz, String method) {
		try {
			Class<?> expectedClass = getBeanType.invoke(handler);
			String expectedMethod = getMethod.invoke(handler).getName();
			if (DebugFlags.debugWebserviceIntrospectionJava) {
				Logger.logDebug("webservice", Logger.Padding.INFO,
						"Checking for expected handler method: expecting " + expectedClass + "::" + expectedMethod
								+ " and is " + clazz + "::" + method);
			}
			return expectedClass.isAssignableFrom(clazz) && expectedMethod.equals(method);
		} catch (Throwable t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "webservice",
					"Unexpected exception when checking for local invocation", t);
			return false;
		}
	}

	private static final MethodClassValue<Class<?>> getBeanType = new MethodClassValue<Class<?>>("getBeanType");
	private static final MethodClassValue<Method> getMethod = new MethodClassValue<Method>("getMethod");

	public void registerHandlerMethodInvoke(Object handler) {
		handlers.set(handler);
	}

	public void unregisterHandlerMethodInvoke() {
		handlers.remove();
	}

	/**
	 * Returns null instead of throwing, so ServerNodeEnter still proceeds with an empty operation
	 * URI list.
	 */
	private static Method extractHandlerMethod(Object handler) {
		try {
			return getMethod.invoke(handler);
		} catch (Throwable t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "webservice",
					"Unexpected exception when extracting handler method", t);
			return null;
		}
	}

	/**
	 * Class-level mapping URIs; a class with none of the mapping annotations yields an empty
	 * array, which serviceEndpointURIs then caches.
	 */
	private static String[] getServiceEndpointURIs(Class<?> handlerClass) {
		Annotation target = SpringWebserviceURIMappingUtil.getAnnotation(handlerClass, REQUEST_MAPPING_CLASS,
				REQUEST_MAPPING_SHORTCUT_CLASSES);
		if (target == null) {
			return new String[0];
		}
		return extractURIs(target);
	}

	/**
	 * Method-level mapping URIs, looked up with both the class and the method so the utility can
	 * resolve the annotation for this handler.
	 */
	private static String[] getOperationEndpointURIs(Class<?> handlerClass, Method handlerMethod) {
		Annotation target = SpringWebserviceURIMappingUtil.getAnnotation(handlerClass, handlerMethod,
				REQUEST_MAPPING_CLASS, REQUEST_MAPPING_SHORTCUT_CLASSES);
		if (target == null) {
			return new String[0];
		}
		return extractURIs(target);
	}

	/**
	 * For example, a mapping with empty value and path {"/a","/a","/b"} skips value and returns
	 * {"/a","/b"}.
	 */
	private static String[] extractURIs(Annotation targetAnnotation) {
		for (String uriAttribute : URI_ATTRIBUTES) {
			String[] uris = getURIsThroughAttribute(targetAnnotation, uriAttribute);
			if (uris.length > 0) {
				return removeDuplicates(uris);
			}
		}
		return new String[0];
	}

	/**
	 * LinkedHashSet keeps the first-seen order while dropping repeated entries.
	 */
	private static String[] removeDuplicates(String[] uris) {
		Set<String> duplicateFreeURIs = new LinkedHashSet<String>(Arrays.asList(uris));
		return duplicateFreeURIs.toArray(new String[duplicateFreeURIs.size()]);
	}

	/**
	 * An annotation type lacking the attribute gives an empty array rather than an error, so
	 * extractURIs moves on to the next attribute name.
	 */
	private static String[] getURIsThroughAttribute(Annotation targetAnnotation, String attributeName) {
		final MethodAccessorInterface<String[]> meth = INVOKER.getMethod(String[].class, targetAnnotation, attributeName);
		if (!meth.exists()) {
			return new String[0];
		}
		return meth.invoke();
	}

}
