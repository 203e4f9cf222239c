/*
 * Reports Akka versions to the technology detection utilities, once each for the actor system, the
 * HTTP client and the HTTP server. The system version arrives as a string from the caller. The
 * HTTP versions are read from a jar manifest found through the class loader of a given class and
 * picked by its Implementation-Title. Three static flags stop repeat reports, and the HTTP paths
 * set their flag even when detection throws.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

import java.util.jar.Attributes;

/**
 * handle version detection of akka http client/server and system actors
 */
public final class AkkaVersionDetection {

    /**
     * Each flag only ever goes from false to true and is never reset, so each kind of report
     * happens at most once.
     */
    private static boolean akkaSystemVersionDetected = false;
    private static boolean akkaHttpClientVersionDetected = false;
    private static boolean akkaHttpServerVersionDetected = false;

    public static void detectAkkaSystemVersion(String version) {
        if (akkaSystemVersionDetected) {
            return;
        }

        TechnologyDetectionIntrospectionUtils.reportDetectedVersion(
                ProcessGroupTechType.AKKA,
                version,
                "system"
        );

        // The flag is set only after the report returns, so if reporting throws, a later call
        // tries again.
        akkaSystemVersionDetected = true;
    }

    public static void logAkkaVersionDetectionException(Throwable t) {
        TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.AKKA, t);
    }

    public static void detectAkkaHttpClient(Class<?> httpClass) {
        // A null class returns without setting the flag, which leaves detection open for a later
        // call with a real class.
        if (akkaHttpClientVersionDetected || httpClass == null) {
            return;
        }

        try {
            String vers = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(
                    httpClass.getClassLoader(),
                    new ManifestVersionDetectorPredicate() {

                        @Override
                        public String getVersion(Attributes mainAttributes) {
                            return mainAttributes.getValue("Implementation-Version");
                        }

                        @Override
                        public boolean checkManifest(Attributes mainAttributes) {
                            // A missing title becomes empty and never matches; lowercasing makes
                            // the check case-insensitive, so a title of Akka-HTTP matches.
                            String implementationTitle = StringUtils.nullToEmpty(
                                    mainAttributes.getValue("Implementation-Title")).toLowerCase();
                            return "akka-http".equals(implementationTitle);
                        }
                    }
            );

            TechnologyDetectionIntrospectionUtils.reportDetectedVersion(
                    ProcessGroupTechType.AKKA,
                    vers,
                    TechTypeEdition.HTTP_CLIENT
            );
        } catch (Throwable t) {
            logAkkaVersionDetectionException(t);
        } finally {
            // Set in finally, so a failed manifest lookup or report still ends client detection
            // for good.
            akkaHttpClientVersionDetected = true;
        }
    }

    public static void detectAkkaHttpServer(Class<?> connectHttpClass) {
        if (akkaHttpServerVersionDetected || connectHttpClass == null) {
            return;
        }

        try {
            String vers = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(
                    connectHttpClass.getClassLoader(),
                    new ManifestVersionDetectorPredicate() {

                        @Override
                        public String getVersion(Attributes mainAttributes) {
                            return mainAttributes.getValue("Implementation-Version");
                        }

                        @Override
                        public boolean checkManifest(Attributes mainAttributes) {
                            String implementationTitle = StringUtils.nullToEmpty(
                                    mainAttributes.getValue("Implementation-Title")).toLowerCase();
                            // The server is told apart from the client by the core module's title,
                            // akka-http-core rather than akka-http.
                            return "akka-http-core".equals(implementationTitle);
                        }
                    }
            );

            TechnologyDetectionIntrospectionUtils.reportDetectedVersion(
                    ProcessGroupTechType.AKKA,
                    vers,
                    TechTypeEdition.HTTP_SERVER
            );
        } catch (Throwable t) {
            logAkkaVersionDetectionException(t);
        } finally {
            akkaHttpServerVersionDetected = true;
        }
    }

}
