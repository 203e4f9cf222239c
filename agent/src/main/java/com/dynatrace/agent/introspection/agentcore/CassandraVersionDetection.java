/*
 * Detects Cassandra client and server versions. Each public method creates its detector lazily in
 * a static field on the first call and reuses it, so that detector's once-only flag turns later
 * calls into no-ops. The client side reads the DataStax driver's manifest with the CLIENT edition.
 * The server side reads version.properties with the server edition and falls back to reporting the
 * tech type alone.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

import java.io.InputStream;
import java.util.Properties;
import java.util.jar.Attributes;

public class CassandraVersionDetection {

    /**
     * Created on first use by the matching method and kept for the life of the class, which
     * carries the detected state.
     */
    private static ManifestVersionDetector clientVersionDetector = null;
    private static BaseVersionDetector<Class<?>> serverVersionDetector = null;

    public static void detectCassandraClientVersion(Class<?> sessionClass) {
        if (clientVersionDetector == null) {
            clientVersionDetector = new ManifestVersionDetector(ProcessGroupTechType.CASSANDRA, new ManifestVersionDetectorPredicate() {
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Bundle-Version");
                }

                public boolean checkManifest(Attributes mainAttributes) {
                    String bundlename = StringUtils.nullToEmpty(mainAttributes.getValue("Bundle-Name")).toLowerCase();
                    // After lowercasing, the bundle name must contain both "datastax" and "java
                    // driver" and must not contain "shaded". For example, "DataStax Java Driver
                    // Core" matches, while "DataStax Java Driver Core Shaded" is rejected.
                    return bundlename.contains("datastax") && bundlename.contains("java driver") && !bundlename.contains("shaded");
                }
            }, TechTypeEdition.CLIENT);
        }

        clientVersionDetector.performDetection(sessionClass);
    }

    public static void detectCassandraServerVersion(Class<?> daemonClass) {
        if (serverVersionDetector == null) {
            serverVersionDetector = new BaseVersionDetector<Class<?>>() {

                @Override
                boolean matches(Class<?> detectionItem) {
                    return detectionItem != null;
                }

                @Override
                protected void performDetectionInternal(Class<?> detectionItem) throws Throwable {
                    // The leading slash resolves the path from the class-path root rather than
                    // from the daemon class's package.
                    InputStream is = detectionItem.getResourceAsStream("/org/apache/cassandra/config/version.properties");
                    if (is != null) {
                        try {
                            Properties props = new Properties();
                            props.load(is);
                            // A missing CassandraVersion key gives null, which is reported as the
                            // tech type without a version.
                            reportVersion(props.getProperty("CassandraVersion"));
                        } finally {
                            is.close();
                        }
                    } else {
                        reportTechType();
                    }
                }

                @Override
                protected ProcessGroupTechType getProcessGroupTechType() {
                    return ProcessGroupTechType.CASSANDRA;
                }

                @Override
                protected String getEdition() {
                    return TechTypeEdition.SERVER.getEditionString();
                }
            };
        }

        serverVersionDetector.performDetection(daemonClass);
    }
}
