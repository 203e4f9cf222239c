/*
 * Turns raw PMI plugin definitions into subscription objects. For each plugin it reads the JSON
 * path source → subscriptions, and for each subscription the modulepath, statistics and optional
 * dimensions. Entries that are invalid or unsupported are skipped with a debug message, so a bad
 * statistic drops only itself and a subscription drops only itself when a field is missing or
 * unsupported. A subscription is emitted only if at least one statistic survives. Its module path
 * strings become one query object, which the subscription shares with any wildcard splitting
 * providers built from its dimensions.
 */
package com.dynatrace.agent.measures.plugins;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.pmi.PmiHelper;
import com.dynatrace.agent.measures.pmi.PmiModulePathQuery;
import com.dynatrace.agent.measures.pmi.PmiModulePathWildcardsSplittingProvider;
import com.dynatrace.agent.measures.pmi.PmiSplittingProvider;
import com.dynatrace.agent.measures.pmi.PmiStatisticSubscription;
import com.dynatrace.agent.measures.pmi.PmiSubscription;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a list of {@link RawPlugin}s of type PMI to {@link PmiSubscription}s.
 */
public final class PmiPluginParser {

    /**
     * Parses a list of {@link RawPlugin}s of type PMI to {@link PmiSubscription}s.
     *
     * @param rawPlugins a list of {@link RawPlugin}s to parse
     * @return list of {@link PmiSubscription}s
     */
    public static List<PmiSubscription> parse(List<RawPlugin> rawPlugins) {
        // The result accumulates across all plugins. Subscriptions already added from a plugin
        // stay in it even if a later part of that plugin throws.
        List<PmiSubscription> res = new ArrayList<PmiSubscription>();
        for (RawPlugin plugin : rawPlugins) {
            // The try wraps one plugin, so a failed cast or other exception abandons only the rest
            // of this plugin and the loop moves on to the next one.
            try {
                if (plugin.getType() != RawPlugin.PluginType.PMI) {
                    // Skip other than PMI plugins.
                    continue;
                }
                if (DebugFlags.debugPmiJava) {
                    Logger.logDebug("pmi       ", "  Parsing PMI plugin '" + plugin.getName() + "'");
                }
                // The cast assumes source is a JSON object. Any other JSON type throws
                // ClassCastException, which lands in the per-plugin handler below.
                JSONObject metrics = (JSONObject)plugin.getContent().get("source");
                if (metrics == null || metrics.isEmpty()) {
                    if (DebugFlags.debugPmiJava) {
                        Logger.logDebug("pmi       ", Logger.Padding.INFO, "Plugin does not define any source");
                    }
                    continue;
                }
                JSONObject.JSONArray subscriptions = (JSONObject.JSONArray)metrics.get("subscriptions");
                if (subscriptions == null || subscriptions.isEmpty()) {
                    if (DebugFlags.debugPmiJava) {
                        Logger.logDebug("pmi       ", Logger.Padding.INFO, "Plugin does not define any subscriptions");
                    }
                    continue;
                }
                // Each subscription element is cast to a JSON object. A non-object element throws
                // and ends parsing of this plugin, not just of this subscription.
                for (Object subscriptionObject : subscriptions) {
                    JSONObject subscription = (JSONObject)subscriptionObject;
                    String schema = (String)subscription.get("schema");
                    // A missing schema is accepted as version 1. An explicit other value, e.g.
                    // "2", skips only this subscription.
                    if (schema != null && !schema.equals("1")) {
                        if (DebugFlags.debugPmiJava) {
                            Logger.logDebug("pmi       ", Logger.Padding.INFO, "Schema version " + schema + " is not supported by agent");
                        }
                        continue;
                    }
                    JSONObject.JSONArray modulepath = (JSONObject.JSONArray)subscription.get("modulepath");
                    if (modulepath == null || modulepath.isEmpty()) {
                        if (DebugFlags.debugPmiJava) {
                            Logger.logDebug("pmi       ", Logger.Padding.INFO, "modulepath attribute is missing from subscription");
                        }
                        continue;
                    }
                    // Dimensions are optional and are read here but only processed once at least
                    // one statistic has been accepted.
                    JSONObject.JSONArray dimensions = (JSONObject.JSONArray)subscription.get("dimensions");
                    JSONObject.JSONArray statistics = (JSONObject.JSONArray)subscription.get("statistics");
                    if (statistics == null || statistics.isEmpty()) {
                        if (DebugFlags.debugPmiJava) {
                            Logger.logDebug("pmi       ", Logger.Padding.INFO, "statistics attribute is missing from subscription");
                        }
                        continue;
                    }
                    List<PmiStatisticSubscription> statisticSubscriptions = new ArrayList<PmiStatisticSubscription>();
                    // Each statistic is checked in order: timeseriesKey, aggregation,
                    // statisticName, valueName, then the type/value lookup. The first failure
                    // skips just this statistic.
                    for (Object statisticObject : statistics) {
                        JSONObject statistic = (JSONObject)statisticObject;

                        String timeseriesKey = (String)statistic.get("timeseriesKey");
                        if (timeseriesKey == null) {
                            if (DebugFlags.debugPmiJava) {
                                Logger.logDebug("pmi       ", Logger.Padding.INFO, "timeseriesKey attribute is missing from timeseries");
                            }
                            continue;
                        }
                        // The key is prefixed with the plugin name, e.g. plugin "app" and key
                        // "heap" give "app:heap", which keeps equal keys from different plugins
                        // distinct.
                        String qualifiedTimeseriesKey = plugin.getName() + ":" + timeseriesKey;
                        if (DebugFlags.debugPmiJava) {
                            Logger.logDebug("pmi       ", Logger.Padding.INFO, "Found timeseries '" + qualifiedTimeseriesKey + "'");
                        }

                        // An absent flag defaults to false. A non-boolean JSON value such as the
                        // string "true" fails the cast and aborts the plugin.
                        Boolean calculateDelta = (Boolean)statistic.get("calculateDelta");
                        if (calculateDelta == null) {
                            calculateDelta = false;
                        }

                        Boolean calculateRate = (Boolean)statistic.get("calculateRate");
                        if (calculateRate == null) {
                            calculateRate = false;
                        }

                        // An absent aggregation defaults to SUM. Given values are upper-cased
                        // first, so "sum" and "Sum" both resolve to SUM.
                        String aggregation = (String)statistic.get("aggregation");
                        if (aggregation == null) {
                            aggregation = "SUM";
                        }
                        AggregationType aggregationType;
                        // valueOf throws for names that are not enum constants. That is caught
                        // here, so only this statistic is skipped and not the plugin.
                        try {
                            aggregationType = AggregationType.valueOf(aggregation.toUpperCase());
                        } catch (Exception e) {
                            if (DebugFlags.debugPmiJava) {
                                Logger.logDebug("pmi       ", Logger.Padding.INFO, "Invalid aggregation type " + aggregation);
                            }
                            continue;
                        }

                        String statisticName = (String)statistic.get("statisticName");
                        if (statisticName == null) {
                            if (DebugFlags.debugPmiJava) {
                                Logger.logDebug("pmi       ", Logger.Padding.INFO, "statisticName attribute is missing from timeseries");
                            }
                            continue;
                        }
                        // statisticType may be null and is passed on as is. Only the helper's
                        // lookup, together with valueName, decides whether the pair is usable.
                        String statisticType = (String)statistic.get("statisticType");
                        String valueName = (String)statistic.get("valueName");
                        if (valueName == null) {
                            if (DebugFlags.debugPmiJava) {
                                Logger.logDebug("pmi       ", Logger.Padding.INFO, "valueName attribute is missing from timeseries");
                            }
                            continue;
                        }
                        // A null result marks an unsupported type/value combination, and the
                        // statistic is skipped.
                        PmiHelper.StatisticValue statisticValue = PmiHelper.getStatisticValue(statisticType, valueName);
                        if (statisticValue == null) {
                            if (DebugFlags.debugPmiJava) {
                                Logger.logDebug("pmi       ", Logger.Padding.INFO, "statisticType " + statisticType + " with valueName " + valueName + " not supported");
                            }
                            continue;
                        }
                        statisticSubscriptions.add(new PmiStatisticSubscription(plugin.getName(),
                                                                                qualifiedTimeseriesKey,
                                                                                aggregationType,
                                                                                calculateDelta, calculateRate,
                                                                                Double.NaN, Double.NaN,
                                                                                statisticName,
                                                                                statisticValue));
                    }
                    // A subscription without any valid statistic is dropped before its module path
                    // or dimensions are processed.
                    if (statisticSubscriptions.isEmpty()) {
                        continue;
                    }

                    // The JSON module path is copied element by element into a string array. A
                    // non-string element throws ClassCastException and ends this plugin.
                    String[] modulePathPattern = new String[modulepath.size()];
                    for (int i = 0; i < modulepath.size(); i++) {
                        modulePathPattern[i] = (String)modulepath.get(i);
                    }
                    // The query is built once and shared by the subscription and every splitting
                    // provider created below.
                    PmiModulePathQuery modulePathQuery = PmiModulePathQuery.from(modulePathPattern);

                    // splittingConfig stays null when no dimensions are given. It becomes an empty
                    // list when dimensions exist but none of them is usable.
                    List<PmiSplittingProvider> splittingConfig = null;
                    if (dimensions != null && !dimensions.isEmpty()) {
                        splittingConfig = new ArrayList<PmiSplittingProvider>();
                        for (Object dimensionObject : dimensions) {
                            JSONObject dimension = (JSONObject)dimensionObject;

                            String dimensionKey = (String)dimension.get("key");
                            if (dimensionKey == null) {
                                if (DebugFlags.debugPmiJava) {
                                    Logger.logDebug("pmi       ", Logger.Padding.INFO, "key attribute is missing from dimension");
                                }
                                continue;
                            }
                            String dimensionType = (String)dimension.get("type");
                            if (dimensionType == null) {
                                if (DebugFlags.debugPmiJava) {
                                    Logger.logDebug("pmi       ", Logger.Padding.INFO, "type attribute is missing from dimension");
                                }
                                continue;
                            }
                            // Only the exact, case-sensitive type "modulepathwildcards" yields a
                            // provider. Other types are logged and ignored, and the subscription
                            // is still created.
                            if ("modulepathwildcards".equals(dimensionType)) {
                                splittingConfig.add(new PmiModulePathWildcardsSplittingProvider(dimensionKey, modulePathQuery));
                            } else {
                                if (DebugFlags.debugPmiJava) {
                                    Logger.logDebug("pmi       ", Logger.Padding.INFO, "dimension type " + dimensionType + " is not supported");
                                }
                            }
                        }
                    }

                    PmiSubscription newSubscription = new PmiSubscription(modulePathQuery,
                                                                          splittingConfig,
                                                                          statisticSubscriptions);
                    res.add(newSubscription);
                }
            } catch (Exception e) {
                // The warning names the plugin and includes the stack trace. The outer loop then
                // continues with the next plugin.
                Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Internal error while parsing plugin " + plugin.getName(), e);
            }
        }
        // The list is empty when no plugin is of type PMI or none yields a valid subscription.
        return res;
    }
}
