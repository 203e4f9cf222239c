package com.dynatrace.agent.introspection.agentcore;

import static com.dynatrace.agent.introspection.agentcore.ProcessGroupTechType.OPEN_TELEMETRY;
import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.reportDetectedVersion;
import static com.dynatrace.agent.util.StringUtils.isNullOrEmpty;

import com.dynatrace.agent.Logger;

/**
 * Detect OpenTelemetry agent by trying to load the {@code OpenTelemetryAgent}
 * class from the OpenTelemetry Java agent.
 */
public class OpenTelemetryVersionDetection {

	public static void detect() {
		try {
			// Resolved through this class's own loader, so the agent is found only when visible
			// from there.
			Class<?> openTelemetryAgent = Class.forName("io.opentelemetry.javaagent.OpenTelemetryAgent");
			// getPackage() can return null. The resulting exception lands in the generic catch
			// below.
			String version = openTelemetryAgent.getPackage().getImplementationVersion();

			if (isNullOrEmpty(version)) {
				// The agent's presence is still reported when its manifest has no version.
				version = "Unknown";

			}
			reportDetectedVersion(OPEN_TELEMETRY, version, "Java Agent");
		} catch (ClassNotFoundException ignore) {
			// nothing to do if the OpenTelemetry agent is not present.
		} catch (Throwable throwable) {
			Logger.logExceptionWithStackTrace(
					Logger.LogLevel.SEVERE, "agent     ",
					"Internal error while detecting OpenTelemetry agent version",
					throwable);
		}
	}

}
