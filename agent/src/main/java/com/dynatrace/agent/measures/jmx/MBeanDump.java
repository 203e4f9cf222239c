/*
 * Produces debugging dumps of MBeans from the platform MBean server and from the registry's
 * special and unmonitored servers, either as JSON with each attribute's type, access flags and
 * current value, or as plain text listing canonical names. Both entry points return null until the
 * platform MBean server is ready, unless the instant-JMX debug flag is set. Servers are visited in
 * the order platform, special, unmonitored, and one set of ObjectInstances is shared across them,
 * so a bean reported by an earlier server is left out for later ones. Any proxy whose server is
 * the platform server itself is skipped, and within each server beans are sorted by their
 * ObjectName string.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.MBeanServerRegistry;
import com.dynatrace.agent.measures.jmx.browse.JmxBrowsing;
import com.dynatrace.agent.util.json.JSONObject;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * That is a debugging utility class to dump a JSON describing beans and
 * attributes.
 * 
 */
public final class MBeanDump {

	/**
	 * Accepts every ObjectName that matches none of its exclude patterns, so a new filter accepts
	 * everything; for example, excluding "java.lang:*" drops all java.lang beans.
	 */
	public static final class ObjectNameFilter {

		private final List<ObjectName> excludes = new ArrayList<ObjectName>();

		public ObjectNameFilter() {
		}

		public boolean matches(ObjectName objectName) {
			for (ObjectName exclude : excludes) {
				if (exclude.apply(objectName)) {
					return false;
				}
			}
			return true;
		}

		public void addExclude(String objectName) {
			try {
				excludes.add(new ObjectName(objectName));
			} catch (MalformedObjectNameException e) {
				// Malformed names are rethrown as an unchecked exception that wraps the original
				// cause.
				throw new IllegalArgumentException(e);
			}
		}

	}

	/**
	 * These types are kept only when includeInfoAttributes is true; the public dump passes false,
	 * so String attributes never appear through it.
	 */
	private static final Set<String> INFO_ATTRIBUTE_TYPES = new HashSet<String>();
	static {
		INFO_ATTRIBUTE_TYPES.add("java.lang.String");
	}

	public static String dump(MBeanServerRegistry mBeanServerRegistry) {
		// Uses a filter with no excludes and no info attributes, so only numeric-convertible
		// attributes of all beans are dumped.
		return dump(mBeanServerRegistry, new ObjectNameFilter(), false);
	}

	private static String dump(MBeanServerRegistry mBeanServerRegistry, ObjectNameFilter filter,
			boolean includeInfoAttributes) {
		if (!Agent.isPlatformMBeanServerReady() && !DebugFlags.debugEnableInstantJmxAccessJava)
			return null;

		JSONObject json = new JSONObject();
		JSONObject jsonServers = new JSONObject();
		json.put("servers", jsonServers);

		MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

		// Shared by all dumpBeans calls, so the first server that exposes a bean is the one it is
		// listed under.
		Set<ObjectInstance> dumpedBeans = new HashSet<ObjectInstance>();
		dumpBeans("Platform", platformMBeanServer, filter, includeInfoAttributes, jsonServers, dumpedBeans);
		for (MBeanServerProxy serverProxy : mBeanServerRegistry.getSpecialMBeanServerProxies()) {
			// A reference comparison, so a proxy wrapping the platform server is not dumped a
			// second time under another label.
			if (serverProxy.getMBeanServer() != platformMBeanServer) {
				dumpBeans("Monitored", serverProxy.getMBeanServer(), filter, includeInfoAttributes, jsonServers,
						dumpedBeans);
			}
		}
		for (MBeanServerProxy serverProxy : mBeanServerRegistry.getUnmonitoredMBeanServerProxies()) {
			if (serverProxy.getMBeanServer() != platformMBeanServer) {
				dumpBeans("Unmonitored", serverProxy.getMBeanServer(), filter, includeInfoAttributes, jsonServers,
						dumpedBeans);
			}
		}

		return json.toJSONString();
	}

