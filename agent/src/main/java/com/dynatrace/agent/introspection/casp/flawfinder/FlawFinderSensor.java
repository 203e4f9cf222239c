/*
 * Singleton taint-tracking sensor that keeps one FlawFinderState per trace tag, a tracking config
 * and two startup flags. The config starts as builder defaults and is replaced as a whole whenever
 * the sensor configuration changes. It is volatile, so readers always see a complete config
 * object. finishInitialization records the startup flags and checks the JVM for
 * string-concatenation compatibility. The capture checks combine the base sensor state with the
 * agent configuration.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.casp.SubmitterService;
import com.dynatrace.agent.casp.SystemPropertyWrapper;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.agentcore.JavaVersion;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

import java.lang.management.ManagementFactory;

public final class FlawFinderSensor extends AbstractFlawFinderSensor {

	private static final int FLAWFINDER_MIN_JAVA_VERSION = 8;
	private static final FlawFinderSensor instance = new FlawFinderSensor();

	public static FlawFinderSensor get() {
		return instance;
	}

	/**
	 * Supplies a fresh FlawFinderState whenever getState needs one for a tag.
	 */
	private final SensorStateThreadLocal<FlawFinderState> state = new SensorStateThreadLocal<FlawFinderState>() {
		@Override
		public FlawFinderState initialValue() {
			return new FlawFinderState();
		}
	};
	/**
	 * Initialized before the constructor body runs, so any configuration handling the constructor
	 * triggers already finds a default config.
	 */
	private volatile FlawFinderTrackingConfig config = createDefaultConfig();
	private AttackDetectionSupportAlertSubmitter attackDetectionSupportAlertSubmitter;
	/**
	 * Written only by finishInitialization, so both stay false until it runs.
	 */
	private static volatile boolean enabledAtStartup = false;
	private static volatile boolean statisticsEnabledAtStartup = false;

	private FlawFinderSensor() {
		super(SensorConstants.KEY_JAVA_FLAWFINDER, SensorConstants.FLAG_FLAWFINDER);
		sensorConfigurationChanged();
	}

	private static FlawFinderTrackingConfig createDefaultConfig() {
		return new FlawFinderTrackingConfig.FlawFinderConfigBuilder().build();
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugFlawFinderIntrospectionJava;
	}

	public static FlawFinderState getState(TraceTag tag) {
		return instance.state.getOrCreate(tag);
	}

	/**
	 * Marks flawfinder as enabled at startup and captures the statistics option. Unless native
	 * callsite tracking is on, it then logs an INFO message on HotSpot Java 8 or newer when
	 * -XX:-OptimizeStringConcat is missing from the JVM arguments. An unknown Java version skips
	 * the check, and nothing here changes tracking.
	 */
	public static void finishInitialization() {
		enabledAtStartup = true;

		statisticsEnabledAtStartup = AgentOptions.optionCaptureStatisticsForFlawFinderNative;

		if (AgentOptions.optionEnableFlawFinderTrackingCallsiteNative) {
			return;
		}

		JavaVersion version = JavaVersion.current();
		if (version == null) {
			return;
		}
		boolean isHotSpot = version.getVM() == JavaVersion.VirtualMachine.HOTSPOT;
		boolean isFlawFinderMinVersion = version.getMajorVersion() >= FLAWFINDER_MIN_JAVA_VERSION;
		if (!isHotSpot || !isFlawFinderMinVersion) {
			return;
		}

		// Checks if -XX:-OptimizeStringConcat option has been set on the command line for enhanced compatibility with
		// string concat optimizations
		boolean isOptimizeStringConcatDisabled = ManagementFactory.getRuntimeMXBean().getInputArguments()
				.contains("-XX:-OptimizeStringConcat");
		if (!isOptimizeStringConcatDisabled) {
			Logger.log(Logger.LogLevel.INFO, "flawfinder",
					"Java option '-XX:-OptimizeStringConcat' is not set. The optimization of String concatenation operations is not supported by flawfinder.");
		}

	}

	/**
	 * Rebuilds the config from the first sensor property; a missing configuration or an empty list
	 * keeps the current config. Missing keys fall back to the current values: a property with only
	 * attackDetectionEnabled=false keeps vulnerability detection as it was. Extra properties cause
	 * only a throttled warning and are ignored.
	 */
	@Override
	protected void handleSensorConfigurationChange() {
		super.handleSensorConfigurationChange();

		JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
		if (currentSensorConfiguration == null) {
			return;
		}
		JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);

		if (sensorPropertiesList == null || sensorPropertiesList.isEmpty()) {
			return;
		} else if (sensorPropertiesList.size() > 1) {
			logThrottledWarning("Unexpected number of settings properties: " + sensorPropertiesList.size()
					+ ", expecting at most one.");
		}

		FlawFinderTrackingConfig.FlawFinderConfigBuilder builder = new FlawFinderTrackingConfig.FlawFinderConfigBuilder();

		JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(0));
		boolean attackDetectionEnabled = sensorProperty.queryBoolean("attackDetectionEnabled",
				config.isAttackDetectionEnabled());
		boolean vulnerabilityDetectionEnabled = sensorProperty.queryBoolean(
				"vulnerabilityDetectionEnabled", config.isVulnerabilityDetectionEnabled());
		builder.setAttackDetectionEnabled(attackDetectionEnabled);
		builder.setVulnerabilityDetectionEnabled(vulnerabilityDetectionEnabled);

		// The new config is assigned in one step, so concurrent readers see either the old object
		// or the new one, never a mix.
		config = builder.build();
	}

	@Override
	public FlawFinderTrackingConfig getConfig() {
		return config;
	}

	/**
	 * Requires both the base capture state and that the agent configuration captures this sensor's
	 * flag.
	 */
	@Override
	public boolean isCapture() {
		return super.isCapture() && Agent.getConfig().isCapturingSensor(getSensorFlag());
	}

	/**
	 * Adds the agent-wide capture switch on top of isCapture.
	 */
	@Override
	public boolean mayCapture() {
		return isCapture() && Agent.getConfig().isCapture();
	}

	public void setConfigForTesting(FlawFinderTrackingConfig config) {
		this.config = config;
	}

	/**
	 * Created on the first call unless one was set beforehand through the setter.
	 */
	public AttackDetectionSupportAlertSubmitter getAttackDetectionSupportAlertSubmitter() {
		if (attackDetectionSupportAlertSubmitter == null) {
			attackDetectionSupportAlertSubmitter = new AttackDetectionSupportAlertSubmitter(
					new SystemPropertyWrapper(), new SubmitterService());
		}
		return attackDetectionSupportAlertSubmitter;
	}

	public void setAttackDetectionSupportAlertSubmitter(
			AttackDetectionSupportAlertSubmitter attackDetectionSupportAlertSubmitter) {
		this.attackDetectionSupportAlertSubmitter = attackDetectionSupportAlertSubmitter;
	}

	public static boolean isEnabledAtStartup() {
		return enabledAtStartup;
	}

	public static boolean isStatisticsEnabledAtStartup() {
		return statisticsEnabledAtStartup;
	}
}
