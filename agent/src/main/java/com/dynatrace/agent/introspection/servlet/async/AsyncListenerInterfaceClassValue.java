/*
 * Finds the AsyncListener interface that belongs to the servlet API namespace of an AsyncContext
 * implementation class. initialize detects the namespace from the interfaces the class implements,
 * then loads that namespace's AsyncListener through the context class's own class loader. It
 * returns null when no namespace matches or the load fails, and a failed load is logged as a
 * warning. findAsyncContextNamespaceClass is also used by AsyncServletIntrospection to resolve its
 * reflection handles.
 */
package com.dynatrace.agent.introspection.servlet.async;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletNamespaceEnum;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.ClassValue;

import java.util.Set;

public class AsyncListenerInterfaceClassValue extends ClassValue<Class> {
	@Override
	protected Class initialize(Class<?> asyncContextClass) {
		ServletNamespaceEnum namespace = findAsyncContextNamespaceClass(asyncContextClass);
		if (namespace == null) {
			return null;
		}

		ClassLoader classLoader = asyncContextClass.getClassLoader();
		try {
			return classLoader.loadClass(namespace.getNamespace() + ".servlet.AsyncListener");
		} catch (Exception e) {
			ServletSensor.get().logException(Logger.LogLevel.WARNING, "asyncListenerClassValue", e);
		}
		return null;
	}

	/**
	 * Checks every interface name the class implements. Because the loop keeps assigning, the
	 * match seen last wins when both AsyncContext names are present. When neither name matches, it
	 * logs a throttled warning and returns null.
	 */
	static ServletNamespaceEnum findAsyncContextNamespaceClass(Class<?> asyncContextClass) {
		ServletNamespaceEnum namespace = null;
		Set<String> interfaceNames = Reflection.getAllInterfaceNames(asyncContextClass, false);
		for (String name : interfaceNames) {
			if ("javax.servlet.AsyncContext".equals(name)) {
				namespace = ServletNamespaceEnum.JAVAX;
			} else if ("jakarta.servlet.AsyncContext".equals(name)) {
				namespace = ServletNamespaceEnum.JAKARTA;
			}
		}

		if (namespace == null) {
			ServletSensor.get().logThrottledWarning("AsyncListenerInterfaceClassValue: Unknown servlet api namespace for class " + asyncContextClass.getName());
			return null;
		} else {
			return namespace;
		}
	}
}
