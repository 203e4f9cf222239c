/*
 * Turns callbacks from instrumented points in application servers, frameworks, tracing APIs and
 * client libraries into technology version reports, or into logged failures when no version is
 * found. A version comes from one of three places: reflective reads of fields and methods on the
 * hooked object or class, jar manifest main attributes picked by an anonymous
 * ManifestVersionDetectorPredicate (checkManifest selects the manifest, getVersion extracts the
 * value), or a Maven pom. Many hooks only forward to a per-technology helper. Static flags,
 * AtomicBooleans and per-class values keep repeat calls from reporting twice and let one detection
 * affect another. Static getters expose some of these flags to other code.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;

import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.logVersionDetectionException;
import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed;
import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.readVersionFromMavenPom;
import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.reportDetectedVersion;

/**
 * Every field here is static, so all instances of this class share the detection flags and caches
 * below.
 */
@GraalNativeInitializeAtBuildTime
public final class TechnologyDetectionIntrospection {

    /**
     * Edition labels passed along with MongoDB client versions; they are also the keys for the
     * deduplication in detectMongoDbClientVersion.
     */
    private static final String MONGODB_DRIVER_SYNC = "driver-sync";
    private static final String MONGODB_DRIVER_ASYNC = "driver-async";
    private static final String MONGODB_DRIVER_CORE_ONLY = "driver-core-only";

    /**
     * Flags set once a detection hook has run, whether or not it found a version. They are never
     * reset. The Glassfish flag suppresses the Tomcat hook, the Mongo flags deduplicate editions,
     * and the WildFly, WebLogic and JBoss 6 flags are exposed through the static getters further
     * down.
     */
    private static boolean wasWebLogicDetected = false;
    private static boolean wasGlassfishDetected = false;
    private static boolean wasWildFlyDetected = false;
    private static boolean wasMongoDbSyncDetected = false;
    private static boolean wasMongoDbAsyncDetected = false;
    private static boolean wasMongoDbCoreDetected = false;
    private static boolean wasJBoss6Detected = false;