	private static void dumpBeans(String kind, MBeanServer server, ObjectNameFilter filter,
			boolean includeInfoAttributes, JSONObject jsonServers, Set<ObjectInstance> dumpedBeans) {
		if (server == null) {
			Logger.log(Logger.LogLevel.WARNING, "metrics   ", "MBeanServer is null. Skip dump for this server.");
			return;
		}

		JSONObject jsonServer = new JSONObject();
		JSONObject jsonBeans = new JSONObject();
		jsonServer.put("beans", jsonBeans);
		// The identity hash and class name go into the key, so two servers of the same class still
		// get separate entries.
		jsonServers.put(kind + " MBean server " + server.getClass().getName() + "@" + System.identityHashCode(server),
				jsonServer);

		// queryMBeans with two null arguments returns every MBean registered on the server.
		List<ObjectInstance> beans = new ArrayList<ObjectInstance>(server.queryMBeans(null, null));

		List<ObjectName> matching = new ArrayList<ObjectName>();

		for (ObjectInstance bean : beans) {
			if (dumpedBeans.contains(bean)) {
				continue;
			}
			ObjectName objectName = bean.getObjectName();
			if (filter.matches(objectName)) {
				matching.add(objectName);
				// Only beans that pass the filter are marked as dumped, so a bean excluded here is
				// not suppressed on later servers by this check.
				dumpedBeans.add(bean);
			}
		}

		// Sorting by the name string gives a stable order in the output, independent of the set
		// order returned by queryMBeans.
		Collections.sort(matching, new Comparator<ObjectName>() {
			public int compare(ObjectName o1, ObjectName o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});

		for (ObjectName bean : matching) {
			MBeanInfo mBeanInfo;
			try {
				// A bean whose info cannot be read, for example one unregistered after the query,
				// is skipped without any entry.
				mBeanInfo = server.getMBeanInfo(bean);
			} catch (Exception e) {
				continue;
			}

			MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();

			List<MBeanAttributeInfo> filteredAttributes = new ArrayList<MBeanAttributeInfo>();
			for (MBeanAttributeInfo attribute : attributes) {
				String attributeType = attribute.getType();
				if (JmxBrowsing.isTypeConvertibleToDouble(attributeType)) {
					filteredAttributes.add(attribute);
				} else if (includeInfoAttributes && INFO_ATTRIBUTE_TYPES.contains(attributeType)) {
					filteredAttributes.add(attribute);
				}
			}

			// Beans with no kept attributes are left out, so the JSON lists no empty bean objects.
			if (filteredAttributes.isEmpty()) {
				continue;
			}

			JSONObject jsonBean = new JSONObject();
			JSONObject jsonAttributes = new JSONObject();
			jsonBean.put("attributes", jsonAttributes);
			jsonBeans.put(bean.toString(), jsonBean);

			for (MBeanAttributeInfo attribute : filteredAttributes) {
				String attributeName = attribute.getName();
				String attributeType = attribute.getType();
				boolean readable = attribute.isReadable();
				boolean writable = attribute.isWritable();

				Object value;
				try {
					// A failed read does not stop the dump; the exception's text is stored as the
					// value instead.
					value = server.getAttribute(bean, attributeName);
				} catch (Exception e) {
					value = e.toString();
				}

				JSONObject jsonAttribute = new JSONObject();
				jsonAttribute.put("type", attributeType);
				// The read and write keys are written only when true, so a missing key means
				// false.
				if (readable) {
					jsonAttribute.put("read", readable);
				}
				if (writable) {
					jsonAttribute.put("write", writable);
				}
				// Lists and Maps are replaced by their class name, so only the type appears and
				// not their contents.
				if (value instanceof List || value instanceof Map) {
					value = value.getClass().getName();
				}
				jsonAttribute.put("value", value);

				jsonAttributes.put(attributeName, jsonAttribute);
			}
		}
	}

	/**
	 * Creates a simple textual dump of all supported MBean servers.
	 * 
	 * @param mBeanServerRegistry
	 *            the {@link MBeanServerRegistry}
	 * 
	 * @return a simple dump of all supported MBean servers
	 */
	public static String simpleDump(MBeanServerRegistry mBeanServerRegistry) {
		if (!Agent.isPlatformMBeanServerReady() && !DebugFlags.debugEnableInstantJmxAccessJava)
			return null;

		StringBuilder sb = new StringBuilder();

		MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectInstance> dumpedBeans = new HashSet<ObjectInstance>();
		dumpBeansSimple("Platform", platformMBeanServer, dumpedBeans, sb);
		for (MBeanServerProxy serverProxy : mBeanServerRegistry.getSpecialMBeanServerProxies()) {
			if (serverProxy.getMBeanServer() != platformMBeanServer) {
				dumpBeansSimple("Monitored", serverProxy.getMBeanServer(), dumpedBeans, sb);
			}
		}
		for (MBeanServerProxy serverProxy : mBeanServerRegistry.getUnmonitoredMBeanServerProxies()) {
			if (serverProxy.getMBeanServer() != platformMBeanServer) {
				dumpBeansSimple("Unmonitored", serverProxy.getMBeanServer(), dumpedBeans, sb);
			}
		}

		return sb.toString();
	}

	private static void dumpBeansSimple(String kind, MBeanServer server, Set<ObjectInstance> dumpedBeans,
			StringBuilder sb) {
		if (server == null) {
			Logger.log(Logger.LogLevel.WARNING, "metrics   ", "MBeanServer is null. Skip dump for this server.");
			return;
		}

		sb.append(kind + " MBean server " + server.getClass().getName() + "@" + System.identityHashCode(server)) //$NON-NLS-1$ //$NON-NLS-2$
				.append("\n"); //$NON-NLS-1$

		List<ObjectInstance> beans = new ArrayList<ObjectInstance>(server.queryMBeans(null, null));

		List<ObjectName> matching = new ArrayList<ObjectName>();

		// Unlike the JSON dump there is no filter and no attribute check: each bean not already
		// listed is printed.
		for (ObjectInstance bean : beans) {
			if (dumpedBeans.contains(bean)) {
				continue;
			}
			ObjectName objectName = bean.getObjectName();
			matching.add(objectName);
			dumpedBeans.add(bean);
		}

		Collections.sort(matching, new Comparator<ObjectName>() {
			public int compare(ObjectName o1, ObjectName o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});

		for (ObjectName bean : matching) {
			// Prints the canonical name, where key properties are sorted, while the sort above
			// uses toString; "d:type=Foo,name=Bar" prints as "d:name=Bar,type=Foo", so printed
			// lines need not be in alphabetical order.
			sb.append("  ").append(bean.getCanonicalName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

}
