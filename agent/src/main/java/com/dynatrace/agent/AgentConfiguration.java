package com.dynatrace.agent;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigListener;
import com.dynatrace.agent.config.core.ConfigMapper;
import com.dynatrace.agent.config.core.ConfigNodeReference;
import com.dynatrace.agent.config.core.ConfigProvider;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONParser;
import com.dynatrace.agent.util.md5.MD5Digest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AgentConfiguration {

    /**
     * Shared immutable default: tagging on, trace context off. It serves as the initial value, the
     * reset value and the default for the mapped config paths.
     */
    private static final TraceSettings DEFAULT_TRACE_SETTINGS = new TraceSettings(true, false);

    /** The configuration revision. */
    private volatile long revision;

    /**
     * Global switch whether agent should capture anything.
     */
    private boolean isCapture;

    /** Bit set of capturing sensors. */
    private volatile long capturingSensorsBitSet;

    /**
     * Bit set of entry point sensors.
     * If an entry point is captured, the Agent will create a new PurePath when this sensor is entered.
     */
    private volatile long entryPointSensorsBitSet;

    /*
     * Information which aggregations should be sent to the collector
     */
    private volatile int aggregationMask = AggregationFlag.getDefaultEnabledMask();

    /** Array of custom method sensor IDs that should not be captured. */
    private volatile long[] capturingCustomMethodSensorsBlacklist;

    /** Array of custom method sensor IDs that should trigger new PurePaths when entered. */
    private volatile long[] entryPointCustomMethodSensorsWhitelist;

    /** Minimum length of strings in order for cache string data just by string hashcode and append the string length.
     * 0 means disables, -1 is initial value
     */
    private int cachedStringMinimumLength = -1;

    /** Maximum length of strings until they are truncated. */
    private int stringTruncationLimit = -1;

    /** Maximum length of strings until they are truncated for WEBREQUEST sensor. */
    private int stringTruncationLimitWebRequest = -1;

    /** Maximum length of strings until they are truncated for SPAN_ATTRIBUTE sensor. */
    private int stringTruncationLimitSpanAttribute = -1;

    /** map of SensorConfigs indexed by sensor key */
    private Map<String, JSONObject> sensorConfigs;

    private volatile TraceSettings httpTraceSettings = DEFAULT_TRACE_SETTINGS;
    private volatile TraceSettings grpcTraceSettings = DEFAULT_TRACE_SETTINGS;

    /**
     * Instantiates a new agent configuration.
     */
    public AgentConfiguration() {
        super();
        initDefaultConfig();
    }

    /**
     * Inits the default configuration.
     */
    public void initDefaultConfig() {
        revision = 0;
        isCapture = true;
        // Only the sensor with flag 0x2 starts enabled for capture and as entry point. Every
        // setter keeps that bit set.
        capturingSensorsBitSet = 0x2; // initially only the sensor with flag 0x2 is on
        entryPointSensorsBitSet = 0x2;
        capturingCustomMethodSensorsBlacklist = null;
        entryPointCustomMethodSensorsWhitelist = null;
        sensorConfigs = new HashMap<String, JSONObject>();
    }

    /**
     * Sets the capture.
     * @param capture Whether data capturing should be started (if not already started) or stopped.
     */
    public void setCapture(boolean capture) {
        this.isCapture = capture;
    }

    /**
     * Gets whether the Agent is configured to capture data.
     */
    public boolean isCapture() {
        return isCapture;
    }

    /**
     * Gets the capturing sensors bit set. Sensors that are part of the bit set are enabled.
     *
     * @return the capturing sensors bit set
     */
    public long getCapturingSensorsBitSet() {
        return capturingSensorsBitSet;
    }

    /**
     * True if any bit of the given flag is set in the capturing set. A combined flag matches if
     * just one of its bits is enabled.
     */
    public boolean isCapturingSensor(long sensorFlag) {
        return (sensorFlag & capturingSensorsBitSet) != 0;
    }

    /**
     * Sets the capturing sensors bit set. Sensors that are part of the bit set are enabled.
     * @param newCaptureBitSet Bitwise OR'ed together sensor flags (@see com.dynatrace.agent.Sensor). New set of sensors to capture. Flag 0x2 will automatically be applied.
     */
    public void setCapturingSensorsBitSet(long newCaptureBitSet) {
        // Flag 0x2 is always OR-ed in, so no caller can switch that sensor off. For example,
        // passing 0x0 stores 0x2, and passing 0x5 stores 0x7.
        this.capturingSensorsBitSet = (newCaptureBitSet | 2L);
    }

    /**
     * Gets if a sensor should be marked as entry point.
     *
     * @param sensorFlag Flag of the sensor (@see com.dynatrace.agent.Sensor)
     * @return True if the given sensor should be marked as entry point, otherwise false.
     */
    public boolean isEntryPointSensor(long sensorFlag) {
        return (sensorFlag & entryPointSensorsBitSet) != 0;
    }

    /**
     * Sets the entry point sensors bit set. Sensors that have their flag in the bit set will generate a new PurePath when fired.
     * @param newEntryPointBitSet Bitwise OR'ed together sensor flags (@see com.dynatrace.agent.Sensor). New set of sensors that should trigger new PurePaths. Flag 0x2 will automatically be applied.
     */
    public void setEntryPointSensorsBitSet(long newEntryPointBitSet) {
        entryPointSensorsBitSet = (newEntryPointBitSet | 2L);
    }

    /**
     * Gets the minimum string length for the cached string feature.
     * @return Minimum string length as configured in the settings.
     */
    public int getCachedStringMinimumLength() {
        return cachedStringMinimumLength;
    }

    /**
     * Gets the maximum string length until strings are truncated.
     * @return Maximum string length as configured in the settings.
     */
    public int getStringTruncationLimit() {
        return stringTruncationLimit;
    }

    public int getStringTruncationLimitWebRequest() {
        return stringTruncationLimitWebRequest;
    }

    public void setStringTruncationLimitWebRequest(int stringTruncationLimitWebRequest) {
        this.stringTruncationLimitWebRequest = stringTruncationLimitWebRequest;
    }

    public int getStringTruncationLimitSpanAttribute() {
        return stringTruncationLimitSpanAttribute;
    }

    /**
     * Copy-on-write so listeners can be added while a configuration update is iterating them.
     * addIfAbsent keeps the same listener from being notified twice.
     */
    private final CopyOnWriteArrayList<SensorConfigurationChangeListener> sensorConfigurationChangedListeners = new CopyOnWriteArrayList<SensorConfigurationChangeListener>();

    public interface SensorConfigurationChangeListener {
        public void sensorConfigurationChanged();
    }

    public void registerSensorConfigurationChangeListner(SensorConfigurationChangeListener listener) {
        this.sensorConfigurationChangedListeners.addIfAbsent(listener);
    }

    private void parseSensorConfiguration(String sensorConfiguration) {
        if (sensorConfiguration != null && sensorConfiguration.length() != 0) {
            if (DebugFlags.debugRuntimeConfigJsonJava) {
                Logger.log(Logger.LogLevel.DEBUG, "agent     ", "Full runtime config JSON: " + sensorConfiguration);
            }
            JSONParser jsonParser = new JSONParser();

            try {
                Object parsedJSON = jsonParser.parse(sensorConfiguration);
                if (parsedJSON instanceof com.dynatrace.agent.util.json.JSONObject) {
                    JSONObject rootNode = (JSONObject) parsedJSON;
                    JSONObject knowledgeNode = rootNode.queryJSONObject("knowledgeSensorConfigurations");

                    if (knowledgeNode != null) {
                        JSONObject.JSONArray configurationSet = knowledgeNode.queryJSONArray("entries");
                        if (configurationSet != null) {
                            // The sensor config map is replaced as a whole with a new unmodifiable
                            // map. Readers holding the old map never see it change underneath
                            // them.
                            sensorConfigs = splitSensorConfigurations(configurationSet);
                            // The custom method lists are derived from the same map just stored. A
                            // parse that fails or lacks 'entries' keeps both the old map and the
                            // old lists.
                            updateCustomMethodSensors(sensorConfigs);
                            if (Logger.isLoggable(Logger.LogLevel.INFO)) {
                                Logger.log(Logger.LogLevel.INFO, "agent     ", "Updating runtime configuration for " + sensorConfigs.size() + " sensors");
                            }
                        } else {
                            Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not find node 'entries' in runtimeConfiguration");
                        }
                    } else {
                        Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not find node 'knowledgeSensorConfigurations' in runtimeConfiguration");
                    }
                } else {
                    Logger.log(Logger.LogLevel.WARNING, "agent     ", "Root node of runtimeConfiguration could not be cast to 'JsonObject'");
                }
            } catch (JSONParser.ParseException e) {
                Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Failed to parse sensor configuration", e);
            }
        } else {
            if (DebugFlags.debugSensorConfigJava) {
                Logger.log(Logger.LogLevel.WARNING, "agent     ", "runtimeConfiguration is null or empty");
            }
        }
    }
    
    private static Map<String, JSONObject> splitSensorConfigurations(JSONObject.JSONArray sensorConfigSet) {
    	Map<String, JSONObject> newSensorConfigs = new HashMap<String, JSONObject>();
        for (int i=0; i< sensorConfigSet.size(); i++) {
            Object sensorConfig = sensorConfigSet.get(i);
            if (sensorConfig instanceof JSONObject) {
                Object sensorKey = ((JSONObject)sensorConfig).get("sensorKey");
                if (sensorKey instanceof String) {
                	// A duplicate sensorKey overwrites the earlier entry, so the last one in the
                	// array wins. Entries that are not objects, or whose key is not a string, are
                	// skipped.
                	newSensorConfigs.put((String)sensorKey, (JSONObject)sensorConfig);
                    if (DebugFlags.debugSensorConfigJava) {
                        Logger.log(Logger.LogLevel.DEBUG, "agent     ", "Setting sensorconfig for '" + sensorKey  + "': " + sensorConfig);
                    }
                }
            }
        }
        return Collections.unmodifiableMap(newSensorConfigs);
    }
    
    public JSONObject getSensorConfig(String sensorKey) {
    	return sensorConfigs.get(sensorKey);
    }

    /**
     * Updates the agent runtime sensor configuration with the information received from a beacon configuration message.
     *
     * @param newCapturingSensorsBitSet Sensor flags of the sensors that should capture data, flag 0x2 will be automatically added
     * @param newEntryPointSensorsBitSet Sensor flags of the sensors that should generate new PurePaths, flag 0x2 will be automatically added
     * @param sensorConfiguration Sensor specific configuration (as JSON)
     * @param revision Revision ID of the runtime configuration
     */
    public void updateSensorConfiguration(
            boolean isInit,
            long newCapturingSensorsBitSet,
            long newEntryPointSensorsBitSet,
            String sensorConfiguration,
            long revision) {

        if (DebugFlags.debugAgentCoreJava) {
            Logger.logDebugF("agent     ", "Starting update of sensor runtime configuration (revision %d)", revision);
        }

        this.revision = revision;

        // The forced bit is applied before the comparison below. Otherwise an incoming set without
        // 0x2 would always differ from the stored set and log a change on every update.
        newCapturingSensorsBitSet |= SensorConstants.FLAG_CUSTOM_METHOD; // the sensor with flag 0x2 is always on
        newEntryPointSensorsBitSet |= SensorConstants.FLAG_CUSTOM_METHOD;

        // On init the sensor sets are always logged and stored, even when they equal the current
        // values. After that, they are only written when either set actually changed.
        if (isInit
            || this.capturingSensorsBitSet != newCapturingSensorsBitSet
            || this.entryPointSensorsBitSet != newEntryPointSensorsBitSet)
        {
            Logger.log(Logger.LogLevel.INFO, "agent     ", "Sensor configuration:");
            Logger.log(Logger.LogLevel.INFO, "agent     ", "  Capturing: " + Sensor.getActiveSensorsAsString(newCapturingSensorsBitSet));
            Logger.log(Logger.LogLevel.INFO, "agent     ", "  Entry points: " + Sensor.getActiveSensorsAsString(newEntryPointSensorsBitSet));

            this.capturingSensorsBitSet = newCapturingSensorsBitSet;
            this.entryPointSensorsBitSet = newEntryPointSensorsBitSet;
        }

        // A null configuration string leaves the parsed sensor configs and custom method lists
        // untouched, and no listener is notified. An empty string is passed on to the parser,
        // which ignores it. Listeners are still notified in that case.
        if(sensorConfiguration != null) {
            // parse sensor specific configuration
            parseSensorConfiguration(sensorConfiguration);

            // Listeners run on the calling thread, after parsing has replaced the sensor configs.
            // The copy-on-write list lets registration happen concurrently without disturbing this
            // loop.
            for (SensorConfigurationChangeListener listener : sensorConfigurationChangedListeners) {
                listener.sensorConfigurationChanged();
            }
        }
    }

    /**
     * Returns the config revision.
     *
     * @return the config revision
     */
    public long getRevision() {
        return revision;
    }

    /**
     * Checks if custom method sensor is capturing.
     *
     * @param sensorKeyId the sensor key hash code
     * @return true, if is custom sensor capturing
     */
    public boolean isCustomMethodSensorCapturing(long sensorKeyId) {
        // if there is no such sensor in the blacklist, this sensor is capturing
        return !isIdInList(sensorKeyId, capturingCustomMethodSensorsBlacklist);
    }

    /**
     * Checks if custom method sensor is an entry point.
     *
     * @param sensorKeyId the sensor key hash code
     * @return true, if is custom sensor entry point
     */
    public boolean isCustomMethodSensorEntryPoint(long sensorKeyId) {
        return isIdInList(sensorKeyId, entryPointCustomMethodSensorsWhitelist);
    }

    private static boolean isIdInList(long id, long[] values) {
        // An id of 0 is never reported as listed, and neither is any id when the list is null.
        // With a null blacklist, every custom sensor captures; with a null whitelist, none is an
        // entry point.
        if (id == 0 || values == null) {
            return false;
        }

        for (int i = 0; i < values.length; i++) {
            long value = values[i];
            if (value == id) {
                return true;
            }
        }

        return false;
    }

    private static class LongArrayBuilder {
        private final List<Long> data = new ArrayList<Long>();

        public void add(long element) {
            data.add(element);
        }

        public long[] getResult() {
            long[] res = new long[data.size()];
            for (int i = 0; i < data.size(); ++i) {
                res[i] = data.get(i).longValue();
            }
            return res;
        }
    }


    /**
     * Updates the data structures for custom method sensors.
     *
     * @param sensorConfigs the sensor configurations indexed by sensor key
     */
    private void updateCustomMethodSensors(Map<String,JSONObject> sensorConfigs) {
        LongArrayBuilder capturingBlacklistBuilder = new LongArrayBuilder();
        LongArrayBuilder entryPointCWhitelistBuilder = new LongArrayBuilder();

        for (Map.Entry<String,JSONObject> sensorConfig : sensorConfigs.entrySet()) {

            String sensorKey = sensorConfig.getKey();

            // Only keys with this prefix count as custom method sensors. Other sensor configs stay
            // in the map but never reach the two lists.
            if (sensorKey.startsWith("com.compuware.apm.knowledgesensor.java.method.")) {
                // This is a custom method sensor

                JSONObject config = sensorConfig.getValue();
                // A missing "capture" flag reads as false, so such a sensor lands in the
                // blacklist.
                boolean capture = config.queryBoolean("capture", false);
                boolean entryPoint = config.queryBoolean("entrypoint", false);

                // capturing sensors that are no entry points need no entry because
                // the default behaviour is to capture everything and no entry points

                if (!capture || entryPoint) {
                    // sensor needs to be stored in one of the lists

                    // create hash / id
                    long sensorId = getMD5(sensorKey);

                    if (!capture) {
                        capturingBlacklistBuilder.add(sensorId);
                    }

                    if (entryPoint) {
                        entryPointCWhitelistBuilder.add(sensorId);
                    }
                }
            }
        }

        long[] newCapturingCustomSensorsBlacklist = capturingBlacklistBuilder.getResult();
        long[] newEntryPointCustomSensorsWhitelist = entryPointCWhitelistBuilder.getResult();

        // update both sets at once, not one after the other
        this.capturingCustomMethodSensorsBlacklist = newCapturingCustomSensorsBlacklist;
        this.entryPointCustomMethodSensorsWhitelist = newEntryPointCustomSensorsWhitelist;
    }

    /**
     * Update custom method sensors by using two string lists (one for the capturing blacklist and
     * one for the entry point whitelist).
     *
     * @param capturingBlacklist the capturing blacklist
     * @param entryPointWhitelist the entry point whitelist
     */
    public void updateCustomMethodSensors(List<String> capturingBlacklist, List<String> entryPointWhitelist) {
        LongArrayBuilder capturingBlacklistBuilder = new LongArrayBuilder();
        LongArrayBuilder entryPointWhitelistBuilder = new LongArrayBuilder();

        if (capturingBlacklist != null) {
            for (String sensorKey : capturingBlacklist) {
                long sensorId = getMD5(sensorKey);
                capturingBlacklistBuilder.add(sensorId);
            }
        }

        if (entryPointWhitelist != null) {
            for (String sensorKey : entryPointWhitelist) {
                long sensorId = getMD5(sensorKey);
                entryPointWhitelistBuilder.add(sensorId);
            }
        }

        // important: copy the references only; with multithreading the array could change during copying otherwise
        this.capturingCustomMethodSensorsBlacklist = capturingBlacklistBuilder.getResult();
        this.entryPointCustomMethodSensorsWhitelist = entryPointWhitelistBuilder.getResult();
    }

    /**
     * Update custom method sensors by using two long arrays (one for the capturing blacklist and
     * one for the entry point whitelist).
     *
     * @param capturingBlacklist the capturing blacklist
     * @param entryPointWhitelist the entry point whitelist
     */
    public void updateCustomMethodSensorsFromArray(long[] capturingBlacklist, long[] entryPointWhitelist) {
        // important: copy the references only; with multithreading the array could change during copying otherwise
        this.capturingCustomMethodSensorsBlacklist = capturingBlacklist;
        this.entryPointCustomMethodSensorsWhitelist = entryPointWhitelist;
    }

    /**
     * Ids are the first 8 bytes of the MD5 digest of the UTF-8 key, read big-endian as a long. The
     * same key therefore always gives the same id. Different keys can in principle share an id.
     */
    private static long getMD5(String value) {
        try {
            // using only the first 64 bits of the digest is good enough as id
            byte[] hash = MD5Digest.computeMD5(value.getBytes("UTF-8"));
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.put(hash, 0, 8);
            // flip() resets the position to 0 after the put, so getLong reads the 8 bytes just
            // written.
            buffer.flip();
            return buffer.getLong();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates the agent configuration with the information received from a beacon configuration message.
     *
     * @param cachedStringMinimumLength Minimum length for caching strings
     * @param stringTruncationLimit Maximum length of a string - longer strings will be truncated
     * @param stringTruncationLimitWebRequest Maximum length of a string - longer strings will be truncated
     * @param stringTruncationLimitSpanAttribute Maximum length of a string - longer strings will be truncated
     * @param revision Revision ID of the runtime configuration
     */
    public void updateAgentConfiguration(
            int cachedStringMinimumLength,
            int stringTruncationLimit,
            int stringTruncationLimitWebRequest,
            int stringTruncationLimitSpanAttribute,
            long revision) {

        if (DebugFlags.debugAgentCoreJava) {
            Logger.logDebugF("agent     ", "Starting update of agent runtime configuration (revision %d)", revision);
        }

        // These values are stored without range checks. The -1 initial values remain until the
        // first update arrives.
        this.revision = revision;
        this.cachedStringMinimumLength = cachedStringMinimumLength;
        this.stringTruncationLimit = stringTruncationLimit;
        this.stringTruncationLimitWebRequest = stringTruncationLimitWebRequest;
        this.stringTruncationLimitSpanAttribute = stringTruncationLimitSpanAttribute;
    }

    /**
     * @return the bitmap containing the aggregations that should be sent to the collectors.
     * @see AggregationFlag
     */
    public int getAggregationMask() {
        return aggregationMask;
    }

    /**
     * Sets the bitmap containing the aggregations that should be sent to the collectors.
     * @param aggregationMask the aggregation mask that should be applied.
     *
     * @see AggregationFlag
     */
    public void setAggregationMask(int aggregationMask) {
        this.aggregationMask = aggregationMask;
    }

    /**
     * @return the trace settings such as {@link TraceSettings#isTraceContext()} and {@link TraceSettings#isDynatraceTagging()}
     *         for HTTP and gRPC respectively.
     */
    public TraceSettings getTraceSettings(Sensor sensor) {
        // A null sensor gets the defaults, tagging on and trace context off, and not the
        // configured HTTP or gRPC settings.
        return sensor == null
                ? DEFAULT_TRACE_SETTINGS
                : getTraceSettings(sensor.getSensorId());
    }

    public TraceSettings getTraceSettings(int sensorId) {
        // sensor id 45 uses the gRPC settings, all others the HTTP settings
        return sensorId == SensorConstants.SENSOR_ID_GRPC
                ? getGrpcTraceSettings()
                : getHttpTraceSettings();
    }

    public void setHttpTraceSettings(TraceSettings httpTraceSettings) {
        this.httpTraceSettings = httpTraceSettings;
    }

    public void setGrpcTraceSettings(TraceSettings grpcTraceSettings) {
        this.grpcTraceSettings = grpcTraceSettings;
    }

    private TraceSettings getHttpTraceSettings() {
        return httpTraceSettings;
    }

    private TraceSettings getGrpcTraceSettings() {
        return grpcTraceSettings;
    }

    public void resetTraceSettings() {
        httpTraceSettings = DEFAULT_TRACE_SETTINGS;
        grpcTraceSettings = DEFAULT_TRACE_SETTINGS;
    }

    public boolean isTraceContextAware(Sensor sensor) {
        // Unlike getTraceSettings(Sensor), this does not accept null; the sensor must be non-null.
        return isTraceContextAware(sensor.getSensorId());
    }

    public boolean isTraceContextAware(int sensorId) {
        TraceSettings traceSettings = getTraceSettings(sensorId);
        if ((traceSettings != null) && traceSettings.isTraceContext()) {
            // explicitly enabled via runtime configuration
            return true;
        }

        // not enabled via config, but maybe there are spans to re-parent
        return OpenTracingSensor.get().isCapture() ||
               OpenTelemetrySensor.get().isCapture();
    }

    /**
     * Immutable pair of flags. Instances are replaced, never modified, so a reader of the volatile
     * fields always sees a consistent pair.
     */
    public static class TraceSettings {

        private final boolean dynatraceTagging;
        private final boolean traceContext;

        public TraceSettings(boolean dynatraceTagging, boolean traceContext) {
            this.dynatraceTagging = dynatraceTagging;
            this.traceContext = traceContext;
        }

        public boolean isDynatraceTagging() {
            return dynatraceTagging;
        }

        public boolean isTraceContext() {
            return traceContext;
        }

    }


    // ----------------------------------------------------------------------------
    // config mapper
    // ----------------------------------------------------------------------------


    /**
     * Init registration of the necessary config providers and listeners
     * Creation and updates will be reported to listeners on config sync
     */
    public void initConfigListeners() {
        DistributedTracingConfigProviderListener providerListener =
                new DistributedTracingConfigProviderListener(this);
        // The same object is registered as both provider and listener. It declares the four
        // defaults on creation and then applies every change to this configuration.
        ConfigHub.registerProvider(ConfigHiveHandle.RuntimeConfig, providerListener);
        ConfigHub.registerListener(ConfigHiveHandle.RuntimeConfig, providerListener);
    }


    /**
     * Watches changes for trace settings and applies them to {@link AgentConfiguration}
     */
    private static class DistributedTracingConfigProviderListener implements ConfigProvider, ConfigListener {

        private final static String CONFIG_PATH_HTTP_TRACING_DT = "distributedTracing/http/dynatraceTagging";
        private final static String CONFIG_PATH_HTTP_TRACING_TRACECONTEXT = "distributedTracing/http/traceContext";
        private final static String CONFIG_PATH_GRPC_TRACING_DT = "distributedTracing/grpc/dynatraceTagging";
        private final static String CONFIG_PATH_GRPC_TRACING_TRACECONTEXT = "distributedTracing/grpc/traceContext";

        private final AgentConfiguration agentConfiguration;
        private final AtomicBoolean isFirstConfigChangeHttp = new AtomicBoolean(true);
        private final AtomicBoolean isFirstConfigChangeGrpc = new AtomicBoolean(true);

        public DistributedTracingConfigProviderListener(AgentConfiguration agentConfiguration) {
            this.agentConfiguration = agentConfiguration;
        }

        @Override
        public void onCreateConfig(ConfigMapper mapper, ConfigNodeReference source) {
            // The defaults given here come from DEFAULT_TRACE_SETTINGS, so the mapped config
            // starts in the same state the fields hold before any change arrives.
            mapper.mapBoolWithDefault(CONFIG_PATH_HTTP_TRACING_DT, DEFAULT_TRACE_SETTINGS.isDynatraceTagging());
            mapper.mapBoolWithDefault(CONFIG_PATH_HTTP_TRACING_TRACECONTEXT, DEFAULT_TRACE_SETTINGS.isTraceContext());
            mapper.mapBoolWithDefault(CONFIG_PATH_GRPC_TRACING_DT, DEFAULT_TRACE_SETTINGS.isDynatraceTagging());
            mapper.mapBoolWithDefault(CONFIG_PATH_GRPC_TRACING_TRACECONTEXT, DEFAULT_TRACE_SETTINGS.isTraceContext());
        }

        @Override
        public void onConfigChanged(ConfigNodeReference config) {
            // Each protocol keeps its own first-change flag, so the first update is logged once
            // for HTTP and once for gRPC, even when the values equal the defaults.
            TraceSettings httpTraceSettings = parseTraceSettings(config, CONFIG_PATH_HTTP_TRACING_DT,
                    CONFIG_PATH_HTTP_TRACING_TRACECONTEXT, agentConfiguration.getHttpTraceSettings(), "http",
                    isFirstConfigChangeHttp);
            agentConfiguration.setHttpTraceSettings(httpTraceSettings);

            TraceSettings grpcTraceSettings = parseTraceSettings(config, CONFIG_PATH_GRPC_TRACING_DT,
                    CONFIG_PATH_GRPC_TRACING_TRACECONTEXT, agentConfiguration.getGrpcTraceSettings(), "grpc",
                    isFirstConfigChangeGrpc);
            agentConfiguration.setGrpcTraceSettings(grpcTraceSettings);
        }

        private static TraceSettings parseTraceSettings(
                ConfigNodeReference config,
                String tracingDtPath,
                String traceContextPath,
                TraceSettings oldSettings,
                String description,
                AtomicBoolean firstChange) {
            TraceSettings newSettings = new TraceSettings(
                    config.getValueBool(tracingDtPath),
                    config.getValueBool(traceContextPath));

            // After the first update, a log line is written only when either flag differs from the
            // previous settings. The new settings are returned and applied either way.
            if (firstChange.get() ||
                    (oldSettings.isDynatraceTagging() != newSettings.isDynatraceTagging()) ||
                    (oldSettings.isTraceContext() != newSettings.isTraceContext())) {

                Logger.logInfo("agent     ", "Distributed tracing config for " + description + ":"
                        + " dynatraceTagging=" + newSettings.isDynatraceTagging()
                        + ", traceContext=" + newSettings.isTraceContext());
                firstChange.set(false);
            }

            return newSettings;
        }

    }

}
