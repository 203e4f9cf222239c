/*
 * Adapts a jakarta.servlet Servlet to the agent's ServletWrapperInterface and derives names, paths
 * and URL mappings from the servlet's config and context. Each accessor fetches the ServletConfig
 * again and walks from config to context. As soon as a link in that chain is null it returns null,
 * or an empty list for mappings, instead of throwing. The virtual server name and the mappings
 * come from static ReflectiveServletWrapper helpers, which receive the context.
 */
package com.dynatrace.agent.shaded.servlet.impl;

import com.dynatrace.agent.introspection.servlet.ServletWrapperInterface;
import com.dynatrace.agent.introspection.servlet.wrapper.ReflectiveServletWrapper;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;

import java.util.Collection;
import java.util.Collections;

public class JavaxServletWrapper implements ServletWrapperInterface {

    /**
     * Checked for null in the constructor, so the accessors can call it directly.
     */
    private final Servlet servlet;

    public JavaxServletWrapper(Servlet servlet) {
        if (servlet == null) {
            throw new NullPointerException();
        }
        this.servlet = servlet;
    }

    @Override
    public Object getAccessedObject() {
        return servlet;
    }

    @Override
    public Object getServletConfig() throws SecurityException {
        // Returned as is, so callers get null when the servlet has no config.
        return servlet.getServletConfig();
    }

    @Override
    public Object getServletContext() throws SecurityException {
        // The config is null-checked first, then its context; a missing config ends the lookup
        // with null.
        ServletConfig servletConfig = servlet.getServletConfig();
        if (servletConfig == null) {
            return null;
        }
        return servletConfig.getServletContext();
    }

    @Override
    public String getServletContextName() throws SecurityException {
        ServletConfig servletConfig = servlet.getServletConfig();
        if (servletConfig == null) {
            return null;
        }
        ServletContext servletContext = servletConfig.getServletContext();
        if (servletContext == null) {
            return null;
        }
        // Reached only when both config and context exist; the display name itself may still be
        // null.
        return servletContext.getServletContextName();
    }

    @Override
    public String getServletName() throws SecurityException {
        ServletConfig servletConfig = servlet.getServletConfig();
        if (servletConfig == null) {
            return null;
        }
        return servletConfig.getServletName();
    }

    @Override
    public String getVirtualServerName() throws SecurityException {
        ServletConfig servletConfig = servlet.getServletConfig();
        if (servletConfig == null) {
            return null;
        }
        ServletContext servletContext = servletConfig.getServletContext();
        if (servletContext == null) {
            return null;
        }
        // The context goes to a reflective helper instead of being called directly.
        return ReflectiveServletWrapper.getVirtualServerName(servletContext);
    }

    @Override
    public String getContextPath() throws SecurityException {
        ServletConfig servletConfig = servlet.getServletConfig();
        if (servletConfig == null) {
            return null;
        }
        ServletContext servletContext = servletConfig.getServletContext();
        if (servletContext == null) {
            return null;
        }
        return servletContext.getContextPath();
    }

    @Override
    public Collection<String> getMappings() {
        ServletConfig servletConfig = servlet.getServletConfig();
        if (servletConfig == null) {
            return Collections.emptyList();
        }
        String servletName = servletConfig.getServletName();
        ServletContext servletContext = servletConfig.getServletContext();
        // The lookup needs both the servlet name and the context; if either is null it ends early.
        if (servletName == null || servletContext == null) {
            return Collections.emptyList();
        }
        return ReflectiveServletWrapper.getMappings(servletName, servletContext);
    }
}
