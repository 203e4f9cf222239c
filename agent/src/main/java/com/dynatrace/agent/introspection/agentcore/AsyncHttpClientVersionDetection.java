/*
 * Reports the AsyncHttpClient version once the first call has finished, and later calls return at
 * once. Major versions below 2 read Bundle-Version from a manifest whose Bundle-Name is
 * "asynchronous http client". Versions 2 and up read either the Play standalone WS manifest or the
 * Maven pom for org.asynchttpclient:async-http-client. Both paths use the client object's class
 * loader and report under ASYNC_HTTP_CLIENT.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

import java.util.jar.Attributes;

public final class AsyncHttpClientVersionDetection {
    private AsyncHttpClientVersionDetection() {}

    /**
     * Process-wide guard. It is set in the finally block, so a null client, a failed lookup or a
     * missing version still stops further attempts.
     */
    private static boolean asyncHttpClientVersionDetected = false;

    public static void detectAsyncHttpClientVersion(int majorVersion, Object httpClient) {
        if (asyncHttpClientVersionDetected) {
            return;
        }
        try {
            // For example, majorVersion 1 (or 0) takes the 1.x manifest path, while 2 and 3 take
            // the 2.x path.
            if (majorVersion < 2) {
                version1xDetection().performDetection(httpClient);
            } else {
                version2xDetection().performDetection(httpClient);
            }
        } finally {
            asyncHttpClientVersionDetected = true;
        }
    }

    private static BaseVersionDetector<Object> version1xDetection() {
        return new BaseVersionDetector<Object>() {
            @Override
            protected void performDetectionInternal(Object httpClient) throws Throwable {
                String versionFromManifest = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(httpClient.getClass().getClassLoader(), new ManifestVersionDetectorPredicate() {
                    public String getVersion(Attributes mainAttributes) {
                        return mainAttributes.getValue("Bundle-Version");
                    }

                    public boolean checkManifest(Attributes mainAttributes) {
                        // The bundle name is lowercased and must match exactly, so "Asynchronous
                        // Http Client" matches but a name with any extra text does not.
                        String bundle_name = StringUtils.nullToEmpty(mainAttributes.getValue("Bundle-Name")).toLowerCase();
                        return "asynchronous http client".equals(bundle_name);
                    }
                });
                reportVersion(versionFromManifest);
            }

            @Override
            boolean matches(Object httpClient) {
                return httpClient != null;
            }

            @Override
            protected ProcessGroupTechType getProcessGroupTechType() {
                return ProcessGroupTechType.ASYNC_HTTP_CLIENT;
            }
        };
    }

    private static BaseVersionDetector<Object> version2xDetection() {
        return new BaseVersionDetector<Object>() {
            @Override
            protected void performDetectionInternal(Object httpClient) throws Throwable {
                String version;
                // A client class whose canonical name contains "play" is read from the manifest
                // titled "play-ahc-ws-standalone" instead of the Maven pom.
                if (httpClient.getClass().getCanonicalName().contains("play")) {
                    version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(httpClient.getClass().getClassLoader(), new ManifestVersionDetectorPredicate() {
                        public String getVersion(Attributes mainAttributes) {
                            return mainAttributes.getValue("Implementation-Version");
                        }

                        public boolean checkManifest(Attributes mainAttributes) {
                            String implementationTitle = StringUtils.nullToEmpty(mainAttributes.getValue("Implementation-Title")).toLowerCase();
                            return "play-ahc-ws-standalone".equals(implementationTitle);
                        }
                    });
                } else {
                    version = TechnologyDetectionIntrospectionUtils.readVersionFromMavenPom(httpClient.getClass().getClassLoader(), "org.asynchttpclient", "async-http-client");
                }

                reportVersion(version);
            }

            @Override
            boolean matches(Object httpClient) {
                return httpClient != null;
            }

            @Override
            protected ProcessGroupTechType getProcessGroupTechType() {
                return ProcessGroupTechType.ASYNC_HTTP_CLIENT;
            }
        };
    }
}
