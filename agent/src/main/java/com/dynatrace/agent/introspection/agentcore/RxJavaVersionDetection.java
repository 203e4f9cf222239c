/*
 * Reports the RxJava version once, via a ManifestVersionDetector that accepts manifests whose
 * Bundle-Name is exactly "rxjava" and returns their Bundle-Version.
 */
package com.dynatrace.agent.introspection.agentcore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;

public class RxJavaVersionDetection {
	private static final AtomicBoolean versionDetected = new AtomicBoolean(false);
	/**
	 * Compared exactly and case-sensitively, so a Bundle-Name of "RxJava" would not match.
	 */
	private static final String EXPECTED_BUNDLE_NAME = "rxjava";

	public static void detectRxJavaVersion(Class<?> clazz) {
		// Set before detection, so only the first call, from any thread, runs it.
		if (versionDetected.compareAndSet(false, true)) {
			final ManifestVersionDetector detector = new ManifestVersionDetector(
					ProcessGroupTechType.RXJAVA,
					new ManifestVersionDetectorPredicate() {

						@Override
						public String getVersion(Attributes mainAttributes) {
							return mainAttributes.getValue("Bundle-Version");
						}

						@Override
						public boolean checkManifest(Attributes mainAttributes) {
							return EXPECTED_BUNDLE_NAME.equals(mainAttributes.getValue("Bundle-Name"));
						}
					});

			detector.performDetection(clazz);
		}
	}
}
