/*
 * Static entry points through which the native side starts, configures, queries and stops the Java
 * part of the agent. startAgentInitialization stores the process identifiers, starts logging and
 * installs the configuration. finishAgentInitialization then applies sensor and UEM settings,
 * marks the agent initialized and registers a JVM shutdown hook; it reads the DebugFlags and
 * configuration that the first call sets up, so the two must run in that order. After that the
 * update methods forward new settings to the configuration and UEM managers. The query methods
 * (handleCommand, getObjectLayouts, requestHeapDump) refuse work until Agent.isInitialized() is
 * true.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.config.core.ConfigSingleton;
import com.dynatrace.agent.config.nativeapi.ConfigInterfaceNative;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCallTracer;
import com.dynatrace.agent.introspection.agentcore.JavaVersion;
import com.dynatrace.agent.introspection.agentcore.OpenTelemetryVersionDetection;
import com.dynatrace.agent.introspection.agentcore.SystemPropertiesBasedVersionDetection;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.TaintedObjectsTracker;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.StatisticsIntrospection;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.StatisticsIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.store.FieldAccess;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore;
import com.dynatrace.agent.introspection.casp.flawfinder.tracking.TrackingIntrospectionWrapper;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemSupportAlertHandler;
import com.dynatrace.agent.introspection.uem.mobile.MobileRUMConfigurationManager;
import com.dynatrace.agent.measures.MetricsProcessState;
import com.dynatrace.agent.measures.jmx.MBeanDump;
import com.dynatrace.agent.measures.jvm.ThreadContentionStatistics;
import com.dynatrace.agent.measures.pmi.PmiDump;
import com.dynatrace.agent.util.ClassHistogram;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.GraalNativeUtils;
import com.dynatrace.agent.util.ObjectLayouts;
import com.dynatrace.agent.util.ThreadDump;
import com.dynatrace.agent.util.json.JSONParser;
import com.dynatrace.agent.util.memorydump.HeapDumpUtil;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Final with a private constructor, so the class holds only static members and is never
 * instantiated.
 */
public final class AgentManaged {

    private AgentManaged() {
    }

