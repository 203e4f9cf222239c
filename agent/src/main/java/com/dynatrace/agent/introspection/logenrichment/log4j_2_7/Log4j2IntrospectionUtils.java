/*
 * Adds trace enrichment to a Log4j2 layout builder through reflection, so it works without
 * compile-time access to the builder's class. When enrichment keys exist and the builder's
 * 'properties' flag is off, it first tries to append one additional field per missing key. If that
 * is skipped or the accessors are missing, it turns 'properties' on instead. Missing reflective
 * methods end the attempt quietly with a debug message rather than an error.
 */
package com.dynatrace.agent.introspection.logenrichment.log4j_2_7;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.CollectionUtils;
import com.dynatrace.agent.util.Predicate;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.core.util.KeyValuePair;

public final class Log4j2IntrospectionUtils {
	private static final String LOG_PREFIX = "logenrich ";

	/**
	 * Matches an additional field whose key equals the enrichment key exactly; it is used to avoid
	 * adding a key the layout already defines.
	 */
	private static final class EnrichmentKeyPredicate implements Predicate<KeyValuePair> {
		private final String enrichmentKey;

		public EnrichmentKeyPredicate(String enrichmentKey) {
			this.enrichmentKey = enrichmentKey;
		}

		@Override
		public boolean matches(KeyValuePair field) {
			return field.getKey().equals(enrichmentKey);
		}
	}

	/*
	 * - if the 'properties' property is already set to true, we don't need to do anything.
	 * - except for log4j2 2.12.x, we try to add Dynatrace-specific log enrichment fields as additional fields.
	 * - if we can't add Dynatrace-specific log enrichment fields, we set 'properties' to true.
	 * */
	public static void enrichLayout(
		Collection<String> enrichmentKeys,
		Object layoutBuilder,
		String log4jVersion
	) throws InvocationTargetException, IllegalAccessException {
		// With no keys there is nothing to add, so the layout keeps its fields and its
		// 'properties' flag unchanged.
		if (enrichmentKeys.isEmpty()) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug(
					LOG_PREFIX, Logger.Padding.INFO, "keeping original additional fields: no enrichment keys to add"
				);
			}

			return;
		}

		final Class<?> layoutBuilderClass = layoutBuilder.getClass();

		final Method isPropertiesMethod = Reflection.findPublicMethod(layoutBuilderClass, "isProperties");
		if (isPropertiesMethod == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "not found 'isProperties' method");
			}

			return;
		}

		// The invoke result is cast to Boolean; a true value means the context map is already part
		// of the output, so no extra fields are needed.
		if ((Boolean) isPropertiesMethod.invoke(layoutBuilder)) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug(
					LOG_PREFIX, Logger.Padding.INFO,
					"keeping original additional fields: contextMap already included via properties"
				);
			}

			return;
		}

		// Versions starting with "2.12" never call tryAddLogEnrichmentFields, because of the
		// short-circuit; for example "2.12.1" goes straight to setProperties, while "2.17.0" tries
		// the fields and falls back only when that returns false.
		if ((!log4jVersion.startsWith("2.12") && tryAddLogEnrichmentFields(enrichmentKeys, layoutBuilder))
		) {
			return;
		}

		// The parameter is named by the primitive type "boolean" so that the
		// setProperties(boolean) overload is the one found.
		final Method setPropertiesMethod = Reflection.findPublicMethod(layoutBuilderClass, "setProperties",
			new String[]{"boolean"});
		if (setPropertiesMethod == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.ABORT, "not found 'setProperties' method");
			}

			return;
		}

		setPropertiesMethod.invoke(layoutBuilder, true);
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebug(LOG_PREFIX, Logger.Padding.SUCCESS, "set 'properties' to true");
		}
	}

	/**
	 * Adds a {@code ${ctx:key}} additional field for every enrichment key that is not present yet.
	 *
	 * @return false if the layout builder has no accessors for the additional fields
	 */
	private static boolean tryAddLogEnrichmentFields(
		Collection<String> enrichmentKeys,
		Object layoutBuilder
	) throws InvocationTargetException, IllegalAccessException {
		final Class<?> layoutBuilderClass = layoutBuilder.getClass();

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebug(
				LOG_PREFIX, Logger.Padding.INFO, "trying to add Dynatrace-specific log enrichment fields"
			);
		}

		// getAdditionalFields()
		final Method getAdditionalFieldsMethod = Reflection.findPublicMethod(layoutBuilderClass, "getAdditionalFields");
		if (getAdditionalFieldsMethod == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "not found 'getAdditionalFields' method");
			}

			return false;
		}

		// setAdditionalFields(KeyValuePair[])
		final Method setAdditionalFieldsMethod = Reflection.findPublicMethod(
			layoutBuilderClass, "setAdditionalFields", new String[]{"org.apache.logging.log4j.core.util.KeyValuePair[]"}
		);
		if (setAdditionalFieldsMethod == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "not found 'setAdditionalFields' method");
			}

			return false;
		}

		// getAdditionalFields() : [KeyValuePair]
		final KeyValuePair[] originalAdditionalFields =
			(KeyValuePair[]) getAdditionalFieldsMethod.invoke(layoutBuilder);

		// KeyValuePair[] => List<KeyValuePair>
		final List<KeyValuePair> amendedAdditionalFields;
		// A null field array from the builder is treated as an empty list.
		if (originalAdditionalFields == null) {
			amendedAdditionalFields = new ArrayList<KeyValuePair>();
		} else {
			// Copied into an ArrayList because the list returned by Arrays.asList has a fixed size
			// and add would fail.
			amendedAdditionalFields = new ArrayList<KeyValuePair>(Arrays.asList(originalAdditionalFields));
		}

		// amend to List<KeyValuePair>
		for (String enrichmentKey : enrichmentKeys) {
			// Keys the layout already defines are left as the user configured them; for example,
			// with keys [dt.trace_id, dt.span_id] and an existing dt.trace_id field, only
			// dt.span_id is added.
			if (CollectionUtils.noneOf(amendedAdditionalFields, new EnrichmentKeyPredicate(enrichmentKey))) {
				// The value is a ${ctx:...} lookup, which Log4j resolves for each event from its
				// context data, the map that DynatraceContextDataInjector fills.
				amendedAdditionalFields.add(new KeyValuePair(enrichmentKey, "${ctx:" + enrichmentKey + "}"));

				if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
					Logger.logDebugF(
						LOG_PREFIX, Logger.Padding.SUCCESS, "added '%s' to additional fields", enrichmentKey
					);
				}
			} else {
				if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
					Logger.logDebugF(LOG_PREFIX, Logger.Padding.INFO, "additional fields already contain '%s'", enrichmentKey);
				}
			}
		}
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF(
				LOG_PREFIX, Logger.Padding.INFO, "amended additional fields: %s",
				amendedAdditionalFields
			);
		}

		// setAdditionalFields(KeyValuePair[])
		setAdditionalFieldsMethod.invoke(layoutBuilder, new Object[]{amendedAdditionalFields.toArray(new KeyValuePair[0])});
		return true;
	}

	/**
	 * Static helpers only; no instances.
	 */
	private Log4j2IntrospectionUtils() {
	}
}
