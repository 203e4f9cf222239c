/*
 * Rewrites the otel.javaagent.exclude-classes property so its list also contains the agent's own
 * package pattern. Any other property name passes through unchanged.
 */
package com.dynatrace.agent.introspection.span.opentelemetry_agent;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OpenTelemetryAgentUtils {

    private static final String EXCLUDED_DYNATRACE_PACKAGE_PATTERN = "com.dynatrace.agent.*";

    private OpenTelemetryAgentUtils() {
        // should never be called
    }



    /**
     * Example: ["x.*"] becomes an unmodifiable ["x.*", pattern]. A null list, or a list that
     * already holds the pattern, is returned as is, so the pattern is never added twice. The copy
     * leaves the caller's list unmodified.
     */
    public static List<String> excludeOneAgentPackage(String propertyName, List<String> propertyList) {
        if ("otel.javaagent.exclude-classes".equals(propertyName)) {
            if (propertyList == null || propertyList.contains(EXCLUDED_DYNATRACE_PACKAGE_PATTERN)) {
                if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                    Logger.logDebug("opentel   ",
                                    "ExcludeOneAgentPackage otel.javaagent.exclude-classes: unmodified value: " + propertyList
                    );
                }
            } else {
                final List<String> excluded = new ArrayList<String>(propertyList);
                excluded.add(EXCLUDED_DYNATRACE_PACKAGE_PATTERN);
                if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                    Logger.logDebug("opentel   ",
                                    "ExcludeOneAgentPackage otel.javaagent.exclude-classes: modified value: " + excluded
                    );
                }
                return Collections.unmodifiableList(excluded);
            }
        }
        return propertyList;
    }

}
