/*
 * Reports the Logback classic version at most once. The class is handed to a
 * ManifestVersionDetector whose predicate accepts only manifests with the exact Bundle-Name
 * "Logback Classic Module" and takes their Bundle-Version as the version.
 */
package com.dynatrace.agent.introspection.agentcore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;

public class QOSLogbackVersionDetection {
    private static final AtomicBoolean versionDetected = new AtomicBoolean(false);
    private static final String EXPECTED_BUNDLE_NAME = "Logback Classic Module";

    public static void detectQOSLogbackVersion(Class<?> clazz) {
        // The flag is flipped before detection runs. Only the first caller, across threads,
        // attempts detection, and an attempt that fails or finds nothing is never repeated.
        if (versionDetected.compareAndSet(false, true)) {
            final ManifestVersionDetector detector = new ManifestVersionDetector(
                    ProcessGroupTechType.QOS_LOGBACK,
                    new ManifestVersionDetectorPredicate() {

                        public String getVersion(Attributes mainAttributes) {
                            return mainAttributes.getValue("Bundle-Version");
                        }

                        public boolean checkManifest(Attributes mainAttributes) {
                            return EXPECTED_BUNDLE_NAME.equals(mainAttributes.getValue("Bundle-Name"));
                        }
                    });

            detector.performDetection(clazz);
        }
    }
}
