package com.dynatrace.agent.introspection.logenrichment.log4j_2_13_2;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.logenrichment.LogEnrichmentSensor;
import com.dynatrace.agent.introspection.logenrichment.LogPattern;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.core.layout.JsonLayout;
import org.apache.logging.log4j.core.layout.XmlLayout;
import org.apache.logging.log4j.core.util.ContextDataProvider;

/**
 * The methods in this class are invoked via {@link com.dynatrace.agent.introspection.IntrospectionCall}s.
 *
 * If log enrichment is enabled, we either add a {@link DynatraceContextDataProvider} to supply context
 * data for our enrichment keys, adapt log patterns accordingly, or add the enrichment keys as
 * additional fields to the {@code JsonLayout}s / {@code XmlLayout}s.
 */
public final class Log4j2Introspection {

    /**
     * We add our {@code DynatraceContextDataProvider} to supply filled values for our enrichment keys.
     */
    @SuppressWarnings("unused")
    public List<ContextDataProvider> GetServiceProviders(List<ContextDataProvider> providers) {
        // do not inject DynatraceContextDataProvider if it's already in place...
        if (providers != null && providers.stream().anyMatch(provider -> provider instanceof DynatraceContextDataProvider)) {
            // This early return keeps the provider from being added twice when the service
            // provider list is handed over more than once.
            if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(
                        "logenrich ",
                        Logger.Padding.INFO,
                        "not adding DynatraceContextDataProvider - already in place: %s",
                        providers);
            }

            return providers;
        }

        // inject DynatraceContextDataProvider
        List<ContextDataProvider> newProviders = new ArrayList<>();
        // The incoming list is never modified; a new list is built instead. With a null input, the
        // result holds only DynatraceContextDataProvider.
        if (providers != null) {
            newProviders.addAll(providers);
        }
        // The provider is appended after all existing providers, so their order is preserved.
        newProviders.add(new DynatraceContextDataProvider());

        if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS, "added DynatraceContextDataProvider: %s", newProviders);
        }

        return newProviders;
    }

    /**
     * Adapts the given {@code pattern} to contain our key-value pairs if necessary.
     */
    @SuppressWarnings("unused")
    public String AdaptLogPattern(String pattern) {
        // if unstructured log enrichment is disabled, early out
        if (!LogEnrichmentSensor.get().isUnstructuredLogEnrichmentEnabled()) {
            if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
                Logger.logDebug("logenrich ", Logger.Padding.ABORT, "will not auto-adapt log pattern: unstructured log enrichment is disabled");
            }
            return pattern;
        }

        // The enrichment pattern is built from the metadata enrichment keys only, not the full set
        // of enrichment keys used for the JSON and XML layouts.
        String enrichmentPattern = LogPattern.buildUnstructuredLog4jEnrichmentPattern(LogEnrichmentSensor.get().getMetadataEnrichmentKeys());
        String adaptedPattern = LogPattern.adaptPattern(pattern, enrichmentPattern);

        if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
            // When LogPattern.adaptPattern leaves the input as it was, it returns a string equal
            // to the original. This check tells the two outcomes apart for debug logging only.
            if (adaptedPattern.equals(pattern)) {
                Logger.logDebug("logenrich ", Logger.Padding.INFO,"returning original pattern");
            } else {
                Logger.logDebugF(
                        "logenrich ",
                        Logger.Padding.SUCCESS,
                        "adapted pattern to '%s'", adaptedPattern);
            }
        }

        return adaptedPattern;
    }

    /**
     * Adds all our enrichment keys as additional fields to the
     * {@code JsonLayout} being built by the {@code jsonLayoutBuilder}.
     */
    @SuppressWarnings("unused")
    public void AddLogEnrichmentFieldsToJsonLayout(JsonLayout.Builder<?> jsonLayoutBuilder) {
        // The method references are bound to this builder, so the utility reads and writes the
        // additional fields of this layout only.
        Log4j2IntrospectionUtils.addLogEnrichmentFields(
                LogEnrichmentSensor.get().getEnrichmentKeys(),
                jsonLayoutBuilder::setAdditionalFields,
                jsonLayoutBuilder::getAdditionalFields,
                jsonLayoutBuilder::isProperties);
    }

    /**
     * Adds all our enrichment keys as additional fields to the
     * {@code XmlLayout} being built by the {@code xmlLayoutBuilder}.
     */
    @SuppressWarnings("unused")
    public void AddLogEnrichmentFieldsToXmlLayout(XmlLayout.Builder<?> xmlLayoutBuilder) {
        Log4j2IntrospectionUtils.addLogEnrichmentFields(
                LogEnrichmentSensor.get().getEnrichmentKeys(),
                xmlLayoutBuilder::setAdditionalFields,
                xmlLayoutBuilder::getAdditionalFields,
                xmlLayoutBuilder::isProperties);
    }
}
