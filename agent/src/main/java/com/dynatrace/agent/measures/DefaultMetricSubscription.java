/*
 * Builds a fixed set of MBean subscriptions for web server thread pools, request processors and
 * connectors, all on one builder created with a single prefix. Each block makes the same calls in
 * order on the shared builder: domain, key properties, allowAdditionalKeys, splitByKeyProperty,
 * attributes, then finish. build then returns everything collected. Tomcat is queried under two
 * domain names and JBoss under the jboss.web and jboss.as domains, all reusing the same timeseries
 * keys, so one key can come from any matching server. JmxMetricsProviderV1 uses the public thread
 * keys for its idle-thread calculation.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.jmx.MBeanSubscription;
import com.dynatrace.agent.measures.jmx.MBeanSubscriptionBuilder;

import java.util.List;

public final class DefaultMetricSubscription {

	private DefaultMetricSubscription() {
		// do not create instances
	}

	/**
	 * Tomcat blocks are added before the JBoss ones, and one builder collects both.
	 */
	public static List<MBeanSubscription> createDefaultSubscriptions() {
		MBeanSubscriptionBuilder builder = new MBeanSubscriptionBuilder("ruxit.jmx.appserver");
		tomcat(builder);
		jboss(builder);
		return builder.build();
	}

	public static final String TOMCAT_CURRENT_THREAD_BUSY = "ruxit.jmx.appserver:tomcat.currentThreadsBusy";
	public static final String TOMCAT_CURRENT_THREAD_COUNT = "ruxit.jmx.appserver:tomcat.currentThreadCount";

	private static final String TOMCAT_BYTES_RECEIVED = "ruxit.jmx.appserver:tomcat.bytesReceivedPerSecond";
	private static final String TOMCAT_BYTES_SENT = "ruxit.jmx.appserver:tomcat.bytesSentPerSecond";
	private static final String TOMCAT_REQUEST_COUNT = "ruxit.jmx.appserver:tomcat.requestCountPerSecond";

	/**
	 * No MBean is subscribed under this key. JmxMetricsProviderV1 computes it from the thread
	 * count and busy values.
	 */
	public static final String TOMCAT_CURRENT_THREAD_IDLE = "ruxit.jmx.appserver:tomcat.currentThreadsIdle";

	private static void tomcat(MBeanSubscriptionBuilder builder) {
		// The same subscriptions are registered under both domain names, so a server using either
		// name yields data under identical keys.
		tomcat(builder, "Catalina");
		tomcat(builder, "Tomcat");
	}

	private static void tomcat(MBeanSubscriptionBuilder builder, String domain) {
		builder.domain(domain);
		builder.keyProperty("type", "ThreadPool");
		// A wildcard name, with extra keys allowed, matches every thread pool in the domain.
		// Splitting on the name key then keeps each pool as a separate series.
		builder.keyProperty("name", "*");
		builder.allowAdditionalKeys();
		builder.splitByKeyProperty("name", "name");

		// Thread figures use the overload with two extra numeric arguments and both boolean flags
		// false. The attribute strings are the MBean attributes read from each matched bean.
		builder.attribute(TOMCAT_CURRENT_THREAD_BUSY, AggregationType.SUM, false, false, 0.0, Double.NaN,
				"currentThreadsBusy", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_CURRENT_THREAD_COUNT, AggregationType.SUM, false, false, 0.0, Double.NaN,
				"currentThreadCount", null, MeType.PROCESS_GROUP_INSTANCE);
		// finish closes this block, and the following domain call starts a new one on the same
		// builder.
		builder.finish();

		builder.domain(domain);
		builder.keyProperty("type", "GlobalRequestProcessor");
		builder.keyProperty("name", "*");
		builder.allowAdditionalKeys();
		builder.splitByKeyProperty("name", "name");

		// Byte and request totals use the shorter overload with both flags true, and their keys
		// are named per second.
		builder.attribute(TOMCAT_BYTES_RECEIVED, AggregationType.SUM, true, true,
				"bytesReceived", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_BYTES_SENT, AggregationType.SUM, true, true,
				"bytesSent", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_REQUEST_COUNT, AggregationType.SUM, true, true,
				"requestCount", null, MeType.PROCESS_GROUP_INSTANCE);
		builder.finish();
	}

	private static void jboss(MBeanSubscriptionBuilder builder) {
		// The jboss.web domain repeats the Tomcat ThreadPool and GlobalRequestProcessor blocks
		// with the same keys and attribute names.
		builder.domain("jboss.web");
		builder.keyProperty("type", "ThreadPool");
		builder.keyProperty("name", "*");
		builder.allowAdditionalKeys();
		builder.splitByKeyProperty("name", "name");

		builder.attribute(TOMCAT_CURRENT_THREAD_BUSY, AggregationType.SUM, false, false, 0.0, Double.NaN,
				"currentThreadsBusy", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_CURRENT_THREAD_COUNT, AggregationType.SUM, false, false, 0.0, Double.NaN,
				"currentThreadCount", null, MeType.PROCESS_GROUP_INSTANCE);
		builder.finish();

		builder.domain("jboss.web");
		builder.keyProperty("type", "GlobalRequestProcessor");
		builder.keyProperty("name", "*");
		builder.allowAdditionalKeys();
		builder.splitByKeyProperty("name", "name");

		builder.attribute(TOMCAT_BYTES_RECEIVED, AggregationType.SUM, true, true,
				"bytesReceived", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_BYTES_SENT, AggregationType.SUM, true, true,
				"bytesSent", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_REQUEST_COUNT, AggregationType.SUM, true, true,
				"requestCount", null, MeType.PROCESS_GROUP_INSTANCE);
		builder.finish();

		// In the jboss.as web subsystem, connectors are matched by a wildcard connector key and
		// split on it. Only the byte and request counters are read here, with no thread block.
		builder.domain("jboss.as");
		builder.keyProperty("subsystem", "web");
		builder.keyProperty("connector", "*");
		builder.allowAdditionalKeys();
		builder.splitByKeyProperty("name", "connector");

		builder.attribute(TOMCAT_BYTES_RECEIVED, AggregationType.SUM, true, true,
				"bytesReceived", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_BYTES_SENT, AggregationType.SUM, true, true,
				"bytesSent", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_REQUEST_COUNT, AggregationType.SUM, true, true,
				"requestCount", null, MeType.PROCESS_GROUP_INSTANCE);
		builder.finish();

		// Undertow listeners are matched for any server and any http-listener, but split only on
		// the server key, so listeners of one server get the same split value.
		builder.domain("jboss.as");
		builder.keyProperty("subsystem", "undertow");
		builder.keyProperty("server", "*");
		builder.keyProperty("http-listener", "*");
		builder.allowAdditionalKeys();
		builder.splitByKeyProperty("name", "server");

		builder.attribute(TOMCAT_BYTES_RECEIVED, AggregationType.SUM, true, true,
				"bytesReceived", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_BYTES_SENT, AggregationType.SUM, true, true,
				"bytesSent", null, MeType.PROCESS_GROUP_INSTANCE);

		builder.attribute(TOMCAT_REQUEST_COUNT, AggregationType.SUM, true, true,
				"requestCount", null, MeType.PROCESS_GROUP_INSTANCE);
		builder.finish();
	}
}
