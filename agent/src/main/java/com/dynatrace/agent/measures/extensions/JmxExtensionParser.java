/*
 * Turns one extension's monitoring configuration into a JmxExtension that holds MBean
 * subscriptions. parse reads the monitoring-configuration JSON and the extension JSON, then walks
 * jmx.groups, their subgroups and the subgroups' metrics. Each subgroup yields at most one
 * MBeanSubscription, which combines an ObjectNameQuery, a list of splitting providers (the
 * dimensions) and the metric subscriptions that were accepted. A feature set given on a group
 * passes to its subgroups and then to their metrics, each level able to override it, and metrics
 * whose feature set the configuration does not enable are dropped. One JmxExtensionStatusTracker
 * is shared by every attribute subscription created in a single parse.
 */
package com.dynatrace.agent.measures.extensions;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.core.MetricSubscription;
import com.dynatrace.agent.measures.core.MetricType;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.jmx.FixedSplittingProvider;
import com.dynatrace.agent.measures.jmx.MBeanAttributeSplittingProvider;
import com.dynatrace.agent.measures.jmx.MBeanAttributeSubscription;
import com.dynatrace.agent.measures.jmx.MBeanConstantValueSubscription;
import com.dynatrace.agent.measures.jmx.MBeanKeyPropertySplittingProvider;
import com.dynatrace.agent.measures.jmx.MBeanSplittingProvider;
import com.dynatrace.agent.measures.jmx.MBeanSubscription;
import com.dynatrace.agent.measures.jmx.ObjectNameQuery;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONObject.JSONArray;
import com.dynatrace.agent.util.json.JSONParser;
import com.dynatrace.agent.util.json.JSONParser.ParseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JmxExtensionParser {

	/**
	 * Never returns null in this code. It returns an ERROR-status extension when the monitoring
	 * configuration cannot be parsed, when the extension JSON fails to parse or lacks jmx or
	 * groups, or when anything thrown during extraction reaches the outer catch. Examples are a
	 * malformed or missing query, a non-numeric const metric value, or a JSON element that is not
	 * an object.
	 */
	public static JmxExtension parse(ExtensionMonitoringConfiguration monitoringConfiguration) {
		ExtensionMonitoringConfigurationJson monitoringConfigurationJson = ExtensionMonitoringConfigurationJson
		    .parse(monitoringConfiguration.getMonitoringConfigurationJson());
		if (monitoringConfigurationJson == null) {
			return new JmxExtension(monitoringConfiguration, ExtensionMonitoringConfigurationStatus.ERROR);
		}

		String extensionJson = monitoringConfiguration.getExtensionJson();

		try {
			JSONObject extensionContent;

			JSONParser parser = new JSONParser();
			try {
				// If the top-level JSON is not an object, the cast throws ClassCastException,
				// which the outer catch turns into an ERROR extension.
				extensionContent = (JSONObject) parser.parse(extensionJson);
			} catch (ParseException e) {
				Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Failed to parse extension: " + e.getMessage() + "\n<<<\n" + extensionJson + "\n>>>");
				return new JmxExtension(monitoringConfiguration, ExtensionMonitoringConfigurationStatus.ERROR);
			}

			JSONObject jmx = extensionContent.queryJSONObject("jmx");
			if (jmx == null) {
				Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Extension is missing property 'jmx':\n<<<\n" + extensionJson + "\n>>>");
				return new JmxExtension(monitoringConfiguration, ExtensionMonitoringConfigurationStatus.ERROR);
			}

			JSONArray groups = jmx.queryJSONArray("groups");
			if (groups == null) {
				Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Extension is missing property 'groups':\n<<<\n" + extensionJson + "\n>>>");
				return new JmxExtension(monitoringConfiguration, ExtensionMonitoringConfigurationStatus.ERROR);
			}

			// A fresh tracker per parse, so a reinstalled configuration starts with cleared flags.
			JmxExtensionStatusTracker statusTracker = new JmxExtensionStatusTracker();
			List<MBeanSubscription> subscriptions = extractSubscriptions(monitoringConfiguration, monitoringConfigurationJson, statusTracker, groups);
			return new JmxExtension(monitoringConfiguration, statusTracker, subscriptions);
		} catch (Exception e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Internal error while parsing extension", e);
			return new JmxExtension(monitoringConfiguration, ExtensionMonitoringConfigurationStatus.ERROR);
		}
	}

	/**
	 * Groups are handled in array order, and subscriptions from all subgroups are appended to one
	 * shared list.
	 */
	private static List<MBeanSubscription> extractSubscriptions(ExtensionMonitoringConfiguration monitoringConfiguration,
		ExtensionMonitoringConfigurationJson monitoringConfigurationJson, JmxExtensionStatusTracker statusTracker, JSONArray groups) {
		List<MBeanSubscription> subscriptions = new ArrayList<MBeanSubscription>();

		for (Object groupObject : groups) {
			JSONObject group = (JSONObject) groupObject;

			parseGroup(monitoringConfiguration, monitoringConfigurationJson, statusTracker, group, subscriptions);
		}

		return subscriptions;
	}

	private static void parseGroup(ExtensionMonitoringConfiguration monitoringConfiguration,
		ExtensionMonitoringConfigurationJson monitoringConfigurationJson, JmxExtensionStatusTracker statusTracker, JSONObject group,
		List<MBeanSubscription> subscriptions) {
		// May be null and acts only as the default for subgroups and metrics below.
		final String featureSet = group.queryString("featureSet");

		// A group without subgroups contributes nothing and is not an error.
		JSONArray subgroups = group.queryJSONArray("subgroups");
		if (subgroups != null) {
			for (Object subgroupObject : subgroups) {
				JSONObject subgroup = (JSONObject) subgroupObject;

				parseSubgroup(monitoringConfiguration, monitoringConfigurationJson, statusTracker, featureSet, subscriptions, subgroup);
			}
		}
	}

	private static void parseSubgroup(ExtensionMonitoringConfiguration monitoringConfiguration,
		ExtensionMonitoringConfigurationJson monitoringConfigurationJson, JmxExtensionStatusTracker statusTracker, String featureSet,
		List<MBeanSubscription> subscriptions, JSONObject subgroup) {
		// Reassigning the parameter keeps the override local to this subgroup, so sibling
		// subgroups still see the group's feature set.
		final String subgroupFeatureSet = subgroup.queryString("featureSet");
		if (subgroupFeatureSet != null) {
			featureSet = subgroupFeatureSet;
		}

		String query = subgroup.queryString("query");
		JSONArray queryFilters = subgroup.queryJSONArray("queryFilters");
		// The query is required: a missing query reaches parseQuery as null, throws, and fails the
		// whole extension rather than just this subgroup.
		ObjectNameQuery objectNameQuery = parseQuery(monitoringConfigurationJson, query, queryFilters);

		// The two fixed dimensions come first, ahead of any configured dimension, so every
		// subscription is tagged with extension name and configuration id.
		List<MBeanSplittingProvider> splittingConfig = new ArrayList<MBeanSplittingProvider>();
		splittingConfig.add(new FixedSplittingProvider("dt.metrics.source", monitoringConfiguration.getExtensionName()));
		splittingConfig.add(new FixedSplittingProvider("dt.extension.config.id", monitoringConfiguration.getMonitoringConfigurationId()));

		JSONArray dimensions = subgroup.queryJSONArray("dimensions");
		if (dimensions != null) {
			for (Object dimensionObject : dimensions) {
				JSONObject dimension = (JSONObject) dimensionObject;

				// Any invalid dimension returns instead of continuing, which drops the whole
				// subgroup, including all its metrics.
				String key = dimension.queryString("key");
				if (key == null) {
					logUnexpected("Dimension has no key");
					return;
				}

				Object value = dimension.get("value");
				if (value == null) {
					logUnexpected("Dimension %s has no value", key);
					return;
				}

				// String values pick a provider by prefix, for example "property:type" splits by
				// the ObjectName key property type, "attribute:Name" by that attribute's value,
				// and "const:prod" adds a fixed value "prod".
				if (value instanceof String) {
					String stringValue = (String) value;
					if (stringValue.startsWith(PREFIX_PROPERTY)) {
						String property = stringValue.substring(PREFIX_PROPERTY.length());
						splittingConfig.add(new MBeanKeyPropertySplittingProvider(key, property));
						continue;
					} else if (stringValue.startsWith(PREFIX_ATTRIBUTE)) {
						String attribute = stringValue.substring(PREFIX_ATTRIBUTE.length());
						splittingConfig.add(new MBeanAttributeSplittingProvider(key, attribute, null));
						continue;
					} else if (stringValue.startsWith(PREFIX_CONST)) {
						String actualValue = stringValue.substring(PREFIX_CONST.length());
						splittingConfig.add(new FixedSplittingProvider(key, actualValue));
						continue;
					} else {
						logUnexpected("Dimension %s has unsupported value: %s", key, value);
						return;
					}
				}

				// Object form {attribute, accessor}: the accessor, when present, is parsed into a
				// path applied to the attribute value.
				if (value instanceof JSONObject) {
					JSONObject valueObject = (JSONObject) value;

					String attribute = valueObject.queryString("attribute");
					if (attribute == null) {
						logUnexpected("Dimension %s has no attribute: %s", key, value);
						return;
					}

					String accessor = valueObject.queryString("accessor");
					AttributePath attributePath = null;
					if (accessor != null) {
						attributePath = AttributePath.parse(accessor);
					}

					splittingConfig.add(new MBeanAttributeSplittingProvider(key, attribute, attributePath));
					continue;
				}

				logUnexpected("Dimension has unsupported value type: %s", value.getClass().getName());
				return;
			}
		}

		List<MBeanAttributeSubscription> attributeSubscriptions = new ArrayList<MBeanAttributeSubscription>();
		List<MBeanConstantValueSubscription> constantValueSubscriptions = new ArrayList<MBeanConstantValueSubscription>();

		// Metrics are required; a subgroup without them is skipped after its query and dimensions
		// were already parsed.
		JSONArray metrics = subgroup.queryJSONArray("metrics");
		if (metrics == null) {
			logUnexpected("Subgroup has no metrics");
			return;
		}

		for (Object metricObject : metrics) {
			JSONObject metric = (JSONObject) metricObject;

			MetricSubscription metricSubscription = parseMetric(monitoringConfiguration.getExtensionName(), monitoringConfigurationJson, statusTracker,
			    featureSet, attributeSubscriptions, metric);
			// Rejected metrics come back as null, match neither branch, and are silently dropped.
			if (metricSubscription instanceof MBeanAttributeSubscription) {
				attributeSubscriptions.add((MBeanAttributeSubscription) metricSubscription);
			} else if (metricSubscription instanceof MBeanConstantValueSubscription) {
				constantValueSubscriptions.add((MBeanConstantValueSubscription) metricSubscription);
			}
		}
		// A subgroup whose metrics were all rejected or filtered by feature set adds no
		// subscription at all.
		if (!attributeSubscriptions.isEmpty() || !constantValueSubscriptions.isEmpty()) {
			subscriptions.add(new MBeanSubscription(objectNameQuery, splittingConfig, attributeSubscriptions, constantValueSubscriptions));
		}
	}

	/**
	 * Checks key, type, value and then feature set, returning null at the first failure. Accepted
	 * metrics become either a constant-value subscription or an attribute subscription wired to
	 * the shared status tracker.
	 */
	private static MetricSubscription parseMetric(String extensionName, ExtensionMonitoringConfigurationJson monitoringConfigurationJson,
		JmxExtensionStatusTracker statusTracker, String featureSet, List<MBeanAttributeSubscription> attributeSubscriptions, JSONObject metric) {

		String key = metric.queryString("key");
		if (key == null) {
			logUnexpected("Metric has no key");
			return null;
		}

		String typeStr = metric.queryString("type");
		if (typeStr == null) {
			logUnexpected("Metric %s has no type, ", key);
			return null;
		}

		// Only "gauge" and "count" map to a type.
		MetricType type = convertType(typeStr);
		if (type == null) {
			logUnexpected("Metric %s has unknown type %s", key, typeStr);
			return null;
		}

		Object value = metric.get("value");
		if (value == null) {
			logUnexpected("Metric %s has no value", key);
			return null;
		}

		final String metricFeatureSet = metric.queryString("featureSet");
		if (metricFeatureSet != null) {
			featureSet = metricFeatureSet;
		}
		// The feature-set check runs after validation, so malformed metrics are still logged even
		// when their feature set is disabled.
		if (!monitoringConfigurationJson.hasFeatureSet(featureSet)) {
			return null;
		}

		String attributeName;
		AttributePath attributePath = null;

		if (value instanceof String) {
			String stringValue = (String) value;
			if (stringValue.startsWith(PREFIX_ATTRIBUTE)) {
				attributeName = stringValue.substring(PREFIX_ATTRIBUTE.length());
			} else if (stringValue.startsWith(PREFIX_CONST)) {
				String constValueStr = stringValue.substring(PREFIX_CONST.length());
				// "const:5" gives 5.0. A non-numeric value throws NumberFormatException, which is
				// not caught here and turns the whole extension into ERROR.
				double constantValue = Double.parseDouble(constValueStr);
				return new MBeanConstantValueSubscription(extensionName, key, constantValue);
			} else {
				logUnexpected("Metric %s has unsupported value: %s", key, value);
				return null;
			}
		} else if (value instanceof JSONObject) {
			JSONObject valueObject = (JSONObject) value;

			attributeName = valueObject.queryString("attribute");
			if (attributeName == null) {
				logUnexpected("Metric %s has value without attribute: %s", key, value);
				return null;
			}

			String accessor = valueObject.queryString("accessor");
			if (accessor != null) {
				attributePath = AttributePath.parse(accessor);
			}

		} else {
			logUnexpected("Metric %s has unsupported value type: %s", key, value.getClass().getName());
			return null;
		}

		// Only count metrics compute a delta between readings; gauges report the raw attribute
		// value. Both use SUM aggregation and the process group instance entity type.
		boolean calculateDelta = (type == MetricType.COUNT_DELTA);
		return new ExtensionBasedMBeanAttributeSubscription(extensionName, statusTracker, key, type, AggregationType.SUM, calculateDelta, false,
		    attributeName, attributePath, MeType.PROCESS_GROUP_INSTANCE);
	}

	/**
	 * Matching is case-sensitive, so "Gauge" returns null and the metric is rejected.
	 */
	private static MetricType convertType(final String type) {
		if ("gauge".equals(type)) {
			return MetricType.GAUGE;
		} else if ("count".equals(type)) {
			return MetricType.COUNT_DELTA;
		}
		return null;
	}

	/**
	 * Splits a query into a domain pattern and required key properties. "java.lang:" gives domain
	 * "java.lang" with no properties, while "java.lang:type=Memory" gives domain "java.lang" and
	 * {type=Memory}. Query filters are then merged into the properties.
	 */
	private static ObjectNameQuery parseQuery(ExtensionMonitoringConfigurationJson monitoringConfigurationJson, String query, JSONArray queryFilters) {
		try {
			String domainPattern;
			Map<String, String> requiredKeyProperties;
			if (query.endsWith(":")) {
				domainPattern = query.substring(0, query.length() - 1);
				requiredKeyProperties = new LinkedHashMap<String, String>();
			} else {
				ObjectName objectName = ObjectName.getInstance(query);
				domainPattern = objectName.getDomain();
				// Copied into a mutable map because filters add entries below.
				requiredKeyProperties = new LinkedHashMap<String, String>(objectName.getKeyPropertyList());
			}

			// "java.lang:type=GarbageCollector,*" allows other key properties, while
			// "java.lang:type=Memory" and "java.lang:" do not.
			boolean allowAdditionalProperties = query.endsWith(",*") || query.endsWith(":*");

			// A filter without field or filter, or one that resolves to null, is skipped. A filter
			// whose field already appears in the query overwrites that property's value.
			if (queryFilters != null) {
				for (Object queryFilterObject : queryFilters) {
					JSONObject queryFilter = (JSONObject) queryFilterObject;

					String field = queryFilter.queryString("field");
					if (field == null) {
						continue;
					}

					String filter = queryFilter.queryString("filter");
					if (filter == null) {
						continue;
					}

					String value = resolveFilter(monitoringConfigurationJson, filter);
					if (value == null) {
						continue;
					}
					requiredKeyProperties.put(field, value);
				}
			}

			return new ObjectNameQuery(domainPattern, requiredKeyProperties, allowAdditionalProperties, null);
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * "var:port" is looked up in the configuration's variables, so a port of 9090 yields "9090",
	 * and an unset variable yields the wildcard "*". Any filter without the prefix is returned
	 * literally.
	 */
	private static String resolveFilter(ExtensionMonitoringConfigurationJson monitoringConfigurationJson, String filter) {
		if (filter.startsWith(PREFIX_VAR)) {
			String var = filter.substring(PREFIX_VAR.length());
			String value = monitoringConfigurationJson.getVariable(var);
			if (value == null) {
				// Any value
				return "*";
			}
			return value;
		}

		return filter;
	}

	/**
	 * Rejections are only visible when the debugMetricsJava flag is on; otherwise they are silent.
	 */
	private static void logUnexpected(String message, Object... args) {
		if (DebugFlags.debugMetricsJava) {
			Logger.logDebugF("metrics   ", Logger.Padding.INFO, message, args);
		}
	}

	/**
	 * Prefixes are matched case-sensitively with startsWith, and the text after the prefix is used
	 * as the value.
	 */
	private static final String PREFIX_CONST = "const:";
	private static final String PREFIX_ATTRIBUTE = "attribute:";
	private static final String PREFIX_PROPERTY = "property:";
	private static final String PREFIX_VAR = "var:";

}
