/*
 * A single static instance, created on first use, reports the Elasticsearch version once. It reads
 * the version key of es-build.properties at the class-path root through the bootstrap object's
 * class. When that file is missing it falls back to the jar manifest, using itself as the manifest
 * predicate.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

import java.io.InputStream;
import java.util.Properties;
import java.util.jar.Attributes;

public class ElasticsearchVersionDetection extends BaseVersionDetector<Object> implements ManifestVersionDetectorPredicate {

    private static ElasticsearchVersionDetection versionDetection = null;

    public static void detectElasticSearch(Object bootstrap) {
        if (versionDetection == null) {
            versionDetection = new ElasticsearchVersionDetection();
        }

        versionDetection.performDetection(bootstrap);
    }

    @Override
    boolean matches(Object bootstrap) {
        return bootstrap != null;
    }

    @Override
    protected void performDetectionInternal(Object bootstrap) throws Throwable {

        // The lookup goes through the bootstrap object's class, so the properties file is found by
        // that class's loader from the class-path root.
        InputStream is = bootstrap.getClass().getResourceAsStream("/es-build.properties");
        if (is != null) {
            try {
                Properties props = new Properties();
                props.load(is);

                // A missing version key reports the tech type without a version.
                reportVersion(props.getProperty("version"));
            } finally {
                is.close();
            }
        } else {
            // The fallback detector is new and run once here. This instance supplies checkManifest
            // and getVersion.
            new ManifestVersionDetector(getProcessGroupTechType(), this).performDetection(bootstrap.getClass());
        }
    }

    @Override
    protected ProcessGroupTechType getProcessGroupTechType() {
        return ProcessGroupTechType.ELASTICSEARCH;
    }

    public boolean checkManifest(Attributes mainAttributes) {
        String implTitle = StringUtils.nullToEmpty(mainAttributes.getValue("Implementation-Title")).toLowerCase();
        // After lowercasing, the title must contain "org.elasticsearch#server" or
        // "org.elasticsearch#core"; the version then comes from Implementation-Version.
        return implTitle.contains("org.elasticsearch#server") || implTitle.contains("org.elasticsearch#core");
    }

    public String getVersion(Attributes mainAttributes) {
        return mainAttributes.getValue("Implementation-Version");
    }
}