    /**
     * Reads a product name and a version and picks JBoss, JBoss EAP or WildFly. For example, name
     * "WildFly Full" gives WILDFLY and sets wasWildFlyDetected, "JBoss EAP" gives JBOSS_EAP, and
     * any other non-null name gives JBOSS. If both name and version stay null, techType stays null
     * and control falls through to the final failure log under JBOSS.
     */
    public void ProductConfigConstructorExit(Object thisObject) {
        String name = null;
        ProcessGroupTechType techType = null;
        try {
            // The third argument is the fallback value, so a missing "name" field yields null
            // rather than an exception.
            name = (String) Reflection.getFieldValue(thisObject, "name", null);
            String version = null;
            if (name == null) {
                // Only without a name is the static AS_VERSION field read, through the class
                // loader of the hooked object. A failure to load that class ends in the catch
                // block below.
                final Class<?> versionClass = thisObject.getClass().getClassLoader().loadClass("org.jboss.as.version.Version");
                version = (String) ReflectionFacade.getField(versionClass, "AS_VERSION").get(null);
            }
            // Falls back to the instance's own "version" field when AS_VERSION was not read or was
            // null.
            if (version == null) {
                version = (String) Reflection.getFieldValue(thisObject, "version", null);
            }

            // without a product name, the version decides between JBoss AS 7 and WildFly
            if (name == null && version != null) {
                // For example, "7.1.1.Final" maps to JBOSS and "10.0.0.Final" to WILDFLY; any
                // version not starting with "7" counts as WildFly.
                if (version.startsWith("7")) {
                    techType = ProcessGroupTechType.JBOSS;
                } else {
                    techType = ProcessGroupTechType.WILDFLY;
                    wasWildFlyDetected = true;
                }
            } else if (name != null) {
                if (!name.contains("WildFly")) {
                    if (name.contains("EAP")) {
                        techType = ProcessGroupTechType.JBOSS_EAP;
                    } else {
                        techType = ProcessGroupTechType.JBOSS;
                    }
                } else {
                    techType = ProcessGroupTechType.WILDFLY;
                    wasWildFlyDetected = true;
                }
            }

            // A named product with no version still has a techType, so it logs a failure under
            // that type rather than under JBOSS.
            if (techType != null) {
                if (version != null) {
                    TechnologyDetectionIntrospectionUtils.reportDetectedVersion(techType, version);
                } else {
                    TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(techType);
                }
                return;
            }
        } catch (Throwable t) {
            // A VirtualMachineError, such as an OutOfMemoryError, is rethrown rather than logged.
            // The same pattern recurs in the hooks below.
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.JBOSS, t);
            return;
        }
        TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.JBOSS);
    }

    /**
     * Builds a version from three getters on the hooked object and reports it as JBoss. Any
     * non-null part is enough: formatting a null Integer with %d prints "null", so major 6 with
     * minor and revision absent reports "6.null.null". Setting wasJBoss6Detected only happens on a
     * successful report.
     */
    public void ASVersionConstructorExit(Object thisObject) {
        try {
            final Integer major = (Integer) Reflection.getPropertyValue(thisObject, "getMajor", null);
            final Integer minor = (Integer) Reflection.getPropertyValue(thisObject, "getMinor", null);
            final Integer revision = (Integer) Reflection.getPropertyValue(thisObject, "getRevision", null);
            if (major != null || minor != null || revision != null) {
                final String versionString = String.format("%d.%d.%d", major, minor, revision);
                TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.JBOSS, versionString);
                wasJBoss6Detected = true;
                return;
            }
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            // Unlike the other hooks, an exception here is logged as a plain detection failure,
            // without the throwable.
            TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.JBOSS);
            return;
        }
        TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.JBOSS);
    }

    public void JettyServerDoStartExit(Object thisObject) {
        JettyVersionDetection.detectJettyHttpServer(thisObject);

    }

    public void JettyHttpClientSend(Class<?> jettyHttpClientClass, boolean jettyVersionClassAvailable) {
        JettyVersionDetection.detectJettyHttpClient(jettyHttpClientClass, jettyVersionClassAvailable);
    }

    /**
     * Reads Tomcat's version from the static ServerInfo.getServerNumber method, loaded through the
     * hooked object's class loader. It is skipped once GlassfishStartEnter has run, because that
     * hook sets wasGlassfishDetected in its finally block.
     */
    public void TomcatStartEnter(Object thisObject) {
        // the Glassfish version is reported by its own detection instead
        if (wasGlassfishDetected) {
            return;
        }
        try {
            Class<?> serverInfoClass = thisObject.getClass().getClassLoader().loadClass("org.apache.catalina.util.ServerInfo");
            Method getServerNumber = ReflectionFacade.getMethod(serverInfoClass, "getServerNumber");
            String serverNumber = (String) getServerNumber.invoke(null); // no args and a "static" method
            if (serverNumber != null) {
                TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.TOMCAT, serverNumber);
            } else {
                TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.TOMCAT);
            }
        } catch (NoSuchMethodException e) {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.TOMCAT, "unable to find the getServerNumber method");
            return;
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.TOMCAT, t);
        }
    }


    /**
     * The hooked object is not passed on; the helper is called without arguments.
     */
    public void NettyServerBootstrapDoBindEnter(Object thisObject) {
        NettyVersionDetection.NettyServerBootstrapDoBindEnter();
    }

    public void NettyHttpRequestDecoderConstructorEnter(Object thisObject) {
        NettyVersionDetection.detectNettyHttpServerVersion(thisObject);
    }
    public void NettyHttpClientOperationsExit(Object httpClientHandler){
        NettyVersionDetection.detectNettyHttpClientVersion(httpClientHandler);
    }

    // WebLogic technology detection
    public void WebLogicServerInitializeClassloaderExit() {
        String version = null;
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

            version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(contextClassLoader, new ManifestVersionDetectorPredicate() {
                @Override
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Implementation-Version");
                }

                @Override
                public boolean checkManifest(Attributes mainAttributes) {
                    String title = mainAttributes.getValue("Implementation-Title");
                    return title != null && title.contains("WebLogic Server");
                }
            });
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.WEBLOGIC, t);
            return;
        } finally {
            // Runs on success, on failure and on the early return in the catch block, so WebLogic
            // counts as detected even when no version was read.
            wasWebLogicDetected = true;
        }

        if (version != null) {
            TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.WEBLOGIC, version);
        } else {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.WEBLOGIC);
        }

    }

    /**
     * Tries the static field full_version on the GlassFish Version class first, then the static
     * method getVersionNumber. The finally block sets wasGlassfishDetected even when both fail or
     * throw, so TomcatStartEnter stays silent from then on.
     */
    public void GlassfishStartEnter(Object thisObject) {
        try {
            ClassLoader classLoader = thisObject.getClass().getClassLoader();
            Class<?> versionClass = classLoader.loadClass("com.sun.appserv.server.util.Version");
            String version;
            version = (String) Reflection.getFieldValue(null, "full_version", versionClass, null);
            if (version == null) {
                version = (String) Reflection.invokeMethod(versionClass, "getVersionNumber");
            }
            if (version != null) {
                TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.GLASSFISH, version);
            } else {
                TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.GLASSFISH, "Version class has no field full_version or method getVersionNumber");
            }
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.GLASSFISH, t);
        } finally {
            wasGlassfishDetected = true;
        }
    }

    // Play Framework technology detection
    public void PlayStartEnter(Object application) {
        String version = null;
        try {
            version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(application.getClass().getClassLoader(), new ManifestVersionDetectorPredicate() {
                @Override
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Implementation-Version");
                }

                @Override
                public boolean checkManifest(Attributes mainAttributes) {
                    String vendor = mainAttributes.getValue("Implementation-Vendor");
                    String title = mainAttributes.getValue("Implementation-Title");
                    return vendor != null && title != null && vendor.equals("com.typesafe.play") && title.equals("Play");
                }
            });
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.PLAY, t);
            return;
        }

        if (version != null) {
            TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.PLAY, version);
        } else {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.PLAY);
        }
    }

    //Mongodb clients detection
    public void MongoConstructorEnter(Object mongo) {
        String edition = mongo.getClass().getName().startsWith("com.mongodb.async.client") ? MONGODB_DRIVER_ASYNC : MONGODB_DRIVER_SYNC;
        detectMongoDbClientVersion(mongo, edition);
    }

    /**
     * Buffer providers come from the core driver, so these calls are tagged driver-core-only and
     * are reported only while no other edition has been seen.
     */
    public void MongoBufferProviderConstructorEnter(Object bufferProvider) {
        detectMongoDbClientVersion(bufferProvider, MONGODB_DRIVER_CORE_ONLY);
    }

    /**
     * Only the version is reported, under TIBCO without an edition; the component argument is not
     * passed on.
     */
    public void TibcoPeVersionConstructorExit(String component, String version) {
        TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.TIBCO, version);
    }

    /**
     * Reads product.name and product.version from a configuration map and reports the name as the
     * edition. Input that is not a Map, null included, logs the "configuration is null" message. A
     * map missing either key logs the whole map.
     */
    public void TibcoStartCommandConfigureExit(Object configurationObj) {
        try {
            if (configurationObj instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, String> configuration = (Map<String, String>) configurationObj;
                String component = configuration.get("product.name");
                String version = configuration.get("product.version");
                if ((component != null) && (version != null)) {
                    TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.TIBCO, version, component);
                } else {
                    TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.TIBCO, String.format("exepected properties not found. configuration=%s", configuration));
                }
            } else {
                TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.TIBCO, "configuration is null");
            }
        } catch (Throwable t) {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.TIBCO, t);
        }
    }

    public void AkkaStaticConstructorExit(String version) {
        AkkaVersionDetection.detectAkkaSystemVersion(version);
    }

    /**
     * The version comes from the manifest selected in detectApacheSolrServerVersion and is
     * reported as it is returned, without a null check here.
     */
    public void ApacheSolrStaticConstructorExit(Class<?> apacheSolrCoreClass) {
        try {
            String version = detectApacheSolrServerVersion(apacheSolrCoreClass);
            TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.APACHE_SOLR, version);
        } catch (Throwable t) {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.APACHE_SOLR, t);
        }
    }

    /**
     * Works like the Solr hook, using the Mule launcher manifest from detectMuleEsbVersion.
     */
    public void MuleEsbStaticConstructorExit(Class<?> muleContainerClass) {
        try {
            String version = detectMuleEsbVersion(muleContainerClass);
            TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.MULE_ESB, version);
        } catch (Throwable t) {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.MULE_ESB, t);
        }
    }

    public void logAkkaException(final Throwable t) {
        AkkaVersionDetection.logAkkaVersionDetectionException(t);
    }

    public void DetectAkkaHttpClient(final Class<?> httpClass) {
        AkkaVersionDetection.detectAkkaHttpClient(httpClass);
    }

    public void DetectAkkaHttpServer(final Class<?> connectHttpClass) {
        AkkaVersionDetection.detectAkkaHttpServer(connectHttpClass);
    }

    /**
     * Only a true flag triggers detection. The static Build.getVersion method is called only if
     * Reflection.findMethod returns it. A non-String or absent result leaves version null, and
     * that null is still reported with the edition name.
     */
    public void WebmethodsServerSetRunning(boolean flag) {
        try {
            if (flag) {
                String version = null;

                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                Class<?> classBuild = classLoader.loadClass("com.wm.app.b2b.server.Build");
                Method getVersionMethod = Reflection.findMethod(classBuild, "getVersion");
                if (getVersionMethod != null) {
                    Object objVersion = getVersionMethod.invoke(null);
                    if (objVersion instanceof String) {
                        version = (String) objVersion;
                    }
                }

                TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.WEBMETHODS_IS, version, "webMethods Integration Server");
            }
        } catch (Throwable t) {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.WEBMETHODS_IS, t);
        }
    }

    /**
     * Read-only views of flags set by the hooks above. Each is false until its hook has run at
     * least once.
     */
    public static boolean wasWildFlyDetected() {
        return wasWildFlyDetected;
    }

    public static boolean wasWebLogicDetected() {
        return wasWebLogicDetected;
    }

    public static boolean wasJBoss6Detected() {
        return wasJBoss6Detected;
    }

    /**
     * The manifest must have Extension-Name exactly "org.apache.solr" and a Specification-Title
     * starting with "Apache Solr Search Server". The version is then read from
     * Specification-Version, not Implementation-Version.
     */
    private static String detectApacheSolrServerVersion(final Class<?> apacheSolrCoreClass) throws Exception {
        return TechnologyDetectionIntrospectionUtils.getVersionFromManifest(apacheSolrCoreClass.getClassLoader(), new ManifestVersionDetectorPredicate() {
            @Override
            public boolean checkManifest(Attributes mainAttributes) {
                String extensionName = mainAttributes.getValue("Extension-Name");
                String specificationTitle = mainAttributes.getValue("Specification-Title");
                return "org.apache.solr".equals(extensionName) && specificationTitle != null && specificationTitle.startsWith("Apache Solr Search Server");
            }

            @Override
            public String getVersion(Attributes mainAttributes) {
                return mainAttributes.getValue("Specification-Version");
            }
        });
    }

    /**
     * The title pattern allows a single digit, so "Mule 4 Launcher" matches while "Mule 10
     * Launcher" and "Mule Launcher" do not.
     */
    private static String detectMuleEsbVersion(final Class<?> muleContainerClass) throws Exception {
        return TechnologyDetectionIntrospectionUtils.getVersionFromManifest(muleContainerClass.getClassLoader(), new ManifestVersionDetectorPredicate() {
            @Override
            public boolean checkManifest(Attributes mainAttributes) {
                String implementationTitle = mainAttributes.getValue("Implementation-Title");
                return implementationTitle != null && implementationTitle.matches("Mule \\d Launcher");
            }

            @Override
            public String getVersion(Attributes mainAttributes) {
                return mainAttributes.getValue("Implementation-Version");
            }
        });
    }

    /**
     * Reports each edition at most once. driver-core-only is dropped once any edition has been
     * seen. For example, a sync client created first blocks every later core-only call. A
     * core-only call arriving first is reported, and a later sync client is still reported too.
     */
    private static void detectMongoDbClientVersion(Object mongoObject, String edition) {
        if (wasMongoDbSyncDetected && edition.equals(MONGODB_DRIVER_SYNC)) {
            return;
        }
        if (wasMongoDbAsyncDetected && edition.equals(MONGODB_DRIVER_ASYNC)) {
            return;
        }

        // do not report driver-core-only edition once any edition was detected
        if ((wasMongoDbSyncDetected || wasMongoDbAsyncDetected || wasMongoDbCoreDetected) && edition.equals(MONGODB_DRIVER_CORE_ONLY)){
            return;
        }

        String version = null;
        try {
            // Any of the three bundle names counts, so the edition label comes from the caller
            // rather than from the manifest that matched.
            version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(mongoObject.getClass().getClassLoader(), new ManifestVersionDetectorPredicate() {
                @Override
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Bundle-Version");
                }

                @Override
                public boolean checkManifest(Attributes mainAttributes) {
                    String symbolicName = mainAttributes.getValue("Bundle-SymbolicName");
                    return symbolicName != null && (symbolicName.equals("org.mongodb.driver-core") ||
                            symbolicName.equals("org.mongodb.mongo-java-driver") ||
                            symbolicName.equals("org.mongodb.driver-async"));
                }
            });
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.MONGODB_CLIENT, t);
            return;
        } finally {
            if (edition.equals(MONGODB_DRIVER_SYNC)) {
                wasMongoDbSyncDetected = true;
            } else if (edition.equals(MONGODB_DRIVER_ASYNC)) {
                wasMongoDbAsyncDetected = true;
            } else if (edition.equals(MONGODB_DRIVER_CORE_ONLY)) {
                wasMongoDbCoreDetected = true;
            }
        }

        if (version != null) {
            TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.MONGODB_CLIENT, version, edition);
        } else {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.MONGODB_CLIENT);
        }
    }

    /**
     * Like the WebLogic hook, this searches the thread context class loader's manifests, here for
     * a title containing "linkerd".
     */
    public void LinkerdMainEnter() {
        String version = null;
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

            version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(contextClassLoader, new ManifestVersionDetectorPredicate() {
                @Override
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Implementation-Version");
                }

                @Override
                public boolean checkManifest(Attributes mainAttributes) {
                    String title = mainAttributes.getValue("Implementation-Title");
                    return title != null && title.contains("linkerd");
                }
            });
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.LINKERD, t);
            return;
        }

        if (version != null) {
            TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.LINKERD, version);
        } else {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.LINKERD);
        }
    }

    /**
     * Prefix check on the version string: "0.33.0" and "0.31.2" pass, while "0.30.0" and "1.0.0"
     * do not. The result goes to the report as a separate flag.
     */
    private static boolean isSupportedOpenTracingVersion(String version) {
        return version.startsWith("0.33") || version.startsWith("0.32") || version.startsWith("0.31");
    }

    /**
     * Computes the OpenTracing version for a given Tracer interface class from the
     * io.opentracing:opentracing-api pom visible to its class loader. Each computation also
     * reports the version, so the report is made from inside initialize rather than by the
     * callers.
     */
    private static final com.dynatrace.agent.util.classvalue.ClassValue<String> opentracingVersion = new com.dynatrace.agent.util.classvalue.ClassValue<String>() {

         @Override
        protected String initialize(Class<?> cls) {
             try {
                 String version = readVersionFromMavenPom(cls.getClassLoader(), "io.opentracing", "opentracing-api");
                 // A missing pom becomes an empty string, which is still reported and returned.
                 // Only an exception leads to a null return.
                 if (version == null) {
                     version = "";
                 }
                 reportDetectedVersion(ProcessGroupTechType.OPEN_TRACING, version,
                         TechTypeEdition.JAVA, isSupportedOpenTracingVersion(version));
                 return version;
             } catch (Throwable t) {
                 if (t instanceof VirtualMachineError) {
                     throw (VirtualMachineError) t;
                 }
                 logVersionDetectionException(ProcessGroupTechType.OPEN_TRACING, t);
                 return null;
             }
        }
    };

    @CalledByNativeAgent
    public static String getOpenTracingVersion(ClassLoader classLoader) {
        try {
            // the version is cached per io.opentracing.Tracer interface class
            return opentracingVersion.get(Class.forName("io.opentracing.Tracer", false, classLoader));
        } catch (ClassNotFoundException e) {
            // the Tracer interface is not visible to this class loader
            logVersionDetectionFailed(ProcessGroupTechType.OPEN_TRACING, "no io.opentracing.Tracer interface class found");
            // Sentinel returned to the native caller when the Tracer interface cannot be loaded;
            // the failure is already logged.
            return "unknown";
        }
    }

    /**
     * Walks the interfaces of the tracer implementation to find the one named
     * io.opentracing.Tracer, then asks opentracingVersion for that class. This report therefore
     * goes through the same per-class path as getOpenTracingVersion.
     */
    public void OpenTracingImplConstructor(final Object tracerImpl) {
        try {
            final Reference<Class<?>> tracerInterfaceClassRef = new Reference<Class<?>>();

            Reflection.forEachInterface(tracerImpl.getClass(), new Reflection.Callback<Class<?>>() {
                @Override
                public boolean call(Class<?> val) {
                    // The callback returns false once the reference holds a class, and also right
                    // after it stores a match, so the reference keeps the first match. It returns
                    // true for every interface that does not match.
                    if (tracerInterfaceClassRef.isPresent()) {
                        return false;
                    }
                    if (val.getName().equals("io.opentracing.Tracer")) {
                        tracerInterfaceClassRef.set(val);
                        return false;
                    }
                    return true;
                }
            });

            if (!tracerInterfaceClassRef.isPresent()) {
                logVersionDetectionFailed(ProcessGroupTechType.OPEN_TRACING, "no io.opentracing.Tracer interface class found");
            } else {
                final Class<?> tracerInterfaceClass = tracerInterfaceClassRef.get();
                // The return value is not needed; this call is made for the report that initialize
                // makes.
                opentracingVersion.get(tracerInterfaceClass);
            }
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            logVersionDetectionException(ProcessGroupTechType.OPEN_TRACING, t);
        }
    }

    /**
     * version starts as an empty string and is reported even when the manifest lookup throws an
     * Exception. A failed lookup therefore produces both an exception log and a report with that
     * initial value.
     */
    public void OpenCensusGetTracer(final Class<?> tracingClass) {
        String version = "";
        try {
            version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(tracingClass.getClassLoader(), new ManifestVersionDetectorPredicate() {
                @Override
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Implementation-Version");
                }

                @Override
                public boolean checkManifest(Attributes mainAttributes) {
                    String title = mainAttributes.getValue("Implementation-Title");
                    return title != null && title.equals("opencensus-api");
                }
            });
        } catch (Exception e) {
            logVersionDetectionException(ProcessGroupTechType.OPEN_CENSUS, e);
        }
        reportDetectedVersion(ProcessGroupTechType.OPEN_CENSUS, version);
    }

    /**
     * Accepts either the standalone API jar titled "opentelemetry-api" or a jar titled "all" whose
     * Automatic-Module-Name is "io.opentelemetry.api". Unlike OpenCensus, a failure returns before
     * any report.
     */
    public void OpenTelemetryConstructorExit(final Object thisObject) {
        String version = "";
        try {
            version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(thisObject.getClass().getClassLoader(), new ManifestVersionDetectorPredicate() {
                @Override
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Implementation-Version");
                }

                @Override
                public boolean checkManifest(Attributes mainAttributes) {
                    String title = mainAttributes.getValue("Implementation-Title");
                    if ("opentelemetry-api".equals(title)) {
                        return true;
                    }

                    if ("all".equals(title)) {
                        String automaticModuleName = mainAttributes.getValue("Automatic-Module-Name");
                        if ("io.opentelemetry.api".equals(automaticModuleName)) {
                            return true;
                        }
                    }

                    return false;
                }
            });
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            logVersionDetectionException(ProcessGroupTechType.OPEN_TELEMETRY, t);
            return;
        }
        reportDetectedVersion(ProcessGroupTechType.OPEN_TELEMETRY, version, TechTypeEdition.JAVA);
    }

    /**
     * Matches any Bundle-Name containing "Apache Synapse" and reads Bundle-Version. As in
     * OpenCensus, the version is reported after a caught Exception, still holding its initial
     * value.
     */
    public void DetectApacheSynapse(Class<?> clazz) {
        String version = "";
        try {
            version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(clazz.getClassLoader(), new ManifestVersionDetectorPredicate() {
                @Override
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Bundle-Version");
                }

                @Override
                public boolean checkManifest(Attributes mainAttributes) {
                    String bundle = mainAttributes.getValue("Bundle-Name");
                    return bundle != null && bundle.contains("Apache Synapse");
                }
            });
        } catch (Exception e) {
            logVersionDetectionException(ProcessGroupTechType.APACHE_SYNAPSE, e);
        }
        reportDetectedVersion(ProcessGroupTechType.APACHE_SYNAPSE, version);
    }

    public void DetectGRPC(Class<?> clazz) {
        GrpcVersionDetection.detectGrpc(clazz);
    }

    /**
     * The per-class AtomicBoolean lets only the first call for a given Camel class run detection,
     * even with concurrent calls. The flag flips before detection, so a failed attempt is logged
     * and not retried for that class.
     */
    public void ApacheCamelStaticCtorExit(Class<?> apacheCamelClass) throws Exception {
        final AtomicBoolean value = apacheCamelDetected.get(apacheCamelClass);
        if(value.compareAndSet(false, true)) {
            try {
                String version = detectApacheCamelVersion(apacheCamelClass);
                reportDetectedVersion(ProcessGroupTechType.APACHE_CAMEL, version);
            } catch (Exception ex) {
                logVersionDetectionException(ProcessGroupTechType.APACHE_CAMEL, ex);
            }
        }
    }

    /**
     * Each class gets its own flag, so Camel classes from different class loaders are each
     * reported once.
     */
    private static final com.dynatrace.agent.util.classvalue.ClassValue<AtomicBoolean> apacheCamelDetected = new com.dynatrace.agent.util.classvalue.ClassValue<AtomicBoolean>() {
        @Override
        protected AtomicBoolean initialize(Class<?> cls) {
            return new AtomicBoolean(false);
        }
    };

    /**
     * Bundle-Name is trimmed and compared case-insensitively against camel-core and camel-api.
     * Otherwise the trimmed, lower-cased Implementation-Title must contain both "camel" and "api":
     * for example, " Camel :: API " becomes "camel :: api" and matches. A missing title becomes
     * empty and fails.
     */
    private static String detectApacheCamelVersion(final Class<?> apacheCamelClass) throws Exception {
        return TechnologyDetectionIntrospectionUtils.getVersionFromManifest(apacheCamelClass.getClassLoader(), new ManifestVersionDetectorPredicate() {
            @Override
            public boolean checkManifest(Attributes mainAttributes) {
                String bundleName = StringUtils.trimSafe(mainAttributes.getValue("Bundle-Name"));
                if(bundleName != null) {
                    if("camel-core".equalsIgnoreCase(bundleName) || "camel-api".equalsIgnoreCase(bundleName)) {
                        return true;
                    }
                }
                String implementationTitle = StringUtils.nullToEmpty(StringUtils.trimSafe(mainAttributes.getValue("Implementation-Title"))).toLowerCase();
                return implementationTitle.contains("camel") && implementationTitle.contains("api");
            }

            @Override
            public String getVersion(Attributes mainAttributes) {
                return mainAttributes.getValue("Implementation-Version");
            }
        });
    }

    /**
     * Process-wide once-only guards; the JDK HTTP server and client are reported without a
     * version.
     */
    private static final AtomicBoolean hasDetectedJdkHttpServer = new AtomicBoolean(false);
    private static final AtomicBoolean hasDetectedJdkHttpClient = new AtomicBoolean(false);

    public void JdkHttpServerStart() throws Exception {
        if(hasDetectedJdkHttpServer.compareAndSet(false, true)) {
            reportDetectedVersion(ProcessGroupTechType.JDK_HTTP_SERVER);
        }
    }

    /**
     * A single shared detector instance serves every call to DetectApacheHttpClientVersion.
     */
    private static final ApacheHttpClientTechnologyDetector apacheHttpClientTechnologyDetector = new ApacheHttpClientTechnologyDetector();

    public void DetectApacheHttpClientVersion(Class<?> clazz, boolean async, int majorVersion) throws Exception {
        apacheHttpClientTechnologyDetector.detectApacheHttpClient(clazz, async, majorVersion);
    }

    /**
     * All exceptions passed here are logged under the sync client type, whatever the async flag
     * was in the detection call.
     */
    public void logApacheHttpClientDetectionException(Throwable t) {
        TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.APACHE_HTTP_CLIENT_SYNC, t);
    }

    public void DetectCTGClientVersion(Object request) {
        CTGVersionDetection.detectCTGClientVersion(request);
    }

    public void LogCTGVersionDetectionException(Throwable t) {
        TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.CTG, t);
    }

    public void DetectCTGServerVersion(Class<?> clazz) {
        CTGVersionDetection.detectCTGServerVersion(clazz);
    }

    public void DetectOkHttpClientVersion(Object request) {
        OkHttpClientVersionDetection.detectOkHttpClientVersion(request);
    }

    /**
     * compareAndSet lets exactly one caller report, even when several threads run the static
     * initializer hook at once.
     */
    public void JdkHttpClientStaticInit() throws Exception {
        if(hasDetectedJdkHttpClient.compareAndSet(false, true)) {
            reportDetectedVersion(ProcessGroupTechType.JDK_HTTP_CLIENT);
        }
    }

    /**
     * Guards Truffle detection so only the first context is inspected.
     */
    private static final AtomicBoolean hasDetectedTruffleVersion = new AtomicBoolean();

    /**
     * The guard flips before inspection, so a first context with no engine, a different
     * implementation name, a null version or an exception ends Truffle detection for the process.
     * Only an engine named exactly "GraalVM CE" with a non-null version is reported.
     */
    public void DetectTruffleVersion(Object context) {
        if (hasDetectedTruffleVersion.compareAndSet(false, true)) {
            try {
                Object engine = Reflection.getPropertyValue(context, "getEngine");
                if (engine != null) {
                    String implementationName = (String) Reflection.getPropertyValue(engine, "getImplementationName");
                    if ("GraalVM CE".equals(implementationName)) {
                        String version = (String) Reflection.getPropertyValue(engine, "getVersion");
                        if (version != null) {
                            reportDetectedVersion(ProcessGroupTechType.GRAAL_TRUFFLE, version);
                        }
                    }
                }
            } catch (Throwable t) {
                // This catch logs every Throwable without rethrowing VirtualMachineError.
                logVersionDetectionException(ProcessGroupTechType.GRAAL_TRUFFLE, t);
            }
        }
    }

    public void DetectSpringWebFluxHttpClient(Class<?> exchangeFunctionClazz) {
        NettyVersionDetection.detectSpringWebfluxHttpClient(exchangeFunctionClazz);
    }

    /**
     * The caller supplies the major version, so the helper is told which client generation it is
     * looking at.
     */
    public void DetectNingAsyncHttpClient(int majorVersion, Object httpClient){
        AsyncHttpClientVersionDetection.detectAsyncHttpClientVersion(majorVersion, httpClient);
    }

    public void DetectUndertowIO(Object undertow){
        UndertowIOVersionDetection.detectUndertowIO(undertow);
    }

    public void DetectReactorCore(Class<?> clazz){
        ReactorCoreVersionDetection.detectReactorCoreVersion(clazz);
    }

    public void DetectIbmMqClient(Class<?> clazz){
        IbmMqVersionDetection.detectIbmMqVersion(clazz);
    }

    public void DetectKafkaProducerClient(Class<?> kafkaClientClass){
        KafkaVersionDetection.detectKafkaProducerClient(kafkaClientClass);
    }

    public void DetectKafkaConsumerClient(Class<?> kafkaClientClass){
        KafkaVersionDetection.detectKafkaConsumerClient(kafkaClientClass);
    }

    public void DetectRabbitMqConnectionFactoryStaticCtor(Class<?> connectionFactoryClazz){
        RabbitMQTechnologyDetection.detectRabbitMQVersion(connectionFactoryClazz);
    }

    public void DetectJedisClientStaticCtor(Class<?> protocolClazz){
        JedisClientVersionDetection.detectJedisClientVersion(protocolClazz);
    }

    public void DetectLettuceClientStaticCtor(Class<?> clientClass){
        LettuceClientVersionDetection.detectLettuceClientVersion(clientClass);
    }

    public void DetectCassandraSessionStaticCtor(Class<?> sessionClass){
        CassandraVersionDetection.detectCassandraClientVersion(sessionClass);
    }

    public void DetectElasticSearch(Object bootstrap){
        ElasticsearchVersionDetection.detectElasticSearch(bootstrap);
    }

    public void DetectCassandraDaemonStaticCtor(Class<?> clazz){
        CassandraVersionDetection.detectCassandraServerVersion(clazz);
    }

    /**
     * The major version from the hook site is forwarded with the builder class, letting the helper
     * tell the SDK generations apart.
     */
    public void DetectAWSSDKClientBuilderStaticCtor(Class<?> clazz, int majorVersion){
        AWSSDKVersionDetector.detectAWSSDKVersion(clazz, majorVersion);
    }

    public void DetectApacheLog4j(Class<?> clazz){
        ApacheLog4jVersionDetection.detectApacheLog4jVersion(clazz);
    }

    public void DetectQuarkusStaticRun(Class<?> clazz){
        QuarkusRuntimeVersionDetection.detectQuarkusRuntimeVersion(clazz);
    }

    public void DetectQOSLogback(Class<?> clazz){
        QOSLogbackVersionDetection.detectQOSLogbackVersion(clazz);
    }

    public void DetectVertxHttpClient(Object httpClient){
        VertxVersionDetector.detectVertxVersion(httpClient);
    }

    public void DetectRxJava(Class<?> clazz){
        RxJavaVersionDetection.detectRxJavaVersion(clazz);
    }

    /**
     * The RSocket hooks take no arguments and so pass nothing from the instrumented code to the
     * helper.
     */
    public void DetectRSocketClient(){
        RSocketTechDetection.detectRSocketClient();
    }

    public void DetectRSocketServer(){
        RSocketTechDetection.detectRSocketServer();
    }

    public void DetectSpringBootApplication(Class<?> bootSpringApplicationClazz){
        SpringBootVersionDetection.detectSpringBootVersion(bootSpringApplicationClazz);
    }

    /**
     * Like the other static-constructor hooks at the end of this class, this passes the class
     * whose initializer ran to a per-technology helper that does the detection.
     */
    public void JBossLogManagerStaticCtor(Class<?> loggerClass){
        JBossLogManagerVersionDetection.detectJBossLogManagerVersion(loggerClass);
    }
}
