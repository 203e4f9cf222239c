package com.dynatrace.agent.introspection.logenrichment.log4j_2_13_2;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.core.util.KeyValuePair;

/**
 * Shared logic for the {@link Log4j2Introspection}.
 */
public final class Log4j2IntrospectionUtils {

    /**
     * Ensures we do not add log enrichment values if there are none,
     * and that we add {@code enrichmentKeys} as {@code additionalFields}
     * if necessary. Each added field uses a {@code ${ctx:<key>}} placeholder.
     *
     * We take 3 function parameters which are used to set, get or check
     * additional fields of the respective {@code Builder}/{@code Layout} classes.
     * If properties are already included, the context map is already part of the
     * output, so the additional fields are left unchanged.
     */
    public static void addLogEnrichmentFields(
            Collection<String> enrichmentKeys,
            Consumer<KeyValuePair[]> additionalFieldsConsumer,
            Supplier<KeyValuePair[]> additionalFieldsSupplier,
            BooleanSupplier isPropertiesSupplier) {
        // ensure there are enrichment keys
        if (enrichmentKeys.isEmpty()) {
            // With no keys to add, the builder's additional fields are left untouched rather than
            // rewritten with an identical array.
            if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
                Logger.logDebug("logenrich ", Logger.Padding.INFO, "keeping original additional fields: no enrichment keys to add");
            }

            return;
        }

        // context map already included via properties
        if (isPropertiesSupplier.getAsBoolean()) {
            // When properties are included, the context map is already written out. Adding
            // ${ctx:...} fields as well would emit the same values twice.
            if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
                Logger.logDebug("logenrich ", Logger.Padding.INFO, "keeping original additional fields: contextMap already included via properties");
            }

            return;
        }

        // add new key-value pairs to amendedAdditionalFields
        List<KeyValuePair> amendedAdditionalFields;
        // Null additional fields are treated as an empty list.
        if (additionalFieldsSupplier.get() == null) {
            amendedAdditionalFields = new ArrayList<>();
        } else {
            // The array is copied into an ArrayList because the list from Arrays.asList is
            // fixed-size and could not take new fields.
            amendedAdditionalFields = new ArrayList<>(Arrays.asList(additionalFieldsSupplier.get()));
        }

        for (String enrichmentKey : enrichmentKeys) {
            // An existing field with the same key is kept as is. For example, with existing
            // [trace_id] and keys [trace_id, span_id], only span_id is added, with the value
            // "${ctx:span_id}".
            if (amendedAdditionalFields.stream().noneMatch(field -> field.getKey().equals(enrichmentKey))) {
                amendedAdditionalFields.add(new KeyValuePair(enrichmentKey, "${ctx:" + enrichmentKey + "}"));

                if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
                    Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS, "added '%s' to additional fields", enrichmentKey);
                }
            } else {
                if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
                    Logger.logDebugF("logenrich ", Logger.Padding.INFO, "additional fields already contain '%s'", enrichmentKey);
                }
            }
        }

        if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF("logenrich ", Logger.Padding.INFO, "amended additional fields: %s", amendedAdditionalFields);
        }

        // set modified additional fields on the respective Builder/Layout
        additionalFieldsConsumer.accept(amendedAdditionalFields.toArray(new KeyValuePair[0]));
    }

    /**
     * This is a static utility class, so it has no instances.
     */
    private Log4j2IntrospectionUtils() {
    }
}
