/*
 * Lists MBeans from the platform MBeanServer and then from each special server in the shared
 * registry, recording each bean's name and a type id. A type is a class name plus its usable
 * attributes, which are those with a non-array type. Beans and types go into one list and one map
 * shared across all servers, so the bean limit and the id numbering run over the whole browse.
 * Browsing stops once the total bean count reaches maxBeans, and the result is then marked as
 * truncated.
 */
package com.dynatrace.agent.measures.jmx.browse;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.measures.MBeanServerRegistry;
import com.dynatrace.agent.measures.MetricsProcessState;
import com.dynatrace.agent.measures.jmx.AMXSupport;
import com.dynatrace.agent.measures.jmx.MBeanServerProxy;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public final class JmxBrowsing {

	/**
	 * Type names, as MBeanAttributeInfo.getType reports them, whose values count as numeric.
	 * Together with java.lang.String, they make isPrimitive true.
	 */
	private static final Set<String> typesConvertibleToDouble = new HashSet<String>();
	static {
		typesConvertibleToDouble.add("boolean");
		typesConvertibleToDouble.add("byte");
		typesConvertibleToDouble.add("short");
		typesConvertibleToDouble.add("int");
		typesConvertibleToDouble.add("long");
		typesConvertibleToDouble.add("float");
		typesConvertibleToDouble.add("double");
		typesConvertibleToDouble.add("java.lang.Number");
		typesConvertibleToDouble.add("java.lang.Boolean");
		typesConvertibleToDouble.add("java.lang.Byte");
		typesConvertibleToDouble.add("java.lang.Short");
		typesConvertibleToDouble.add("java.lang.Integer");
		typesConvertibleToDouble.add("java.lang.Long");
		typesConvertibleToDouble.add("java.lang.Float");
		typesConvertibleToDouble.add("java.lang.Double");
		typesConvertibleToDouble.add("java.lang.Short");
		typesConvertibleToDouble.add("java.math.BigDecimal");
		typesConvertibleToDouble.add("java.math.BigInteger");
		typesConvertibleToDouble.add("java.util.concurrent.atomic.AtomicInteger");
		typesConvertibleToDouble.add("java.util.concurrent.atomic.AtomicLong");
	}

	/**
	 * Returns the not-ready error code with both arrays null until the platform server is ready,
	 * unless the debug flag allows instant access.
	 */
	@CalledByNativeAgent
	public static JmxBrowsingResult getBeans(final int maxBeans) {
		if (!Agent.isPlatformMBeanServerReady() && !DebugFlags.debugEnableInstantJmxAccessJava) {
			Logger.log(Logger.LogLevel.INFO, "metrics   ", "MBean server is not ready yet. Abort browsing of beans.");
			// 3: bean server not ready
			return new JmxBrowsingResult(Constants.METRIC_BROWSING_ERROR_CODE_JMX_NOT_YET_READY, null, null);
		}

		return getBeansInternal(MetricsProcessState.mBeanServerRegistry, maxBeans);
	}

	/**
	 * The platform server is browsed first, then the special servers in registry order. The code
	 * returned is the one from the last server handled. A null special server reports success, and
	 * truncation ends the loop before it can be overwritten. Example with maxBeans 3: the platform
	 * yields 2 beans and the first special server yields 1, so the size reaches 3, the result is
	 * truncated and no further server is read.
	 */
	static JmxBrowsingResult getBeansInternal(final MBeanServerRegistry mBeanServerRegistry, final int maxBeans) {
		final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
		AMXSupport.startAMX(platformMBeanServer, true);

		final List<JmxBeanDescriptor> res = new ArrayList<JmxBeanDescriptor>();
		final Map<JmxBeanTypeDescriptor, Integer> beanTypes = new LinkedHashMap<JmxBeanTypeDescriptor, Integer>();
		int errorCode = handleBeansOfBeanServer(platformMBeanServer, res, beanTypes, maxBeans);

		// Checked before each special server so that no server is read once the shared limit is
		// hit.
		for (final MBeanServerProxy specialServerProxy : mBeanServerRegistry.getSpecialMBeanServerProxies()) {
			// 4: maximum bean count reached
			if (errorCode == Constants.METRIC_BROWSING_ERROR_CODE_DATA_TRUNCATED) {
				break;
			}
			final MBeanServer specialMBeanServer = specialServerProxy.getMBeanServer();
			errorCode = handleBeansOfBeanServer(specialMBeanServer, res, beanTypes, maxBeans);
		}

		// LinkedHashMap keeps insertion order and ids are assigned as the map size at insertion,
		// so array position equals each bean's typeId.
		final JmxBeanTypeDescriptor[] typeDescriptors = beanTypes.keySet().toArray(new JmxBeanTypeDescriptor[beanTypes.size()]);
		final JmxBeanDescriptor[] beanDescriptors = res.toArray(new JmxBeanDescriptor[res.size()]);
		return new JmxBrowsingResult(errorCode, typeDescriptors, beanDescriptors);
	}

	/**
	 * Appends this server's usable beans to res and registers new types in beanTypes. It returns
	 * truncated once res reaches maxBeans, and success otherwise, including for a null server.
	 */
	private static int handleBeansOfBeanServer(final MBeanServer server, final List<JmxBeanDescriptor> res, final Map<JmxBeanTypeDescriptor, Integer> beanTypes, final int maxBeans) {
		if (server == null) {
            Logger.log(Logger.LogLevel.WARNING, "metrics   ", "MBeanServer is null. Skip browsing beans from this server.");
            return Constants.METRIC_BROWSING_ERROR_CODE_SUCCESS;
		}
	    final List<ObjectInstance> beans = new ArrayList<ObjectInstance>(server.queryMBeans(null, null));
		final List<ObjectName> sorted = new ArrayList<ObjectName>();
		for (final ObjectInstance bean : beans) {
			final ObjectName objectName = bean.getObjectName();
			sorted.add(objectName);
		}
		// Sorting by the string form gives a stable, lexicographic bean order within each server,
		// so truncation cuts at a predictable point.
		Collections.sort(sorted, new Comparator<ObjectName>() {
			public int compare(final ObjectName o1, final ObjectName o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});

		int errorCode = Constants.METRIC_BROWSING_ERROR_CODE_SUCCESS;

		for (final ObjectName bean : sorted) {
			final MBeanInfo mBeanInfo;
			try {
				// A bean whose info cannot be read is skipped silently and does not count toward
				// maxBeans.
				mBeanInfo = server.getMBeanInfo(bean);
			} catch (final Exception e) {
				continue;
			}
			final List<JmxAttributeDescriptor> attributesList = new ArrayList<JmxAttributeDescriptor>();
			for (final MBeanAttributeInfo attribute : mBeanInfo.getAttributes()) {
				final String attributeName = attribute.getName();
				final String attributeType = attribute.getType();
				if (attributeType == null) {
					continue;
				}
				// array attributes are ignored
				if (!attributeType.startsWith("[")) {
					attributesList.add(new JmxAttributeDescriptor(attributeName, attributeType, isPrimitive(attributeType)));
				}
			}

			// Beans left with no attributes are omitted and do not use a type id or a slot in the
			// limit.
			if (attributesList.isEmpty()) { // early out
				continue;
			}

			final JmxBeanTypeDescriptor typeDescriptor = new JmxBeanTypeDescriptor(mBeanInfo.getClassName(), attributesList);
			// An existing id is reused when an equal descriptor is already a key. Otherwise the
			// next id is the current size: the first new type gets 0, the next gets 1.
			Integer typeId = beanTypes.get(typeDescriptor);
			if (typeId == null) {
				typeId = beanTypes.size();
				beanTypes.put(typeDescriptor, typeId);
			}

			res.add(new JmxBeanDescriptor(bean.toString(), typeId));

			// The equality check fires exactly when the add reaches the limit. With maxBeans 0 or
			// negative it never fires, so nothing is truncated. With maxBeans 1, the very first
			// bean already marks the result truncated.
			if (res.size() == maxBeans) {
				// 4: maximum bean count reached
				errorCode = Constants.METRIC_BROWSING_ERROR_CODE_DATA_TRUNCATED;
				break;
			}
		}
		
		return errorCode;
	}

	/**
	 * True for java.lang.String or any listed numeric type. For example,
	 * "javax.management.openmbean.CompositeData" gives false.
	 */
	private static boolean isPrimitive(final String attributeType) {
		return (("java.lang.String").equals(attributeType) || isTypeConvertibleToDouble(attributeType));
	}

	/**
	 * Exact name match only, so a Number subclass not in the set, such as
	 * "java.util.concurrent.atomic.DoubleAdder", gives false.
	 */
	public static boolean isTypeConvertibleToDouble(final String attributeType) {
		return typesConvertibleToDouble.contains(attributeType);
	}

}
