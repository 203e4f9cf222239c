/*
 * Adapts a javax.servlet Servlet to the agent's servlet interface and takes every value from the
 * servlet's ServletConfig and, through it, the ServletContext. Each accessor walks that chain
 * again on every call and stops at the first null link. It then returns null, or an empty list for
 * mappings, instead of throwing. The virtual server name and the URL mappings are fetched through
 * ReflectiveServletWrapper, using the context and servlet name found here.
 */
package com.dynatrace.agent.introspection.servlet.impl;

import com.dynatrace.agent.introspection.servlet.ServletWrapperInterface;
import com.dynatrace.agent.introspection.servlet.wrapper.ReflectiveServletWrapper;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class JavaxServletWrapper implements ServletWrapperInterface {
	private final Servlet servlet;

	public JavaxServletWrapper(Servlet servlet) {
		if (servlet == null) throw new NullPointerException();
		this.servlet = servlet;
	}

	@Override
    public Object getAccessedObject() {
		return servlet;
	}

	@Override
    public Object getServletConfig() throws SecurityException {
		return servlet.getServletConfig();
	}

	@Override
    public Object getServletContext() throws SecurityException {
		ServletConfig servletConfig = servlet.getServletConfig();
		// A servlet without a config yields null for every value derived from the context, so
		// callers must handle null.
		if (servletConfig == null) return null;
		return servletConfig.getServletContext();
	}

	@Override
    public String getServletContextName() throws SecurityException {
		ServletConfig servletConfig = servlet.getServletConfig();
		if (servletConfig == null) return null;
		ServletContext servletContext = servletConfig.getServletContext();
		if (servletContext == null) return null;
		return servletContext.getServletContextName();
	}

	@Override
    public String getServletName() throws SecurityException {
		ServletConfig servletConfig = servlet.getServletConfig();
		if (servletConfig == null) return null;
		return servletConfig.getServletName();
	}

	@Override
    public String getVirtualServerName() throws SecurityException {
		// Both null checks run first, so ReflectiveServletWrapper is only ever handed a non-null
		// context.
		ServletConfig servletConfig = servlet.getServletConfig();
		if (servletConfig == null) return null;
		ServletContext servletContext = servletConfig.getServletContext();
		if (servletContext == null) return null;
		return ReflectiveServletWrapper.getVirtualServerName(servletContext);
	}

	@Override
    public String getContextPath() throws SecurityException {
		ServletConfig servletConfig = servlet.getServletConfig();
		if (servletConfig == null) return null;
		ServletContext servletContext = servletConfig.getServletContext();
		if (servletContext == null) return null;
		return servletContext.getContextPath();
	}

	@Override
    public Collection<String> getMappings() {
		// Mappings need the servlet name and the context together. If the config, the name or the
		// context is missing, the result is an immutable empty list, never null.
		ServletConfig servletConfig = servlet.getServletConfig();
		if (servletConfig == null) return Collections.emptyList();
		String servletName = servletConfig.getServletName();
		ServletContext servletContext = servletConfig.getServletContext();
		if ((servletName == null) || (servletContext == null)) return Collections.emptyList();
		// The lookup is keyed by this servlet's name within its own context.
		return ReflectiveServletWrapper.getMappings(servletName, servletContext);
	}
}