    /**
     * Stores the identifiers and the log level before the logger is initialized, so the first INFO
     * line already goes through the configured logger.
     */
    @CalledByNativeAgent
    public static void startAgentInitialization(
            long agentId,
            int clusterId,
            int tenantId,
            long processGroupInstanceId,
            long processGroupId,
            long osiId,
            long containerGroupInstanceId,
            int logLevel) {

        // Only Exception is caught here, unlike in finishAgentInitialization; a failure part way
        // leaves the setters that already ran in effect and is logged as SEVERE, not rethrown.
        try {
            Agent.setAgentId(agentId);
            Agent.setClusterId(clusterId);
            Agent.setTenantId(tenantId);
            Agent.setProcessGroupInstanceId(processGroupInstanceId);
            Agent.setProcessGroupId(processGroupId);
            Agent.setOsiId(osiId);
            Agent.setContainerGroupInstanceId(containerGroupInstanceId);
            Logger.setLogLevel(logLevel);
            Logger.initLogger();
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Java Agent Version .......... " + Version.getVersion());
            printJavaVersion();
            // The native-backed configuration is installed before the option and debug-flag
            // accessors are initialized and before the config listeners are attached.
            ConfigSingleton.set(new ConfigInterfaceNative());
            AgentOptions.initStaticAccessors();
            DebugFlags.initStaticAccessors();
            Agent.getConfig().initConfigListeners();
        } catch (Exception e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.SEVERE, "agent     ",
                    "Internal error while initializing Java agent (start)",
                    e);
        }
    }

    /**
     * enabledSensorsBitSet only gates the RMI and FlawFinder setup here; the capturing and
     * entry-point bit sets go to updateSensorConfiguration with the first argument true, while
     * later native updates pass false.
     */
    @CalledByNativeAgent
    public static void finishAgentInitialization(
            boolean capture,
            long enabledSensorsBitSet,
            final long capturingSensorsBitSet,
            long entryPointSensorsBitSet,
            String sensorConfiguration, long sensorConfigurationRevision,
            String uemConfiguration,
            String initializedHolder,
            boolean isThreadMonitoringEnabled) {

        try {
            // The system property is set only when the RMI flag is active in enabledSensorsBitSet
            // and the ORB interceptor has not been disabled through a debug flag.
            if (FlagUtil.isFlagActive(enabledSensorsBitSet, SensorConstants.FLAG_RMI) && !DebugFlags.debugDisableOrbInterceptorJava) {
                // to get the orb-initializer java code registered we just
                // need to set this system property
                // The init of the property shall be doPrivileged as we access property not under
                // agents control (some security policy might prevent so)
                AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    public Object run() {
                        // we dont need to initialize the orbinitializer class here, so we just set the sysprop
                        System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.org.omg.PortableInterceptor.RuxitOrbInitializer", "");
                        return null;
                    }
                });
            }

            printJvmArguments();

            if (DebugFlags.debugSystemPropertiesJava) {
                logSystemProperties();
            }

            // When this debug flag is set, the native agent and correlation objects are replaced
            // before any of the steps below run, so all later calls reach the dummies.
            if (DebugFlags.debugEnableDummyNativeCallsJava) {
                Agent.setNativeAgent(new AgentNativeDummy());
                Agent.setCorrelation(new CorrelationNativeDummy());
            }

            // Parse errors are handled inside updateUemConfiguration, so malformed UEM JSON does
            // not abort the rest of initialization.
            updateUemConfiguration(uemConfiguration);
            // The listener is registered before the initial sensor configuration is applied.
            AggregationFlagSensorConfigurationChangeListener.registerSingleton();
            Agent.getConfig().updateSensorConfiguration(true, capturingSensorsBitSet, entryPointSensorsBitSet, sensorConfiguration,
                    sensorConfigurationRevision);
            Agent.getConfig().setCapture(capture);

            // FlawFinder setup is skipped in a Graal native image even when its sensor flag is
            // set.
            if (!GraalNativeUtils.isGraalNative() && FlagUtil.isFlagActive(enabledSensorsBitSet, SensorConstants.FLAG_FLAWFINDER)) {
                FlawFinderSensor.finishInitialization();

                if (!DebugFlags.debugDisableFlawFinderIntrospectionWrapperPreloadingJava) {
                    // preload all the classes that are injected into other classes while instrumenting
                    // if we do not preload them, the injected code will trigger the loading of
                    // these classes, which triggers more instrumentation etc etc ...
                    Class.forName(TrackingIntrospectionWrapper.class.getName());
                    // Class.forName with one argument also initializes the class; a
                    // ClassNotFoundException ends in the catch below and skips the rest of
                    // initialization.
                    Class.forName(TaintInfoStore.class.getName());
                    Class.forName(TaintedObjectsTracker.class.getName());
                    Class.forName(FieldAccess.class.getName());
                    Class.forName(StatisticsIntrospectionWrapper.class.getName());
                    Class.forName(TraceTag.class.getName());
                }
            }

            // From here on, handleCommand, getObjectLayouts and requestHeapDump accept requests,
            // even if the steps below fail.
            Agent.setInitialized();

            // A failure in this call is logged inside setInitializedField and does not stop the
            // following steps.
            setInitializedField(initializedHolder);

            // report java runtime version to native agent
            final JavaVersion version = JavaVersion.current();
            // JavaVersion.current() can return null, and then no runtime version is reported.
            if (version != null) {
                version.reportVersion();
            }

            SystemPropertiesBasedVersionDetection.detectVersions();
            OpenTelemetryVersionDetection.detect();

            // shuts the agent down when the JVM exits
            Thread shutdownThread = new Thread() {
                @Override
                public void run() {
                    if (!AgentOptions.optionLateStackTraceSamplingModuleShutdownJava) {
                        Agent.shutdownHook();
                    }
                    Agent.shutdown();
                }
            };
            // The fixed name makes the hook thread recognizable in thread dumps.
            shutdownThread.setName("oneagentjavashutdown");
            Runtime.getRuntime().addShutdownHook(shutdownThread);

            if (isThreadMonitoringEnabled) {
                ThreadContentionStatistics.tryEnable();
            }
        } catch (Exception e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.SEVERE, "agent     ",
                    "Internal error while initializing Java agent (finish)",
                    e);
        } catch (Error e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.SEVERE, "agent     ",
                    "Internal error while initializing Java agent (finish)",
                    e);
        }
    }

    /**
     * Writes nothing unless the debug flag is set and the argument list is non-empty; the
     * arguments are joined with single spaces, e.g. ["-Xmx1g", "-Dx=1"] becomes "-Xmx1g -Dx=1".
     */
    private static void printJvmArguments() {
        if (DebugFlags.debugPrintJvmArgumentsJava) {
            List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
            if (inputArguments != null && !inputArguments.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                String sep = "";
                for (String inputArgument : inputArguments) {
                    sb.append(sep);
                    sep = " ";
                    sb.append(inputArgument);
                }
                Logger.log(Logger.LogLevel.INFO, "agent     ", "JVM input arguments: " + sb.toString());
            }
        }
    }

    /**
     * Only switches capturing on or off; the sensor configuration stays as it is.
     */
    @CalledByNativeAgent
    public static void notifyAgentStateChanged(boolean capture) {
        Agent.getConfig().setCapture(capture);
    }

    /**
     * Logs the java versions.
     */
    private static void printJavaVersion() {
        // Java version
        String javaVersion = System.getProperty("java.version");
        // java.version is logged only when java.runtime.version does not already start with it:
        // "1.8.0_292" against "1.8.0_292-b10" is skipped, but "17" against a null runtime version
        // is logged.
        String javaRuntimeVersion = System.getProperty("java.runtime.version");
        // output java version, if it is not already included in java.runtime.version
        if (javaVersion != null && (javaRuntimeVersion == null || !javaRuntimeVersion.startsWith(javaVersion))) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Java Version ................ " + javaVersion);
        }
        if (javaRuntimeVersion != null) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Java Runtime Version ........ " + javaRuntimeVersion);
        }
        String javaVmInfo = System.getProperty("java.vm.info");
        // VM info is logged only when it contains "IBM", and its newlines become " # " so it fits
        // on one log line.
        if (javaVmInfo != null && javaVmInfo.contains("IBM")) {
            javaVmInfo = javaVmInfo.replace("\n", " # ");
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Java VM Info ................ " + javaVmInfo);
        }
    }

    /**
     * Reads the full property set inside doPrivileged, then logs each name with its value, with CR
     * and LF replaced by '.' so each property stays on one debug line.
     */
    private static void logSystemProperties() {
        Logger.logDebug("agent     ", "Listing all system properties is enabled");
        Logger.logDebug("agent     ", "------- System Properties -----BEGIN");
        Properties sysprops = AccessController.doPrivileged(new java.security.PrivilegedAction<Properties>() {
            public Properties run() {
                return System.getProperties();
            }
        });
        Enumeration<?> e = sysprops.propertyNames();
        while (e.hasMoreElements()) {
            String key = e.nextElement().toString();
            Logger.logDebug("agent     ", "  " + key + "=" + System.getProperty(key).replace('\n', '.').replace('\r', '.'));
        }
        Logger.logDebug("agent     ", "------- System Properties -----END");
    }

    /**
     * Sets a public static boolean on the class named by holder, which is passed in slash form:
     * "a/b/C" is loaded as "a.b.C" without initialization and from the bootstrap loader (null). A
     * null holder is logged as SEVERE and nothing is set.
     */
    private static void setInitializedField(String holder) {
        try {
            if (holder == null) {
                Logger.log(Logger.LogLevel.SEVERE, "agent     ", "failed to initialize Java agent: 'dynatrace_initialized' field holder is null");
                return;
            }
            Class<?> agent = Class.forName(holder.replace('/', '.'), false, null);
            // getField finds only public fields, and setBoolean with a null target works only on a
            // static field; otherwise the exception is logged below.
            Field dynatrace_initialized = agent.getField("dynatrace_initialized");
            dynatrace_initialized.setBoolean(null, true);
            Logger.log(Logger.LogLevel.INFO, "agent     ", holder + ".dynatrace_initialized set true");
        } catch (LinkageError e) {
            Logger.logException(Logger.LogLevel.SEVERE, "agent     ", "Exception initializing java agent", e);
        } catch (Exception e) {
            Logger.logException(Logger.LogLevel.SEVERE, "agent     ", "Exception initializing java agent", e);
        }
    }

    /**
     * Passes the string caching and truncation limits with their revision unchanged to the agent
     * configuration.
     */
    @CalledByNativeAgent
    public static void updateAgentConfiguration(int cachedStringMinimumLength, int stringTruncationLimit,
                                                int stringTruncationLimitWebRequest, int stringTruncationLimitSpanAttribute,
                                                long revision) {
        AgentConfiguration agentConfiguration = Agent.getConfig();
        agentConfiguration.updateAgentConfiguration(cachedStringMinimumLength, stringTruncationLimit, stringTruncationLimitWebRequest, stringTruncationLimitSpanAttribute, revision);
    }

    /**
     * The false first argument separates this runtime update from the initial call made in
     * finishAgentInitialization.
     */
    @CalledByNativeAgent
    public static void updateSensorConfiguration(long newCapturingSensorsBitSet, long newEntryPointSensorsBitSet, String sensorConfiguration, long revision) {
        AgentConfiguration agentConfiguration = Agent.getConfig();
        agentConfiguration.updateSensorConfiguration(false, newCapturingSensorsBitSet, newEntryPointSensorsBitSet, sensorConfiguration, revision);
    }

    /**
     * Called both from finishAgentInitialization and directly by the native side; on a JSON parse
     * error it raises an internal-problem alert and logs the raw string instead of throwing.
     */
    @CalledByNativeAgent
    public static void updateUemConfiguration(String uemConfigurationJsonString) {
        try {
            UemConfigurationManager.instance().updateUemConfiguration(uemConfigurationJsonString);
        } catch (JSONParser.ParseException e) {
            UemSupportAlertHandler.reportInternalProblem("error parsing UEM configuration from JSON.", 5, false);
            Logger.log(Logger.LogLevel.WARNING, "uem       ", "error parsing UEM configuration: " + uemConfigurationJsonString);
            Logger.logException(Logger.LogLevel.WARNING, "uem       ", "updateUemConfiguration", e);
        }
    }

    /**
     * Only the cluster id changes; the tenant and process identifiers set at start stay as they
     * are.
     */
    @CalledByNativeAgent
    public static void clusterRuntimeInfoChanged(int newClusterId) {
        Agent.setClusterId(newClusterId);
        Logger.log(Logger.LogLevel.INFO, "agent     ", "Runtime info changed, new cluster id: " + newClusterId);
    }

    @CalledByNativeAgent
    public static void updateMobileConfig(String mobileConfigJsonString) {
        MobileRUMConfigurationManager.instance().updateMobileConfig(mobileConfigJsonString);
    }

    @CalledByNativeAgent
    public static void notifyJSAgentVersionsChanged(long[] newVersions) {
        UemConfigurationManager.instance().notifyJSAgentVersionsChanged(newVersions);
    }

    /**
     * Maps exact, case-sensitive command strings to dumps and returns the text; it returns null
     * before initialization and for unknown commands. The config argument is not read.
     */
    @CalledByNativeAgent
    public static String handleCommand(String command, String config) {
        if (!Agent.isInitialized()) {
            return null;
        }

        if ("mbeans".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining MBean dump");
            return MBeanDump.dump(MetricsProcessState.mBeanServerRegistry);
        } else if ("simplembeans".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining MBean dump");
            return MBeanDump.simpleDump(MetricsProcessState.mBeanServerRegistry);
        } else if ("pmi dump".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining PMI dump");
            return PmiDump.dump();
        } else if ("thread dump".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining thread dump");
            return ThreadDump.dump();
        } else if ("class histogram".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining class histogram");
            // The boolean chooses the variant: false here, true for "class histogram live".
            return ClassHistogram.dump(false);
        } else if ("class histogram live".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining class histogram");
            return ClassHistogram.dump(true);
        } else if ("introspection call metrics".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining introspection call metrics");
            return IntrospectionCallTracer.dumpCallMetrics();
        } else if ("xmx".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining Xmx");
            // The maximum heap in bytes as a decimal string; MemoryUsage.getMax() yields -1 when
            // no maximum is defined.
            return String.valueOf(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
        } else if ("flawfinder statistics".equals(command)) {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Obtaining FlawFinder statistics");
            return StatisticsIntrospection.dump();
        } else {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Received unknown command: " + command);
            return null;
        }
    }

    /**
     * classNames is comma-separated, e.g. "a.B,c.D" becomes ["a.B", "c.D"]. It returns null before
     * initialization and "" when any exception occurs, including the NullPointerException from a
     * null classNames.
     */
    @CalledByNativeAgent
    public static String getObjectLayouts(String classNames, Class<?>[] allClasses) {
        try {
            if (!Agent.isInitialized()) {
                return null;
            }

            Logger.log(Logger.LogLevel.INFO, "agent     ", "Getting object layouts");

            return ObjectLayouts.getObjectLayouts(classNames.split(","), allClasses);
        } catch (Exception e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ", "getObjectLayouts: exception occurred.", e);
        }

        return "";
    }

    @CalledByNativeAgent
    public static void shutdown() {
        Agent.shutdown();
    }

    /**
     * Returns a status text: a fixed message before initialization, otherwise the result of the
     * asynchronous dump, or the exception message on failure, which may be null.
     */
    @CalledByNativeAgent
    public static String requestHeapDump(String targetPath, String filename, boolean forceGC) {
        if (!Agent.isInitialized()) {
            return "Agent not initialized";
        }

        try {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "requestHeapDump: targetPath=" + targetPath + ", forceGC=" + forceGC);
            return HeapDumpUtil.dumpHeapAsAsync(targetPath, filename, forceGC);
        } catch (Exception e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ", "requestHeapDump: exception occurred.", e);
            return e.getMessage();
        } catch (OutOfMemoryError e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ", "requestHeapDump: OutOfMemoryError occurred.", e);
            return e.getMessage();
        }
    }

    /**
     * A parse error leaves the existing UEM configuration unchanged; the warning, including the
     * rejected message, is built and logged only when WARNING is loggable.
     */
    @CalledByNativeAgent
    public static void updateUemVolatileSettings(String message) {
        try {
            UemConfigurationManager.instance().updateVolatileUemConfiguration(message);
        } catch (JSONParser.ParseException e) {
            if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
                Logger.logException(Logger.LogLevel.WARNING, "uem       ", String.format("Invalid volatile uem config found. Existing UEM config won't be updated: '%s'", message), e);
            }
        }
    }
}
