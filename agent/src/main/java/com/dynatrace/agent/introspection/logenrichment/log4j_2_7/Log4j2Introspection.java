/*
 * Carries out the Log4j2 log enrichment hooks once the wrapper's guards have passed: decorating
 * the context data injector, extending a layout pattern, forcing the layout 'properties' flag on,
 * and enriching a layout builder. The pattern and layout steps read their enrichment keys and
 * settings from the shared LogEnrichmentSensor.
 */
package com.dynatrace.agent.introspection.logenrichment.log4j_2_7;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.agentcore.ApacheLog4jVersionDetection;
import com.dynatrace.agent.introspection.logenrichment.LogEnrichmentSensor;
import com.dynatrace.agent.introspection.logenrichment.LogPattern;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.core.ContextDataInjector;

public final class Log4j2Introspection {
	private static final String LOG_PREFIX = "logenrich ";

	public ContextDataInjector DecorateContextDataInjector(ContextDataInjector injector) {
		return DynatraceContextDataInjector.decorate(injector);
	}

	/**
	 * When unstructured enrichment is disabled, the pattern is returned unchanged; otherwise a
	 * pattern fragment is built from the metadata enrichment keys and merged into it by
	 * LogPattern.adaptPattern.
	 */
	public String AdaptLogPattern(String pattern) {
		if (!LogEnrichmentSensor.get().isUnstructuredLogEnrichmentEnabled()) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug(
					LOG_PREFIX, Logger.Padding.ABORT,
					"will not auto-adapt log pattern: unstructured log enrichment is disabled"
				);
			}

			return pattern;
		}

		String enrichmentPattern = LogPattern.buildUnstructuredLog4jEnrichmentPattern(
			LogEnrichmentSensor.get().getMetadataEnrichmentKeys()
		);

		String adaptedPattern = LogPattern.adaptPattern(pattern, enrichmentPattern);
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			// This equality check only selects the debug message; the adapted pattern is returned
			// either way.
			if (adaptedPattern.equals(pattern)) {
				Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "returning original pattern");
			} else {
				Logger.logDebugF(LOG_PREFIX, Logger.Padding.SUCCESS, "adapted pattern to '%s'", adaptedPattern);
			}
		}
		return adaptedPattern;
	}

	/**
	 * The argument only decides whether a debug message is written; the result is true whatever is
	 * passed in.
	 */
	public boolean EnableProperties(boolean propertiesEnabled) {
		if (!propertiesEnabled && DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebug(LOG_PREFIX, Logger.Padding.INFO, "'properties' is false: setting it to true");
		}

		// 'properties' is always enabled so that the context data is included in the layout.
		return true;
	}

	public void EnrichLayout(Object layoutBuilder) throws InvocationTargetException, IllegalAccessException,
			ClassNotFoundException {
		// LogManager is loaded through the layout builder's own class loader, without initialising
		// it, so the version detected is that of the Log4j copy the layout belongs to.
		final String log4jVersion = ApacheLog4jVersionDetection.detectApacheLog4jVersion(
			Class.forName("org.apache.logging.log4j.LogManager", false, layoutBuilder.getClass().getClassLoader())
		);
		Log4j2IntrospectionUtils.enrichLayout(LogEnrichmentSensor.get().getEnrichmentKeys(), layoutBuilder, log4jVersion);
	}
}
