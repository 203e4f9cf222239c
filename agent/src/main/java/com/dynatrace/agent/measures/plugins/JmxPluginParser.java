/*
 * Turns raw plugin definitions into MBean subscriptions in two stages. parsePlugins keeps only JMX
 * plugins and reads each metric's JSON through parseMetric into a timeseries, dropping metrics
 * that fail validation. parse then groups all timeseries whose object-name query and splitting
 * list are equal under one MBeanSubscription, so each distinct MBean selection carries every
 * attribute requested of it. addSplitting validates and appends splitting providers, and
 * MBeanSelector is the grouping key. All state is local to each call.
 */
package com.dynatrace.agent.measures.plugins;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.jmx.MBeanAttributeSubscription;
import com.dynatrace.agent.measures.jmx.MBeanKeyPropertySplittingProvider;
import com.dynatrace.agent.measures.jmx.MBeanObjectNameSplittingProvider;
import com.dynatrace.agent.measures.jmx.MBeanSplittingProvider;
import com.dynatrace.agent.measures.jmx.MBeanSubscription;
import com.dynatrace.agent.measures.jmx.ObjectNameQuery;
import com.dynatrace.agent.measures.plugins.RawPlugin.PluginType;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONObject.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class JmxPluginParser {

	private static final String pluginLogPrefix = "metrics   ";

	/**
	 * Private constructor, since every member is static.
	 */
	private JmxPluginParser() {
	}

	/**
	 * Each attribute subscription carries its own plugin's name and startup delay, so timeseries
	 * from different plugins can share one MBeanSubscription; the result is empty when no metric
	 * survives parsing.
	 */
	public static List<MBeanSubscription> parse(List<RawPlugin> rawPlugins) {
		List<JmxPlugin> jmxPlugins = parsePlugins(rawPlugins);

		// LinkedHashMap keeps selectors in first-seen order, so subscriptions come out in the
		// order the plugins and their metrics were given.
		Map<MBeanSelector, List<MBeanAttributeSubscription>> subscriptions =
				new LinkedHashMap<MBeanSelector, List<MBeanAttributeSubscription>>();
		for (JmxPlugin jmxPlugin : jmxPlugins) {
			for (JmxPluginTimeseries timeseries : jmxPlugin.getTimeseries()) {
				// Two timeseries share a selector only when their queries are equal by
				// ObjectNameQuery.equals and their splitting lists hold equal providers in the
				// same order, because List.equals is order-sensitive.
				MBeanSelector mBeanSelector = new MBeanSelector(timeseries.getObjectNameQuery(), timeseries.getSplittingConfig());
				List<MBeanAttributeSubscription> attributes = subscriptions.get(mBeanSelector);
				if (attributes == null) {
					attributes = new ArrayList<MBeanAttributeSubscription>();
					subscriptions.put(mBeanSelector, attributes);
				}

				attributes.add(new MBeanAttributeSubscription(jmxPlugin.getName(),
						timeseries.getTimeseriesKey(), timeseries.getAggregationType(),
						timeseries.isCalculateDelta(), timeseries.isCalculateRate(), timeseries.getAttributeName(),
						timeseries.getAttributePath(), timeseries.getMeType(), jmxPlugin.getStartupQueryDelay()));
			}
		}

		List<MBeanSubscription> result = new ArrayList<MBeanSubscription>();
		for (Entry<MBeanSelector, List<MBeanAttributeSubscription>> entry : subscriptions.entrySet()) {
			final MBeanSelector key = entry.getKey();
			final List<MBeanAttributeSubscription> value = entry.getValue();

			result.add(new MBeanSubscription(key.objectNameQuery, key.splittingConfig, value));
		}
		return result;
	}

	/**
	 * A failure inside one plugin, such as a JSON value of the wrong type making a cast here or in
	 * parseMetric throw, is logged and skips that whole plugin, including its valid metrics; the
	 * remaining plugins are still parsed.
	 */
	public static List<JmxPlugin> parsePlugins(List<RawPlugin> rawPlugins) {
		List<JmxPlugin> res = new ArrayList<JmxPlugin>();

		for (RawPlugin plugin : rawPlugins) {
			try {
				// Entries of any other type, such as PMI plugins, are skipped without logging.
				if (plugin.getType() != PluginType.JMX) {
					continue;
				}

				if (DebugFlags.debugMetricsJava) {
					Logger.logDebug(pluginLogPrefix, "  Parsing JMX plugin '" + plugin.getName() + "'");
				}

				// The cast expects the JSON number as a Long; a missing or negative delay becomes
				// 0, and for example 30 seconds is stored as 30000 milliseconds.
				Long startupQueryDelaySeconds = (Long) plugin.getContent().get("startupQueryDelaySeconds");
				if(startupQueryDelaySeconds == null || startupQueryDelaySeconds < 0) {
					startupQueryDelaySeconds = 0L;
				}
				
				JSONArray metrics = (JSONArray) plugin.getContent().get("metrics");
				// A plugin with no or an empty metrics array is dropped, while one whose metrics
				// all fail validation is still kept with an empty timeseries list.
				if (metrics != null && !metrics.isEmpty()) {
					List<JmxPluginTimeseries> timeseriesList = new ArrayList<JmxPluginTimeseries>();

					for (Object metricObject : metrics) {
						JSONObject metric = (JSONObject) metricObject;

						JmxPluginTimeseries timeseries = parseMetric(plugin, metric);
						if (timeseries != null) {
							timeseriesList.add(timeseries);
						}
					}

					JmxPlugin jmxPlugin = new JmxPlugin(plugin.getName(), timeseriesList, startupQueryDelaySeconds * 1000);

					res.add(jmxPlugin);
				} else {
					if (DebugFlags.debugMetricsJava) {
						Logger.logDebug(pluginLogPrefix, Padding.INFO, "Plugin does not define any metrics");
					}
				}
			} catch (Exception e) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, pluginLogPrefix, "Internal error while parsing plugin " + plugin.getName(), e);
			}
		}

		return res;
	}

	/**
	 * Validates one metric entry and builds its timeseries, returning null on the first missing or
	 * invalid field, logged only under the debug flag; checks run in the order timeseries, key,
	 * source, schema, domain, splitting, attribute, aggregation, entity. Optional fields get
	 * defaults: no key properties, no additional keys, no excluded keys, no delta or rate, SUM
	 * aggregation and PROCESS_GROUP_INSTANCE entity.
	 */
	private static JmxPluginTimeseries parseMetric(RawPlugin plugin, JSONObject metric) {
		JSONObject timeseries = (JSONObject) metric.get("timeseries");
		if (timeseries == null) {
			if (DebugFlags.debugMetricsJava) {
				Logger.logDebug(pluginLogPrefix, Padding.INFO, "Timeseries attribute is missing from metric");
			}
			return null;
		}

		String timeseriesKey = (String) timeseries.get("key");
		if (timeseriesKey == null) {
			if (DebugFlags.debugMetricsJava) {
				Logger.logDebug(pluginLogPrefix, Padding.INFO, "Key attribute is missing from timeseries");
			}
			return null;
		}
		// The key is qualified by plugin name, e.g. plugin "web" with key "requests" gives
		// "web:requests", so equal keys in different plugins stay distinct.
		final String qualifiedTimeseriesKey = plugin.getName() + ":" + timeseriesKey;

		if (DebugFlags.debugMetricsJava) {
			Logger.logDebug(pluginLogPrefix, Padding.INFO, "Found timeseries '" + qualifiedTimeseriesKey + "'");
		}

		JSONObject source = (JSONObject) metric.get("source");

		if (source == null) {
			if (DebugFlags.debugMetricsJava) {
				Logger.logDebug(pluginLogPrefix, Padding.INFO, "- Source attribute is missing from metric");
			}
			return null;
		}

		String schema = (String) source.get("schema");
		// An absent schema is accepted; any value other than "1" rejects the metric.
		if (schema != null && !schema.equals("1")) {
			if (DebugFlags.debugMetricsJava) {
				Logger.logDebug(pluginLogPrefix, Padding.INFO, "- Schema version " + schema + " is not supported by agent");
			}
			return null;
		}

		String domain = (String) source.get("domain");
		if (domain == null) {
			if (DebugFlags.debugMetricsJava) {
				Logger.logDebug(pluginLogPrefix, Padding.INFO, "- Domain attribute is missing from timeseries");
			}
			return null;
		}

		// JSON key-property order is kept; each value is cast to String, so a non-string value
		// throws and the caller drops the whole plugin.
		Map<String, String> keyPropertiesMap = new LinkedHashMap<String, String>();
		JSONObject keyProperties = (JSONObject) source.get("keyProperties");
		if (keyProperties != null) {
			for (Entry<String, Object> entry : keyProperties.entrySet()) {
				keyPropertiesMap.put(entry.getKey(), (String) entry.getValue());
			}
		}

		Boolean allowAdditionalKeys = (Boolean) source.get("allowAdditionalKeys");
		if (allowAdditionalKeys == null) {
			allowAdditionalKeys = false;
		}

		JSONArray excludeKeysJson = (JSONArray) source.get("excludeKeys");
		List<String> excludeKeys = new ArrayList<String>();
		if (excludeKeysJson != null) {
			for (Object excludeKey : excludeKeysJson) {
				// Non-string entries are skipped instead of rejecting the metric.
				if (excludeKey instanceof String) {
					excludeKeys.add((String) excludeKey);
				}
			}
		}

		// Providers are appended in a fixed order: the single "splitting" object, then each
		// "splittings" entry, then the object-name splitting; this order is part of the grouping
		// key used by parse.
		List<MBeanSplittingProvider> splittingConfig = new ArrayList<MBeanSplittingProvider>();
		JSONObject splitting = (JSONObject) source.get("splitting");
		if (splitting != null) {
			// Any invalid splitting rejects the whole metric, and providers already appended are
			// discarded with it.
			boolean isValidSplitting = addSplitting(splittingConfig, splitting);
			if (!isValidSplitting) {
				if (DebugFlags.debugMetricsJava) {
					Logger.logDebug(pluginLogPrefix, Padding.INFO, "- Splitting is invalid");
				}
				return null;
			}
		}

		JSONArray splittings = (JSONArray) source.get("splittings");
		if (splittings != null) {
			for (Object s : splittings) {
				boolean isValidSplitting = addSplitting(splittingConfig, (JSONObject) s);
				if (!isValidSplitting) {
					if (DebugFlags.debugMetricsJava) {
						Logger.logDebug(pluginLogPrefix, Padding.INFO, "- Splitting is invalid");
					}
					return null;
				}
			}
		}

		Boolean splitByObjectName = (Boolean) source.get("splitByObjectName");
		if (splitByObjectName != null && splitByObjectName) {
			// Added only when the flag is true; false or missing adds nothing.
			splittingConfig.add(new MBeanObjectNameSplittingProvider("objectName"));
		}

		String attributeName = (String) source.get("attribute");
		if (attributeName == null) {
			if (DebugFlags.debugMetricsJava) {
				Logger.logDebug(pluginLogPrefix, Padding.INFO, "- MBean attribute name is missing from timeseries");
			}
			return null;
		}

		String attributePathStr = (String) source.get("attributePath");
		AttributePath attributePath = null;
		// A path that parses to no elements is stored as null, the same as having no path.
		if (attributePathStr != null) {
			attributePath = AttributePath.parse(attributePathStr);
			if (attributePath.getPathElements() == null || attributePath.getPathElements().size() == 0) {
				attributePath = null;
			}
		}

		Boolean calculateDelta = (Boolean) source.get("calculateDelta");
		if (calculateDelta == null) {
			calculateDelta = false;
		}

		Boolean calculateRate = (Boolean) source.get("calculateRate");
		if (calculateRate == null) {
			calculateRate = false;
		}

		// Matching ignores case, e.g. "sum" is upper-cased to "SUM"; a name that is not an
		// AggregationType constant makes valueOf throw, which rejects the metric.
		String aggregation = (String) source.get("aggregation");
		if (aggregation == null) {
			aggregation = "SUM";
		}

		AggregationType aggregationType;
		try {
			aggregationType = AggregationType.valueOf(aggregation.toUpperCase());
		} catch(Exception e) {
			if (DebugFlags.debugMetricsJava) {
				Logger.logDebug(pluginLogPrefix, Padding.INFO, "- Invalid aggregation type " + aggregation);
			}
			return null;
		}

		String meTypeString = (String) metric.get("entity");
		final MeType meType;

		// Only the two exact, case-sensitive entity names are accepted; a missing entity defaults
		// to PROCESS_GROUP_INSTANCE.
		if (meTypeString == null) {
			meType = MeType.PROCESS_GROUP_INSTANCE;
		} else {
			if (meTypeString.equals("PROCESS_GROUP_INSTANCE")) {
				meType = MeType.PROCESS_GROUP_INSTANCE;
			} else if (meTypeString.equals("PROCESS_GROUP")) {
				meType = MeType.PROCESS_GROUP;
			} else {
				if (DebugFlags.debugMetricsJava) {
					Logger.logDebug(pluginLogPrefix, Padding.INFO, "- invalid entity " + meTypeString);
				}
				return null;
			}
		}

		return new JmxPluginTimeseries(qualifiedTimeseriesKey, new ObjectNameQuery(domain, keyPropertiesMap, allowAdditionalKeys, excludeKeys), splittingConfig, attributeName,
				attributePath, calculateDelta, calculateRate, aggregationType, meType);
	}

	/**
	 * Appends one provider and returns true only for type "keyProperty" with a non-empty name and
	 * keyProperty; any other or missing type returns false and appends nothing.
	 */
	private static boolean addSplitting(List<MBeanSplittingProvider> splittingConfig, final JSONObject splitting) {
		String splittingName = (String) splitting.get("name");
		String splittingType = (String) splitting.get("type");

		if ("keyProperty".equals(splittingType)) {
			String splittingKeyProperty = (String) splitting.get("keyProperty");
			if(StringUtils.isNullOrEmpty(splittingName) || StringUtils.isNullOrEmpty(splittingKeyProperty)) {
				return false;
			}
			
			splittingConfig.add(new MBeanKeyPropertySplittingProvider(splittingName, splittingKeyProperty));
			return true;
		}

		return false;
	}

	/**
	 * Grouping key for parse that pairs an object-name query with its ordered splitting list;
	 * equals and hashCode both use exactly these two fields, so equal selectors hash alike.
	 */
	private static class MBeanSelector {

		private final ObjectNameQuery objectNameQuery;
		private final List<MBeanSplittingProvider> splittingConfig;

		public MBeanSelector(ObjectNameQuery objectNameQuery, List<MBeanSplittingProvider> splittingConfig) {
			this.objectNameQuery = objectNameQuery;
			this.splittingConfig = splittingConfig;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((objectNameQuery == null) ? 0 : objectNameQuery.hashCode());
			result = prime * result + ((splittingConfig == null) ? 0 : splittingConfig.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MBeanSelector other = (MBeanSelector) obj;
			if (objectNameQuery == null) {
				if (other.objectNameQuery != null)
					return false;
			} else if (!objectNameQuery.equals(other.objectNameQuery))
				return false;
			if (splittingConfig == null) {
				if (other.splittingConfig != null)
					return false;
			} else if (!splittingConfig.equals(other.splittingConfig))
				return false;
			return true;
		}
	}
}
