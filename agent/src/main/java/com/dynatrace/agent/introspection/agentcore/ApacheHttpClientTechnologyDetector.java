/*
 * Reports the Apache HttpClient version once for each client flavour: major version 3, 4 or 5,
 * sync or async. detectApacheHttpClient maps the async flag and major version to a Version
 * constant and skips constants already in a synchronized list shared by every caller of this
 * instance. Otherwise it builds a fresh detector for that flavour, runs it on the client class and
 * records the constant. Version 3 is read from the jar manifest, version 4 from a
 * version.properties resource and version 5 from Maven pom metadata.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;

class ApacheHttpClientTechnologyDetector {

    /**
     * Flavours already handled. A constant is added after performDetection returns, including when
     * that call only logged a failure, so failed flavours are not retried.
     */
    private final List<Version> detectedVersions = Collections.synchronizedList(new ArrayList<Version>());

    private enum Version {
        V3, V4_SYNC, V4_ASYNC, V5_SYNC, V5_ASYNC;

        /**
         * The async flag is ignored for major version 3, so get(true, 3) gives V3. Unknown majors
         * such as 6 give null, and detectApacheHttpClient then does nothing.
         */
        static Version get(boolean async, int majorVersion) {
            switch (majorVersion) {
                case 3: return V3;
                case 4: return async ? V4_ASYNC : V4_SYNC;
                case 5: return async ? V5_ASYNC : V5_SYNC;
                default: return null;
            }
        }
    }

    public void detectApacheHttpClient(final Class<?> httpClientClass, final boolean async, final int majorVersion) throws Exception {
        if (httpClientClass == null) {
            return;
        }

        Version version = Version.get(async, majorVersion);
        if (version != null && !detectedVersions.contains(version)) {
            getDetector(version).performDetection(httpClientClass);
            detectedVersions.add(version);
        }
    }

    /**
     * A new detector is built on every call, so its own once-only flag covers just this single
     * use; the detectedVersions list is what prevents repeats across calls.
     */
    private BaseVersionDetector<Class<?>> getDetector(Version version) {
        switch (version) {
            case V3: return apacheHttpClient3Detector();
            case V4_SYNC: return apacheHttpClient4Detector(false);
            case V4_ASYNC: return apacheHttpClient4Detector(true);
            case V5_SYNC: return apacheHttpClient5Detector(false);
            case V5_ASYNC: return apacheHttpClient5Detector(true);
            default: return null;
        }
    }

    /**
     * Version 3 is always reported as the sync tech type. Its version is the manifest's
     * Implementation-Version when the lowercased Implementation-Title contains either marker.
     */
    private BaseVersionDetector<Class<?>> apacheHttpClient3Detector() {
        return new ManifestVersionDetector(
                ProcessGroupTechType.APACHE_HTTP_CLIENT_SYNC,
                new ManifestVersionDetectorPredicate() {

                    public String getVersion(Attributes mainAttributes) {
                        return mainAttributes.getValue("Implementation-Version");
                    }

                    public boolean checkManifest(Attributes mainAttributes) {
                        String implementationTitle = StringUtils.nullToEmpty(mainAttributes.getValue("Implementation-Title")).toLowerCase();
                        return implementationTitle.contains("org.apache.commons.httpclient") || implementationTitle.contains("commons lang");
                    }
                });
    }

    private BaseVersionDetector<Class<?>> apacheHttpClient4Detector(final boolean async) {
        return new BaseVersionDetector<Class<?>>() {

            @Override
            protected void performDetectionInternal(Class<?> httpClientClass) throws Throwable {
                String version = readVersion(httpClientClass);
                reportVersion(version);
            }

            private String readVersion(Class<?> httpClientClass) throws IOException {
                // Async 4.x client classes have ".nio" in their canonical name, for example a
                // class under org.apache.http.impl.nio.client, and take the nio client's
                // properties file. All others take the classic client's file.
                String versionPropertiesPath = (httpClientClass.getCanonicalName().contains(".nio"))
                        ? "org/apache/http/nio/client/version.properties"
                        : "org/apache/http/client/version.properties";

                // A missing resource yields null, which reportVersion below replaces with "4.x".
                InputStream is = httpClientClass.getClassLoader().getResourceAsStream(versionPropertiesPath);
                if (is != null) {
                    try {
                        Properties props = new Properties();
                        props.load(is);
                        return props.getProperty("info.release");
                    } finally {
                        is.close();
                    }
                }
                return null;
            }

            @Override
            boolean matches(Class<?> detectionItem) {
                return detectionItem != null;
            }

            @Override
            protected ProcessGroupTechType getProcessGroupTechType() {
                return ApacheHttpClientTechnologyDetector.getTechType(async);
            }

            @Override
            protected void reportVersion(String version) {
                // When no release value was found, "4.x" is reported so the tech type still
                // appears with a generic major version.
                if (StringUtils.isNullOrEmpty(version)) {
                    version = "4.x";
                }
                super.reportVersion(version);
            }
        };
    }

    /**
     * Version 5 is looked up in the Maven pom metadata for groupId
     * org.apache.httpcomponents.client5 and artifactId httpclient5.
     */
    private BaseVersionDetector<Class<?>> apacheHttpClient5Detector(final boolean async) {
        return new MavenPomVersionDetector(
                getTechType(async),
                "org.apache.httpcomponents.client5",
                "httpclient5");
    }

    private static ProcessGroupTechType getTechType(boolean async) {
        return async ? ProcessGroupTechType.APACHE_HTTP_CLIENT_ASYNC : ProcessGroupTechType.APACHE_HTTP_CLIENT_SYNC;
    }
}
