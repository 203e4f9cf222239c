/*
 * Collects the parts of one MBean subscription through repeated setter calls; finish() then packs
 * them into an MBeanSubscription and resets the collected state for the next one. For each
 * subscription a caller makes domain, keyProperty, attribute and splitByKeyProperty calls followed
 * by finish, and calls build once at the end. Anything set after the last finish is not included.
 * Every attribute subscription is created with this builder's plugin id.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MBeanSubscriptionBuilder {

    private final String pluginId;

    private String domain;
    private final Map<String, String> keyProperties = new HashMap<String, String>();
    private final List<MBeanAttributeSubscription> attributeSubscriptions = new ArrayList<MBeanAttributeSubscription>();
    private boolean allowAdditionalKeys = false;
    private final List<MBeanSubscription> result = new ArrayList<MBeanSubscription>();
    private final List<MBeanSplittingProvider> splittingConfig = new ArrayList<MBeanSplittingProvider>();


    public MBeanSubscriptionBuilder(final String pluginId) {
        this.pluginId = pluginId;
    }

    public void domain(final String domain) {
        this.domain = domain;
    }

    /**
     * A repeated key replaces the earlier value, so keyProperty("type","A") then
     * keyProperty("type","B") leaves only type=B in the query.
     */
    public void keyProperty(final String key, final String value) {
        this.keyProperties.put(key, value);
    }


    public void attribute(final String timeseriesKey,
                          final AggregationType aggregationType,
                          final boolean calculateDelta,
                          final boolean calculateRate,
                          final String attributeName,
                          final AttributePath attributePath,
                          final MeType meType) {

        this.attributeSubscriptions.add(new MBeanAttributeSubscription(pluginId, timeseriesKey, aggregationType, calculateDelta, calculateRate, attributeName, attributePath, meType, 0L));
    }

    public void attribute(final String timeseriesKey,
                          final AggregationType aggregationType,
                          final boolean calculateDelta,
                          final boolean calculateRate,
                          final double minValue,
                          final double maxValue,
                          final String attributeName,
                          final AttributePath attributePath,
                          final MeType meType) {

        this.attributeSubscriptions.add(new MBeanAttributeSubscription(pluginId, timeseriesKey, aggregationType,
            calculateDelta, calculateRate, minValue, maxValue, attributeName, attributePath, meType, 0L));
    }

    public void allowAdditionalKeys() {
        this.allowAdditionalKeys = true;
    }

    public void finish() {
        // Copies are taken because the builder's own collections are cleared just below; without
        // them the finished subscription would share those collections and lose its key
        // properties, attributes and splitting list.
        final Map<String, String> keyPropertiesCopy = new HashMap<String, String>(keyProperties);
        final List<MBeanSplittingProvider> splittingConfigCopy = new ArrayList<MBeanSplittingProvider>(this.splittingConfig);
        final List<MBeanAttributeSubscription> attributeSubscriptionsCopy = new ArrayList<MBeanAttributeSubscription>(attributeSubscriptions);

        final ObjectNameQuery objectNameQuery = new ObjectNameQuery(domain, keyPropertiesCopy, allowAdditionalKeys, null);
        // With no splitByKeyProperty call the copy is empty, which MBeanSubscription stores as
        // null.
        result.add(new MBeanSubscription(objectNameQuery, splittingConfigCopy, attributeSubscriptionsCopy));

        // The domain is not reset, so a later subscription keeps the previous domain unless domain
        // is called again.
        keyProperties.clear();
        allowAdditionalKeys = false;
        splittingConfig.clear();
        attributeSubscriptions.clear();
    }

    /**
     * Returns the builder's own list rather than a copy, so later finish calls add to a list
     * already handed out.
     */
    public List<MBeanSubscription> build() {
        return result;
    }

    public void splitByKeyProperty(final String dimensionKey, final String keyPropertyName) {
        splittingConfig.add(new MBeanKeyPropertySplittingProvider(dimensionKey, keyPropertyName));
    }


}
