/*
 * Finds the Log4j API version for a class and caches it through ClassValue, so the manifest is
 * read and reported once per class and later lookups return the stored string.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.util.classvalue.ClassValue;

import java.util.jar.Attributes;

@GraalNativeInitializeAtBuildTime
public class ApacheLog4jVersionDetection {

    private static final String EXPECTED_IMPLEMENTATION_TITLE = "Apache Log4j API";

    /**
     * Runs on the first get for a class. It builds a manifest detector that only accepts an
     * Implementation-Title exactly equal to "Apache Log4j API" and caches whatever
     * getAndReportVersion returns for that class.
     */
    private static final ClassValue<String> log4jVersion = new ClassValue<String>() {
        @Override
        protected String initialize(Class<?> cls) {
            ManifestVersionDetector versionDetector = new ManifestVersionDetector(ProcessGroupTechType.APACHE_LOG4J, new ManifestVersionDetectorPredicate() {
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Implementation-Version");
                }

                public boolean checkManifest(Attributes mainAttributes) {
                    return EXPECTED_IMPLEMENTATION_TITLE.equals(mainAttributes.getValue("Implementation-Title"));
                }
            });

            return versionDetector.getAndReportVersion(cls);
        }
    };


    public static String detectApacheLog4jVersion(Class<?> clazz) {
        return log4jVersion.get(clazz);
    }
}
