package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.jsagent.HtmlInjectionBuilder;
import com.dynatrace.agent.introspection.uem.jsagent.JavaScriptAgentBootstrapHandler;
import com.dynatrace.agent.introspection.uem.jsagent.JavaScriptAgentHandler;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONParser;

/**
 * The manager for {@link UemConfiguration}
 * <p>
 * It holds a default {@link UemConfiguration} created in it's constructor.
 * <p>
 * {@link UemConfiguration} updates can be handled via
 * {@link #updateUemConfiguration(String)}
 * <p>
 * Other initialized members (api objects etc.) should be done, upon the first
 * request to them.
 * 
 * @see UemConfiguration
 */
@GraalNativeInitializeAtBuildTime
public final class UemConfigurationManager {

	// lazy initialization of JavaScriptAgentHandler (on demand)
	// see getJavaScriptAgentHandler()
	private volatile JavaScriptAgentHandler javaScriptAgentHandler = null;

	/**
	 * Lazily created by getGzipDetectionConfig() and registered as a configuration listener on
	 * first use; setGzipDetectionConfig() replaces it without registering the new instance.
	 */
	private GzipDetectionConfig gzipDetectionConfig;

	/**
	 * Holds the current configuration and notifies registered listeners on every set(); it starts
	 * with the default configuration, so get() is not null unless null is set explicitly.
	 */
	private final Reference<UemConfiguration> uemConfiguration;
	private final JavaScriptAgentBootstrapHandler bootstrapHandler;

	private UemConfigurationManager() {
		this.uemConfiguration = new Reference<UemConfiguration>(UemConfiguration.createDefaultUemConfiguration());

		// The bootstrap handler is created eagerly and registered first, so it is notified of
		// every configuration change from construction on.
		this.bootstrapHandler = new JavaScriptAgentBootstrapHandler();
		this.uemConfiguration.addListener(this.bootstrapHandler);
	}

	/**
	 * Declared after the instance fields; the constructor runs during class initialization and
	 * only touches instance state.
	 */
	private static final UemConfigurationManager INSTANCE = new UemConfigurationManager();

	public static UemConfigurationManager instance() {
		return INSTANCE;
	}

