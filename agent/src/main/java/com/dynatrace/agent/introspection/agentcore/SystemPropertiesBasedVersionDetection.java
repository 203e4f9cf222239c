/*
 * Runs string-based detectors against system properties. Each map key names a property, and its
 * value goes to the detector registered under that key: the WebSphere install root and the Java
 * class path. detectVersions does this once per process. getProperties can be overridden to supply
 * other properties.
 */
package com.dynatrace.agent.introspection.agentcore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Allows to detect the versions of the following technologies using
 * <code>System#getProperties()</code>:
 * <ul>
 * <li>Websphere</li>
 * <li>Java classpath</li>
 * </ul>
 *
 */
public class SystemPropertiesBasedVersionDetection {

    /**
     * Set only after doVersionDetection returns. An exception thrown out of detection leaves it
     * false, so the next call tries again.
     */
    private static boolean VERSION_DETECTION_COMPLETED = false;

    final Map<String, BaseVersionDetector<String>> versionDetectors;

    SystemPropertiesBasedVersionDetection() {
        Map<String, BaseVersionDetector<String>> detectors = new HashMap<String, BaseVersionDetector<String>>();
        detectors.put("was.install.root", new WebsphereVersionDetection());
        detectors.put("java.class.path", new ClassPathBasedTechnologyDetection());
        // HashMap order is unspecified, so the two detectors may run in either order.
        versionDetectors = Collections.unmodifiableMap(detectors);
    }

    public static void detectVersions() {
        if (!VERSION_DETECTION_COMPLETED) {
            new SystemPropertiesBasedVersionDetection().doVersionDetection();
        }
        VERSION_DETECTION_COMPLETED = true;
    }

    final void doVersionDetection() {
        for (Map.Entry<String, BaseVersionDetector<String>> entry : versionDetectors.entrySet()) {
            // A property that is not set yields null, which is still passed on, so each detector
            // must handle null input; ScalaVersionDetection's matches checks for it.
            String propertyValue = getProperties().getProperty(entry.getKey());
            entry.getValue().performDetection(propertyValue);
        }
    }

    protected Properties getProperties() {
        return System.getProperties();
    }
}
