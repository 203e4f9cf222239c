/*
 * Reads identity and deployment details of a servlet object through reflection: its config, the
 * context behind that config, the servlet and context names, the context path, the virtual host
 * and the URL mappings. The calls chain: getServletConfig caches the config once it is non-null,
 * getServletContext and getServletName ask that config, and the context name, context path and
 * mappings ask the context. Each reflective method is found lazily on its target's runtime class
 * and cached beside a flag that turns false for good when the lookup fails or an invocation
 * throws. The static helpers need no wrapper and repeat their lookups on each call.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.servlet.ServletWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

public final class ReflectiveServletWrapper implements ServletWrapperInterface {

	@IntrospectionCall
	public static ServletWrapperInterface createInstance(Object servlet) {
		if (servlet == null) return null;
		if (DebugFlags.debugServletIntrospectionJava) Logger.logDebugF("servlet   ", "Creating ReflectiveServletWrapper");
		return new ReflectiveServletWrapper(servlet);
	}

	private final Object servlet; // the servlet
	private Object servletConfig;
	
	private ReflectiveServletWrapper(Object servlet) {
		if (servlet == null) throw new NullPointerException();
		this.servlet = servlet;
	}

	@Override
	public Object getAccessedObject() {
		return servlet;
	}

	private boolean hasGetServletConfigMethod = true;
	private Method getServletConfigMethod;
	
	public Object getServletConfig() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// The config is stored only once it is non-null; a null result is not stored, so the next
		// call invokes getServletConfig again.
		if (servletConfig != null) return servletConfig;
		
		if (hasGetServletConfigMethod && getServletConfigMethod == null) {
			getServletConfigMethod = Reflection.findPublicMethod(servlet.getClass(), "getServletConfig", Reflection.NO_PARAMS);
			hasGetServletConfigMethod = getServletConfigMethod != null;
		}
		if (!hasGetServletConfigMethod) throw new NoSuchMethodException();
		
		try {
			servletConfig = getServletConfigMethod.invoke(servlet, Reflection.NO_ARGUMENTS);
			return servletConfig;
		} catch (InvocationTargetException e) {
			// A failing call disables getServletConfig for this wrapper. Since no config was
			// stored, every later call throws NoSuchMethodException, and so does every method
			// built on the config.
			hasGetServletConfigMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetServletConfigMethod = false;
			throw e;
		}
	}
	
	private boolean hasGetServletContextMethod = true;
	private Method getServletContextMethod;
	
	public Object getServletContext() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Object config = getServletConfig();
		// A null config ends the chain with null. The context itself is not cached, so each call
		// asks the config again.
		if (config == null) return null;
		
		if (hasGetServletContextMethod && getServletContextMethod == null) {
			// The config is cached, so once found this method is always invoked on the same config
			// object.
			getServletContextMethod = Reflection.findPublicMethod(config.getClass(), "getServletContext", Reflection.NO_PARAMS);
			hasGetServletContextMethod = getServletContextMethod != null;
		}
		if (!hasGetServletContextMethod) throw new NoSuchMethodException();
		
		try {
			return getServletContextMethod.invoke(config, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetServletContextMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetServletContextMethod = false;
			throw e;
		}
	}
	private boolean hasGetServletContextNameMethod = true;
	private Method getServletContextNameMethod;
	
	public String getServletContextName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Object context = getServletContext();
		// Exceptions from getServletContext or getServletConfig propagate unchanged and do not
		// touch this method's flag.
		if (context == null) return null;
		
		if (hasGetServletContextNameMethod && getServletContextNameMethod == null) {
			getServletContextNameMethod = Reflection.findPublicMethod(context.getClass(), "getServletContextName", Reflection.NO_PARAMS);
			hasGetServletContextNameMethod = getServletContextNameMethod != null;
		}
		if (!hasGetServletContextNameMethod) throw new NoSuchMethodException();
		
		try {
			return (String) getServletContextNameMethod.invoke(context, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetServletContextNameMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetServletContextNameMethod = false;
			throw e;
		}
	}
	
	private boolean hasGetServletNameMethod = true;
	private Method getServletNameMethod;
	
	public String getServletName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Object config = getServletConfig();
		// Reads the config directly, so this still works after the context lookup has been
		// disabled.
		if (config == null) return null;
		
		if (hasGetServletNameMethod && getServletNameMethod == null) {
			getServletNameMethod = Reflection.findPublicMethod(config.getClass(), "getServletName", Reflection.NO_PARAMS);
			hasGetServletNameMethod = getServletNameMethod != null;
		}
		if (!hasGetServletNameMethod) throw new NoSuchMethodException();
		
		try {
			return (String) getServletNameMethod.invoke(config, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetServletNameMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetServletNameMethod = false;
			throw e;
		}
	}
	
	/**
	 * Returns null when the chain yields no context; otherwise the static variant decides.
	 */
	public String getVirtualServerName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Object servletContext = getServletContext();
		if (servletContext == null) return null;
		return getVirtualServerName(servletContext);
	}
	
	/**
	 * Resolution order: the standard getVirtualServerName if it is present and not abstract, then
	 * container internals reached by class name, then the Jetty virtual host list. The context
	 * must be non-null because getClass is called on it at once, and nothing is cached between
	 * calls.
	 */
	public static String getVirtualServerName(Object servletContext) {

		Method getVirtualServerNameMethod = Reflection.findPublicMethod(servletContext.getClass(), "getVirtualServerName", Reflection.NO_PARAMS);

		// A method found but reported abstract is treated like a missing one, which sends the call
		// down the class-name branch.
		if (getVirtualServerNameMethod != null
				&& !Modifier.isAbstract(getVirtualServerNameMethod.getModifiers())) {
			try {
				// try the standard servlet API way of getting the virtual host name
				String res = (String) getVirtualServerNameMethod.invoke(servletContext, Reflection.NO_ARGUMENTS);
				if (res != null)
					return res;
			} catch (Throwable t) {
				// Any failure of the standard call is swallowed, logged only when servlet
				// debugging is on, and handled like a null result.
				if (DebugFlags.debugServletIntrospectionJava) {
					Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "servlet   ", "Caught exception while calling getVirtualServerName", t);
				}
			}
			// A null or failed standard result goes to the Jetty check only; the class-specific
			// branches below are skipped on this path.
			return getVirtualHostNameForJetty(servletContext); // check if this is maybe Jetty
		} else { // this is most likely an servlet implementation specific implementation
			String servletContextClassName = servletContext.getClass().getName();
			// For this facade, the host name is read through internals: the field context, that
			// object's own field context, then getParent on it and getName on the parent. If the
			// parent is found, its getName result is returned even when null, without trying
			// Jetty.
			if ("org.apache.catalina.core.ApplicationContextFacade".equals(servletContextClassName)) {
				Object appContext = Reflection.getFieldValue(servletContext, "context");
				if (appContext != null) {
					Object appStandardContext = Reflection.getFieldValue(appContext, "context");
					if (appStandardContext != null) {
						Object host = Reflection.getPropertyValue(appStandardContext, "getParent");
						if (host != null) {
							return (String)Reflection.getPropertyValue(host, "getName");
						}
					}
				}
			} else if ("com.ibm.wsspi.webcontainer.facade.ServletContextFacade".equals(servletContextClassName)) {
				// For this facade, the name comes from the virtualHost field, reached through the
				// fields context and config. Once config is found, the field value is returned
				// even when null.
				Object appContext = Reflection.getFieldValue(servletContext, "context");
				if (appContext != null) {
					Object config = Reflection.getFieldValue(appContext, "config");
					if (config != null) {
						return (String)Reflection.getFieldValue(config, "virtualHost");
					}
				}
			}
			// Reached when the class matches neither facade, or when a step of their field walk
			// yields null.
			return getVirtualHostNameForJetty(servletContext); // check if this is maybe Jetty
		}
	}
	
	/**
	 * Matches four dot-separated digit runs; octet ranges are not checked, so any such string
	 * counts as IPv4-shaped.
	 */
	private static final Pattern IPV4_PATTERN = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
	
	/**
	 * Only WebAppContext$Context is inspected; any other class, a missing handler, or a null or
	 * empty host list gives null. Host names win over addresses: the first entry that is neither
	 * localhost nor IPv4-shaped is returned at once, and otherwise the first IPv4-shaped entry not
	 * starting with 127. For example, localhost, a 127 address, another IPv4 address and a host
	 * name yield the host name. Without the host name they yield the other address, and localhost
	 * with a 127 address alone yields null.
	 */
	private static String getVirtualHostNameForJetty(Object servletContext) {
		String servletContextClassName = servletContext.getClass().getName();
		if ("org.eclipse.jetty.webapp.WebAppContext$Context".equals(servletContextClassName)) {
			Object contextHandler = Reflection.getPropertyValue(servletContext, "getContextHandler", null);
			if (contextHandler != null) {
				String[] virtualHosts = (String[]) Reflection.getPropertyValue(contextHandler, "getVirtualHosts", null);
				if (virtualHosts != null && virtualHosts.length > 0) {
					String firstNonLocalIp = null;
					for (String virtualHost : virtualHosts) {
						if (!"localhost".equals(virtualHost)) {
							if (!IPV4_PATTERN.matcher(virtualHost).matches()) {
								return virtualHost; // not localhost and not an IPv4 address
							} else if (firstNonLocalIp == null && !virtualHost.startsWith("127.")) {
								firstNonLocalIp = virtualHost; // remember this, since the current default behavior is to return the first non-local IPv4 address
							}
						}
					}
					return firstNonLocalIp;
				}
			}
		}
		
		return null; // some other servlet implementation
	}
	
	private boolean hasGetContextPathMethod = true;
	private Method getContextPathMethod;
	
	public String getContextPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Object context = getServletContext();
		if (context == null) return null;
		
		if (hasGetContextPathMethod && getContextPathMethod == null) {
			getContextPathMethod = Reflection.findPublicMethod(context.getClass(), "getContextPath", Reflection.NO_PARAMS);
			hasGetContextPathMethod = getContextPathMethod != null;
		}
		if (!hasGetContextPathMethod) throw new NoSuchMethodException();
		
		try {
			return (String) getContextPathMethod.invoke(context, Reflection.NO_ARGUMENTS);
		} catch (InvocationTargetException e) {
			hasGetContextPathMethod = false;
			throw e;
		} catch (IllegalAccessException e) {
			hasGetContextPathMethod = false;
			throw e;
		}
	}
	
	@Override
	public Collection<String> getMappings() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
		// Name and context are read separately, so the config chain is walked twice. Exceptions
		// from either step propagate, while a null from either gives an empty list.
		String servletName = getServletName();
		Object servletContext = getServletContext();
		if (servletName == null || servletContext == null) return Collections.emptyList();
		
		return getMappings(servletName, servletContext);
	}
	
	/**
	 * Uses findMethod rather than findPublicMethod. Every failure becomes an empty list, including
	 * a null registration whose getClass call throws, so callers never see an exception here.
	 */
	public static Collection<String> getMappings(String servletName, Object servletContext) { // asks the ServletContext for the mappings of the given servlet name
		try {
			Method getServletRegistration = Reflection.findMethod(servletContext.getClass(), "getServletRegistration", String.class);
			if (getServletRegistration == null) return Collections.emptyList();
			
			Object servletRegistration = getServletRegistration.invoke(servletContext, servletName);
			Method getMappings = Reflection.findMethod(servletRegistration.getClass(), "getMappings");
			if (getMappings == null) return Collections.emptyList();
			
			Object mappings = getMappings.invoke(servletRegistration);
			// Any result that is not a Collection, null included, gives an empty list; the cast
			// below does not check element types.
			if (!(mappings instanceof Collection))return Collections.emptyList();

			return (Collection<String>) mappings;
			
		} catch (Exception t) {
			return Collections.emptyList();
		}
	}
}