	/**
	 * Updates the current applied {@link UemConfiguration}. The input JSON string
	 * is expected to encode the {@link UemConfiguration}.
	 * 
	 * @param uemConfigurationJsonString the JSON string of the
	 *                                   {@link UemConfiguration}
	 * @throws JSONParser.ParseException if the JSONized UEM configuration isn't
	 *                                   properly parsable. (A parsable, but invalid
	 *                                   configuration is handled as a default case
	 *                                   (see
	 *                                   {@link UemConfiguration#fromJSON(String)}
	 */
	public void updateUemConfiguration(String uemConfigurationJsonString) throws JSONParser.ParseException {
		// A null result means the input was blank or parsable but unusable; in both cases the
		// existing configuration stays in place.
		UemConfiguration uemConfig = UemConfiguration.fromJSON(uemConfigurationJsonString);
		if (uemConfig == null) {
			// Blank input is only logged at debug level, while non-blank unusable input is logged
			// at level 5 with its full text.
			if (StringUtils.isBlank(uemConfigurationJsonString)) {
				if (UemIntrospectionHelper.isDebug()) {
					Logger.logDebug("uem       ",
							"Empty UEM configuration string found. Existing UEM config won't be updated.");
				}
			} else if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
				Logger.log(Logger.LogLevel.WARNING, "uem       ",
						String.format("Invalid jsonized UEM config found. Existing UEM config won't be updated: '%s'",
								uemConfigurationJsonString));
			}
		} else {
			// set jsonized UEM configuration...
			setUemConfiguration(uemConfig);

			// Logged after setUemConfiguration so the message reflects a configuration that
			// listeners have already received.
			if (UemIntrospectionHelper.isDebug()) {
				Logger.logDebug("uem       ", "Applying new UEM config: " + uemConfig.toString());
			}

			// Both a null and an empty application array produce this warning.
			if ((uemConfig.getApplicationConfigurations() == null
					|| uemConfig.getApplicationConfigurations().length == 0) && Logger.isLoggable(Logger.LogLevel.INFO)) {
				// this indicates either:
				// - non-functional licensing, due to server-sided issues
				// - RUM disabled for this process/host
				Logger.log(Logger.LogLevel.INFO, "uem       ",
						"applied UEM configuration does not contain any applications, indicating a server-sided licensing issue, or RUM is disabled for this host/process.");
			}
		}
	}

	/**
	 * Sets the given UEM configuration.
	 */
	public synchronized void setUemConfiguration(UemConfiguration uemConfiguration) {
		if (UemIntrospectionHelper.isDebug()) {
			Logger.logDebug("uem       ", "cache for newly detected applications cleared.");
		}

		// Setting the reference notifies all registered listeners, including the bootstrap handler
		// and, once created, the agent handler and gzip detection config.
		this.uemConfiguration.set(uemConfiguration);
	}

	/**
	 * Returns the header name of the UEM host application to read the client IP
	 * from. If none is given just an empty array will be returned.
	 *
	 */
	public String[] getClientIpHeaderNames() {
		// Read once into a local so the null check and the access see the same configuration even
		// if it is replaced concurrently.
		UemConfiguration localCopy = this.uemConfiguration.get();
		return localCopy == null ? UemConfiguration.EMPTY_STRING_ARRAY : localCopy.getClientIpHeaderNames();
	}

	/**
	 * Returns the header name of the UEM host application to read the own domain
	 * from. If none is given just an empty array will be returned.
	 * 
	 */
	public String[] getHostDomainHeaderNames() {
		UemConfiguration localCopy = this.uemConfiguration.get();
		return localCopy == null ? UemConfiguration.EMPTY_STRING_ARRAY : localCopy.getHostDomainHeaderNames();
	}

	/**
	 * Returns the minified JavaScript agent for the given
	 * <code>featureHash</code>. The <code>featureHash</code> determined the features
	 * available to RUM for the given application.
	 * <p>
	 * The returned byte array is the plain JavaScript, without HTML tags. The
	 * return value may be <code>null</code>, if the given
	 * <code>featureHash != null</code> and no matching agent is known.
	 * <p>
	 * See {@link #getDebugJavaScriptAgent(long, String, UemAttribute)} to get the
	 * uncompressed, debugging version of the JS agent.
	 * 
	 * @see #getDebugJavaScriptAgent(long, String, UemAttribute)
	 */
	public byte[] getMinifiedJavaScriptAgent(long version, String featureHash, UemAttribute uemAttribute) {
		if (UemIntrospectionHelper.isDebug(uemAttribute)) {
			Logger.logDebugF("uem       ", "getMinifiedJavaScriptAgent(featureHash = '%s')", featureHash); //$NON-NLS-1$
		}
		// Flags are (minified = true, gzipped = false).
		return getJavaScriptAgentHandler().getJavaScriptAgent(version, featureHash, true, false,
				this.getUemConfiguration(), uemAttribute);
	}

	/**
	 * Returns the debugging JavaScript agent for the given
	 * <code>featureHash</code>. The <code>featureHash</code> determined the
	 * features available to RUM for the given application.
	 * <p>
	 * The returned byte array is the plain JavaScript, without HTML tags. The
	 * return value may be <code>null</code>, if the given
	 * <code>featureHash != null</code> and no matching agent is known.
	 * <p>
	 * See {@link #getMinifiedJavaScriptAgent(long, String, UemAttribute)} to get
	 * the minified, productive version of the JS agent.
	 * 
	 * @see #getMinifiedJavaScriptAgent(long, String, UemAttribute)
	 */
	public byte[] getDebugJavaScriptAgent(long version, String featureHash, UemAttribute uemAttribute) {
		if (UemIntrospectionHelper.isDebug(uemAttribute)) {
			Logger.logDebugF("uem       ", "getDebugJavaScriptAgent(featureHash = '%s')", featureHash); //$NON-NLS-1$
		}
		// Flags are (minified = false, gzipped = false).
		return getJavaScriptAgentHandler().getJavaScriptAgent(version, featureHash, false, false,
				this.getUemConfiguration(), uemAttribute);
	}

	/**
	 * Returns the minified JavaScript agent for the given
	 * <code>featureHash</code>. The <code>featureHash</code> determined the features
	 * available to RUM for the given application.
	 * <p>
	 * The returned byte array is the gzipped JavaScript, without HTML tags. The
	 * return value may be <code>null</code>, if the given
	 * <code>featureHash != null</code> and no matching agent is known.
	 * <p>
	 * See {@link #getDebugJavaScriptAgent(long, String, UemAttribute)} to get the
	 * uncompressed, debugging version of the JS agent.
	 * 
	 * @see #getDebugJavaScriptAgent(long, String, UemAttribute)
	 */
	public byte[] getGzippedJavaScriptAgent(long version, String featureHash, UemAttribute uemAttribute) {
		if (UemIntrospectionHelper.isDebug(uemAttribute)) {
			Logger.logDebugF("uem       ", "getGzippedJavaScriptAgent(featureHash = '%s')", featureHash); //$NON-NLS-1$

		}
		// Flags are (minified = true, gzipped = true).
		return getJavaScriptAgentHandler().getJavaScriptAgent(version, featureHash, true, true,
				this.getUemConfiguration(), uemAttribute);

	}

	public synchronized void notifyJSAgentVersionsChanged(long[] newVersions) {
		JavaScriptAgentHandler agentHandler = getJavaScriptAgentHandler();
		// pass to application javascript agents to regenerate the agent
		agentHandler.notifyJSAgentVersionsChanged(newVersions);
		// The agent handler is notified before the injection cache is cleared and the
		// bootstrappers are rebuilt, so the rebuilt output sees the new versions.
		HtmlInjectionBuilder.clear();
		// fire new UEM configuration, so the bootstrap handler can reassemble all
		// bootstrappers with potentially changed agent path or version
		this.bootstrapHandler.onReferenceChanged(null);
	}

	public void addUemConfigurationListener(Reference.ReferenceChangeListener<UemConfiguration> listener) {
		this.uemConfiguration.addListener(listener);
	}

	public synchronized UemConfiguration getUemConfiguration() {
		return this.uemConfiguration.get();
	}

	/**
	 * Updates the current {@link UemConfiguration} with the given
	 * <code>volatile</code> configuration JSON string. Blank or empty strings
	 * leave the existing configuration untouched.
	 */
	public void updateVolatileUemConfiguration(String volatileUemConfig) throws JSONParser.ParseException {
		if (UemIntrospectionHelper.isDebug()) {
			Logger.logDebugF("uem       ", "volatile uem config update: %s",
					volatileUemConfig);
		}
		// A blank or empty string leaves the existing configuration untouched.
		if (StringUtils.isBlank(volatileUemConfig) || StringUtils.isNullOrEmpty(volatileUemConfig)) {
			if (UemIntrospectionHelper.isDebug()) {
				Logger.logDebug("uem       ",
						"given volatile uem config is null or empty. existing config won't be updated");
			}
			return;
		}
		// Mutates the current configuration object in place, so listeners are not notified and no
		// new reference is set.
		this.uemConfiguration.get().updateVolatileUemConfiguration(volatileUemConfig);
	}

	/**
	 * Synchronized so that concurrent first calls create and register only one handler.
	 */
	public synchronized JavaScriptAgentHandler getJavaScriptAgentHandler() {
		if (this.javaScriptAgentHandler == null) {
			this.javaScriptAgentHandler = new JavaScriptAgentHandler();
			this.uemConfiguration.addListener(this.javaScriptAgentHandler);
		}
		return this.javaScriptAgentHandler;
	}

	/**
	 * Not synchronized, so concurrent first calls may each create a default and register it as a
	 * listener.
	 */
	public GzipDetectionConfig getGzipDetectionConfig() {
		if (this.gzipDetectionConfig == null) {
			this.gzipDetectionConfig = GzipDetectionConfig.createDefault();
			this.uemConfiguration.addListener(this.gzipDetectionConfig);
		}
		return this.gzipDetectionConfig;
	}

	public void setGzipDetectionConfig(GzipDetectionConfig gzipDetectionConfig) {
		this.gzipDetectionConfig = gzipDetectionConfig;
	}

	public byte[] getAssembledJsAgentBootstrapper(String bootstrapId, boolean debugAgent, boolean gzipped,
			UemAttribute uemAttribute) {
		// Passes the current configuration explicitly, so the handler assembles with whatever
		// configuration is current at call time.
		return instance().bootstrapHandler.getAssembledJsAgentBootstrapper(bootstrapId, uemConfiguration.get(),
				debugAgent, gzipped, uemAttribute);
	}

	public ApplicationConfiguration getApplicationByBootstrapId(String bootstrapAppId, boolean logDebug) {
		// Throws NullPointerException if the configuration reference was set to null.
		return instance().getUemConfiguration().getApplicationByBootstrapId(bootstrapAppId, logDebug);
	}
}
