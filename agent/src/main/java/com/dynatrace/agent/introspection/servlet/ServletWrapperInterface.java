/*
 * Abstraction over a wrapped servlet object: getAccessedObject returns the wrapped instance, and
 * the other methods expose its config, context, names, context path and mappings. Every accessor
 * except getAccessedObject declares the checked reflection exceptions, so callers must handle a
 * failed reflective access.
 */
package com.dynatrace.agent.introspection.servlet;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public interface ServletWrapperInterface {

	Object getAccessedObject();
	
	Object getServletConfig() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;
	Object getServletContext() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;
  String getServletContextName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;
	String getServletName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;
	String getVirtualServerName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;
	String getContextPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;
	Collection<String> getMappings() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException;
	
}
