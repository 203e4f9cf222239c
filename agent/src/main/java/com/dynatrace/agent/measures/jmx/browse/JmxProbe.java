/*
 * Reads one attribute as a string from the first MBean matching a domain and key properties. It
 * searches the platform server first, then each special server. With a non-empty accessor path, it
 * sums the numeric values found along that path into a double string. Null means not ready,
 * invalid input, no match, a null value on every match, or an internal error.
 */
package com.dynatrace.agent.measures.jmx.browse;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.MBeanServerRegistry;
import com.dynatrace.agent.measures.MetricsProcessState;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.jmx.MBeanAttributeReader;
import com.dynatrace.agent.measures.jmx.MBeanServerProxy;
import com.dynatrace.agent.measures.jmx.ObjectNameQuery;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class JmxProbe {

	@CalledByNativeAgent
	public static String probe(final String domain, final String[] keyProperties, final String attributeName, final String deepObjectAccessor) {
		if (!Agent.isPlatformMBeanServerReady() && !DebugFlags.debugEnableInstantJmxAccessJava) {
			return null;
		}

		return probeInternal(MetricsProcessState.mBeanServerRegistry, domain, keyProperties, attributeName, deepObjectAccessor);
	}

	/**
	 * keyProperties is a flat array of alternating keys and values, so an odd length is rejected.
	 * A repeated key keeps its last value.
	 */
	static String probeInternal(final MBeanServerRegistry mBeanServerRegistry, final String domain, final String[] keyProperties, final String attributeName, final String deepObjectAccessor) {
		if (DebugFlags.debugMetricsJava) {
			Logger.log(Logger.LogLevel.DEBUG, "metrics   ", "JMX Probe " + domain + " " + Arrays.toString(keyProperties) + " " + attributeName + " " + deepObjectAccessor);
		}

		if (domain == null) {
			return null;
		}
		if (keyProperties == null) {
			return null;
		}
		if (keyProperties.length % 2 != 0) {
			return null;
		}
		if (attributeName == null) {
			return null;
		}

		try {
			final LinkedHashMap<String, String> requiredKeyProperties = new LinkedHashMap<String, String>();
			// Example: {"type","Memory","name","heap"} becomes {type=Memory, name=heap} in the
			// given order.
			for (int i = 0; i < keyProperties.length / 2; i++) {
				final String key = keyProperties[2 * i];
				final String value = keyProperties[2 * i + 1];
				requiredKeyProperties.put(key, value);
			}
			final ObjectNameQuery targetObjectNameQuery = new ObjectNameQuery(domain, requiredKeyProperties, false, null);
			// The name is used as a server-side filter, and the query re-checks each returned bean
			// in probeInServer.
			final ObjectName targetObjectName = targetObjectNameQuery.toObjectName();
			if (targetObjectName == null) {
				return null;
			}

			final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
			String result = probeInServer(platformMBeanServer, targetObjectNameQuery, targetObjectName, deepObjectAccessor, attributeName);
			// Special servers are consulted only when the platform server gave null, and the first
			// non-null answer wins.
			if (result == null) {
				for (final MBeanServerProxy specialBeanServerProxy : mBeanServerRegistry.getSpecialMBeanServerProxies()) {
					result = probeInServer(specialBeanServerProxy.getMBeanServer(), targetObjectNameQuery, targetObjectName, deepObjectAccessor, attributeName);
					if (result != null) {
						return result;
					}
				}
			}
			return result;
		} catch (final Exception e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Internal error in JmxProbe.probe", e);
			return null;
		}

	}

	/**
	 * Returns the value of the first bean, in the set's iteration order, that passes matches and
	 * has a non-null attribute. A failing getAttribute is logged at INFO and the next bean is
	 * tried.
	 */
	private static String probeInServer(final MBeanServer server, final ObjectNameQuery targetObjectNameQuery, final ObjectName targetObjectName, final String deepObjectAccessor, final String attributeName) {
		if (server == null) {
            Logger.log(Logger.LogLevel.WARNING, "metrics   ", "MBeanServer is null. Skip probe for this server.");
            return null;
		}
		final Set<ObjectInstance> mBeans = server.queryMBeans(targetObjectName, null);
		for (final ObjectInstance mBean : mBeans) {
			if (targetObjectNameQuery.matches(mBean.getObjectName())) {
				try {
					final Object attributeValue = server.getAttribute(mBean.getObjectName(), attributeName);
					if (attributeValue == null) {
						continue;
					}
					// A null or blank accessor returns the raw value's toString.
					if (deepObjectAccessor == null || deepObjectAccessor.trim().length() == 0) {
						return attributeValue.toString();
					}
					return getComplexAttribute(deepObjectAccessor, attributeValue);
				} catch (final Exception e) {
					Logger.logExceptionWithStackTrace(Logger.LogLevel.INFO, "metrics   ", "Caught exception thrown by MBeanServer::getAttribute", e);
				}
			}

		}
		return null;
	}

	/**
	 * An accessor whose parsed path has no elements falls back to toString. Otherwise Numbers are
	 * added via doubleValue and Strings are parsed as doubles. Other values and unparsable strings
	 * add nothing. Example: [2, "3.5", "x", true] gives "5.5", and an empty list gives "0.0".
	 */
	private static String getComplexAttribute(final String deepObjectAccessor, final Object attributeValue) throws Exception {
		final AttributePath attributePath = AttributePath.parse(deepObjectAccessor);
		if (attributePath.getPathElements() == null || attributePath.getPathElements().size() == 0) {
			return attributeValue.toString();
		} else {
			final List<Object> values = MBeanAttributeReader.readComplexAttribute(attributeValue, attributePath);
			double res = 0;
			for (final Object value : values) {
				if (value instanceof Number) {
					final Number number = (Number) value;
					res += number.doubleValue();
				} else if (value instanceof String) { // try parsing double from string
					try {
						res += Double.parseDouble((String) value);
					} catch (final NumberFormatException ignore) {
					}
				}
			}
			return Double.toString(res);
		}
	}


}
