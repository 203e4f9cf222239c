/*
 * Reports the reactor-core version once, via a ManifestVersionDetector that accepts only manifests
 * whose Implementation-Title is exactly "reactor-core" and returns their Implementation-Version.
 */
package com.dynatrace.agent.introspection.agentcore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;

public class ReactorCoreVersionDetection {
	private static final AtomicBoolean versionDetected = new AtomicBoolean(false);

	public static void detectReactorCoreVersion(Class<?> clazz) {
		// The flag is set before detection, so there is a single attempt per process even if it
		// finds nothing.
		if (versionDetected.compareAndSet(false, true)) {
			final ManifestVersionDetector detector = new ManifestVersionDetector(
					ProcessGroupTechType.REACTOR_CORE,
					new ManifestVersionDetectorPredicate() {

						@Override
						public String getVersion(Attributes mainAttributes) {
							return mainAttributes.getValue("Implementation-Version");
						}

						@Override
						public boolean checkManifest(Attributes mainAttributes) {
							return "reactor-core".equals(mainAttributes.getValue("Implementation-Title"));
						}
					});

			detector.performDetection(clazz);
		}
	}
}
