/*
 * Reports the Quarkus runtime version taken from the Implementation-Version of a manifest whose
 * lower-cased Implementation-Title equals "quarkus - core - runtime". No once-only flag is kept
 * here; every call is delegated to the one shared detector.
 */
package com.dynatrace.agent.introspection.agentcore;

import static com.dynatrace.agent.introspection.agentcore.ProcessGroupTechType.QUARKUS;
import static com.dynatrace.agent.util.StringUtils.nullToEmpty;

import java.util.jar.Attributes;

public final class QuarkusRuntimeVersionDetection {

	private static final BaseVersionDetector<Class<?>> detector = new ManifestVersionDetector(QUARKUS,
			new ManifestVersionDetectorPredicate() {
				public String getVersion(Attributes mainAttributes) {
					return mainAttributes.getValue("Implementation-Version");
				}

				public boolean checkManifest(Attributes mainAttributes) {
					// nullToEmpty stops a manifest without an Implementation-Title from throwing
					// on toLowerCase; such a manifest simply fails the check.
					String implementationTitle = nullToEmpty(mainAttributes.getValue("Implementation-Title"))
							.toLowerCase();
					return implementationTitle.equals("quarkus - core - runtime");
				}
			});

	public static void detectQuarkusRuntimeVersion(Class<?> clientClass) {
		detector.performDetection(clientClass);
	}

}
