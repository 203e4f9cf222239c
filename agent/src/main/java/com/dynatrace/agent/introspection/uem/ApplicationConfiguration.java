/*
 * Holds one application's agent-injection configuration and derives from it the URLs and option
 * strings sent to the browser. getAgentOptions starts an AgentOptionsBuilder from the configured
 * options and adds the agent URI from getSource, which resolves a location via getAgentLocation or
 * getDebugAgentLocation and appends a file name. It also adds a report URL built from beaconPath
 * or getBeaconPath. The shouldInjectBased methods delegate to the IP, browser and percentage
 * settings, passing this object so that a disabled injectJavaScriptAgent blocks them. The location
 * helpers read the shared UemConfiguration for secure paths.
 */
package com.dynatrace.agent.introspection.uem;

import static com.dynatrace.agent.introspection.uem.UemUtils.isAbsolutePath;
import static com.dynatrace.agent.introspection.uem.UemUtils.sanitizePath;
import static com.dynatrace.agent.util.StringUtils.concat;
import static com.dynatrace.agent.util.StringUtils.isLongerThan;
import static com.dynatrace.agent.util.StringUtils.isNullOrEmpty;
import static com.dynatrace.agent.util.StringUtils.replace;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.throttling.MultiThrottle;
import com.dynatrace.agent.util.URIUtils;
import com.dynatrace.agent.util.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ApplicationConfiguration {

	/**
	 * Equals 150 * 1024 = 153600 bytes.
	 */
	public static final long APPLICATION_UEM_SETTINGS_MAX_BEACON_SIZE_FALLBACK = 150L * 1024; // 150KB;
	public static final boolean SECURE_STATE_COOKIE_FALLBACK = false;
	public static final boolean APPLICATION_UEM_SETTINGS_SESSION_REPLAY_ENABLED_FALLBACK = false;
	public static final int APPLICATION_UEM_SETTINGS_AUTO_HTML_INJECTION_ANALYSIS_THRESHOLD_FALLBACK = 100_000;
	public static final boolean APPLICATION_UEM_SETTINGS_COOKIE_OPT_OUT_ENABLED_FALLBACK = false;
	public static final boolean APPLICATION_UEM_SETTINGS_SERVER_TIMING_ENABLED_FALLBACK = false;

	private final String applicationId;
	public final String domain;

	/**
	 * When false, every shouldInject call that receives this object returns NOK before the
	 * subclass's own decision is asked.
	 */
	public final boolean injectJavaScriptAgent;
	public final boolean captureServerSide;

	public final String agentOptions;

	/**
	 * Embedded in the conventional agent file name; a null value contributes nothing to it.
	 */
	public final String featureHash;

	public final boolean isRespectDoNotTrackHeader;

	/**
	 * May be null; shouldInjectBasedOnIp then returns OK without any check.
	 */
	private final IPInjectionSettings ipInjectionSettings;
	/**
	 * May be null; shouldInjectBasedOnBrowser then returns OK.
	 */
	private final AbstractInjectionSettings<UemServletRequestWrapperInterface> browserInjectionSettings;
	
	/**
	 * ETag suffix; caching is only enabled when this is set.
	 */
	public final String etagSuffix;

	/**
	 * Never null after construction, because the constructor substitutes
	 * InjectionSettings.createDefault() for a null argument.
	 */
	private final InjectionSettings injectionSettings;
	/**
	 * Used directly only if it passes isLongerThan(agentLocation, 1). Otherwise a secure path or,
	 * for null, the request's context path takes precedence.
	 */
	public final String agentLocation;
	public final String debugAgentLocation;
	public final boolean healthCheckEnabled;

	/**
	 * Built from the constructor's injectionPercentage; also read by isInjectionPercentageActive
	 * and getActivePercentage.
	 */
	public final PercentageInjectionSettings percentageInjectionSettings;

	/**
	 * Usually null and should be inferred from context of request. If this field is set it forces this beaconPath to be used.
	 */
	public final String beaconPath;

	/**
	 * The app id that should be sent to the state cookie or null if app id should be infered from applicationId
	 */
	final String appIdOnCookie;

	/**
	 * A 'src' entry replaces the computed agent URI in getSource, and therefore also the agentUri
	 * option.
	 */
	public final Map<String, String> additionalTagAttributes;
	public final boolean secureStateCookie;
	/**
	 * Compared by matchesBootstrapId and used as the key for this application's volatile settings
	 * in getOverloadPrevention.
	 */
	public final String bootstrapId;

	public final String initFeatureHash;

	public final boolean cookieOptOutEnabled;

	/**
	 * The agent file name, or null to build name by convention based on featureHash and agentVersion
	 */
	public final String jsAgentFilename;
	public final String jsAgentDebugFilename;
	/**
	 * Appended after the feature hash and an underscore when the agent file name is built by
	 * convention.
	 */
	public final long jsAgentversion;
	public final boolean prependJsAgentCore;
	public final long maxBeaconSize;

	public final boolean sessionReplayEnabled;

	public final int autoHtmlInjectionAnalysisThreshold;

	public final boolean serverTimingForCorrelationEnabled;

	/**
	 * The cookie attribute that is used when creating a session on this app
	 */
	public final SerializationConstants.SameSiteCookieAttribute sameSiteCookieAttribute;

	public final long minJsAgentVersionForSessionReplay;

	public final SerializationConstants.IpMasking ipAddressMaskingMode;

	public final JSONObject appAgentOptions;
	
	/** The maximum beacon size for beaconPlane 4 */
	public final int bp4MaxBeaconSizeKib;
	/** Enables beacon checksums for beaconPlane 4 */
	public final boolean bp4ChecksumValidation;
	/** Enables cors use for beacon requests for beaconPlane 4 */
	public final boolean bp4CorsBeaconRequests;
	
	/**
	 * Stores every argument as given, except that a null injectionSettings is replaced by the
	 * default and injectionPercentage is wrapped in a PercentageInjectionSettings. The map
	 * reference is assigned directly, so later changes to that map by the caller are seen here.
	 */
	ApplicationConfiguration(
			String applicationId,
			boolean injectJavaScriptAgent,
			boolean captureServerSide,
			String domainStr,
			String featureHash,
			String agentLocation, // warning: can be null
			String debugAgentLocation,
			String beaconPath,
			String agentOptions,
			IPInjectionSettings ipInjectionSettings,
			final AbstractInjectionSettings<UemServletRequestWrapperInterface> browserInjectionSettings,
			boolean isRespectDoNotTrackHeader,
			InjectionSettings injectionSettings,
			boolean healthCheckEnabled,
			int injectionPercentage,
			String appIdOnCookie,
			String bootstrapId,
			Map<String, String> additionalTagAttributes,
			boolean secureStateCookie,
			String initFeatureHash,
			String etagSuffix,
			boolean cookieOptOutEnabled,
			String jsAgentFilename,
			String jsAgentDebugFilename,
			long jsAgentVersion,
			boolean prependJsAgentCore,
			long maxBeaconSize,
			boolean sessionReplayEnabled,
			int autoHtmlInjectionAnalysisThreshold,
			boolean serverTimingForCorrelationEnabled,
			SerializationConstants.SameSiteCookieAttribute sameSiteCookieAttribute,
			long minJsAgentVersionForSessionReplay,
			SerializationConstants.IpMasking ipAddressMaskingMode,
			JSONObject appAgentOptions,
			int bp4MaxBeaconSizeKib,
			boolean bp4ChecksumValidation,
			boolean bp4CorsBeaconRequests
	) {
		this.applicationId = applicationId;
		this.injectJavaScriptAgent = injectJavaScriptAgent;
		this.captureServerSide = captureServerSide;
		this.domain = domainStr;
		this.featureHash = featureHash;
		this.agentLocation = agentLocation;
		this.debugAgentLocation = debugAgentLocation;
		this.agentOptions = agentOptions;

		this.ipInjectionSettings = ipInjectionSettings;
		this.browserInjectionSettings = browserInjectionSettings;

		this.beaconPath = beaconPath;

		this.percentageInjectionSettings = new PercentageInjectionSettings(injectionPercentage);
		this.isRespectDoNotTrackHeader = isRespectDoNotTrackHeader;
		this.injectionSettings = injectionSettings == null ? InjectionSettings.createDefault() : injectionSettings;
		this.healthCheckEnabled = healthCheckEnabled;
		this.appIdOnCookie = appIdOnCookie;

		this.bootstrapId = bootstrapId;
		this.additionalTagAttributes = additionalTagAttributes;

		this.secureStateCookie = secureStateCookie;

		this.initFeatureHash = initFeatureHash;

		this.etagSuffix = etagSuffix;
		this.cookieOptOutEnabled = cookieOptOutEnabled;

		this.jsAgentFilename = jsAgentFilename;
		this.jsAgentDebugFilename = jsAgentDebugFilename;
		this.jsAgentversion = jsAgentVersion;
		this.prependJsAgentCore = prependJsAgentCore;
		this.maxBeaconSize = maxBeaconSize;
		this.sessionReplayEnabled = sessionReplayEnabled;
		this.autoHtmlInjectionAnalysisThreshold = autoHtmlInjectionAnalysisThreshold;
		this.serverTimingForCorrelationEnabled = serverTimingForCorrelationEnabled;
		this.sameSiteCookieAttribute = sameSiteCookieAttribute;
		this.minJsAgentVersionForSessionReplay = minJsAgentVersionForSessionReplay;
		this.ipAddressMaskingMode = ipAddressMaskingMode;
		this.appAgentOptions = appAgentOptions;
		this.bp4MaxBeaconSizeKib = bp4MaxBeaconSizeKib;
		this.bp4ChecksumValidation = bp4ChecksumValidation;
		this.bp4CorsBeaconRequests = bp4CorsBeaconRequests;
	}

	/**
	 * An explicit 'src' tag attribute takes precedence over both agent URIs; otherwise
	 * deliverDebugAgent picks the debug or the regular one. healthCheckInfo is dereferenced for
	 * logging in the override branch, so it must not be null there.
	 */
	public String getSource(boolean deliverDebugAgent, UemConfiguration uemConfig, String contextPath, HealthCheckInfo healthCheckInfo) {

		if (additionalTagAttributes != null && additionalTagAttributes.containsKey("src")) {
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem       ", "source tag '%s' overridden by config of application '%s'; returning '%s' instead", "src",
						getApplicationId(), additionalTagAttributes.get("src"));
			}
			return additionalTagAttributes.get("src");
		} else {
			return deliverDebugAgent ? getJavaScriptDebugAgentUri(uemConfig, contextPath, healthCheckInfo)
									 : getJavaScriptAgentUri(uemConfig, contextPath, healthCheckInfo);
		}
	}

	private String getJavaScriptAgentUri(UemConfiguration uemConfig, String contextPath, HealthCheckInfo healthCheckInfo) {
		String loc = getAgentLocation(uemConfig, contextPath, healthCheckInfo);
		// An explicit file name is appended verbatim after the location, bypassing the naming
		// convention.
		if (!isNullOrEmpty(jsAgentFilename)) {
			return loc + jsAgentFilename;
		}
		// Conventional name: with location '/app/', prefix P, featureHash 'abc' and version 123,
		// the result is '/app/' + P + 'abc_123.js'. A null featureHash leaves just '_123.js' after
		// the prefix.
		return loc + uemConfig.getJavaScriptAgentPrefix(false) + (featureHash != null ? featureHash : "") + '_' + jsAgentversion + ".js";
	}

	private String getJavaScriptDebugAgentUri(UemConfiguration uemConfig, String contextPath, HealthCheckInfo healthCheckInfo) {
		String tmpDebugAgentLocation = getDebugAgentLocation(uemConfig, contextPath, healthCheckInfo);
		// A debug location that already ends in '.js' names the file itself, so no file name is
		// added.
		if (tmpDebugAgentLocation.endsWith(".js")) {
			return tmpDebugAgentLocation;
		}
		if (!isNullOrEmpty(jsAgentDebugFilename)) {
			return tmpDebugAgentLocation + jsAgentDebugFilename;
		}
		// Same naming convention as the regular agent, but with the debug prefix from
		// getJavaScriptAgentPrefix(true).
		return tmpDebugAgentLocation + uemConfig.getJavaScriptAgentPrefix(true) + (featureHash != null ? featureHash : "") + '_' + jsAgentversion + ".js";
	}

	public InjectionResult shouldInjectBasedOnIp(String remoteIP, UemAttribute uemAttribute, boolean logDebug) {
		if (ipInjectionSettings == null) {
			return InjectionResult.OK;
		}
		// Passing this lets AbstractInjectionSettings block injection when injectJavaScriptAgent
		// is false.
		return ipInjectionSettings.shouldInject(this, uemAttribute, remoteIP, logDebug);
	}

	public String getApplicationId() {
		return applicationId;
	}

	public InjectionSettings getInjectionSettings() {
		return injectionSettings;
	}

	@Override
	public String toString() {
		return "app '" + applicationId + "' (inject: " + injectJavaScriptAgent + ", featureHash: " + featureHash + ')';
	}

	public InjectionResult shouldInjectBasedOnBrowser(final UemServletRequestWrapperInterface request, final UemAttribute uemAttribute) {
		if (browserInjectionSettings == null) {
			return InjectionResult.OK;
		}
		// The debug flag comes from the request itself rather than from the global debug flag.
		return browserInjectionSettings.shouldInject(this, uemAttribute, request, request.isDebug());
	}

	public AbstractInjectionSettings<UemServletRequestWrapperInterface> getBrowserInjectionSettings() {
		return browserInjectionSettings;
	}

	public IPInjectionSettings getIpInjectionSettings() {
		return ipInjectionSettings;
	}

	/**
	 * Resolves in a fixed order: an empty context path gives '/', then an explicit agentLocation,
	 * then the secure path under the context path, then the sanitized context path when
	 * agentLocation is null, and finally agentLocation as stored. For example, agentLocation '/'
	 * fails the length check, so with no secure path it is returned unchanged at the end.
	 */
	public String getAgentLocation(UemConfiguration uemConfig, final String contextPath, final HealthCheckInfo healthCheckInfo) {
		if (isNullOrEmpty(contextPath)) {
			// Without a context path, the root '/' is returned regardless of agentLocation or any
			// secure path.
			return "/";
		}
		if (isLongerThan(agentLocation, 1L)) {
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem       ", "ApplicationConfiguration.getAgentLocation: explicit agentLocation '%s' found for application '%s'", agentLocation,
						getApplicationId());
			}
			return agentLocation;
		}
		// use securePath if available
		if (uemConfig.hasSecurePath(contextPath)) {
			// The secure path is appended to the context path, and the whole result passes through
			// sanitizePath.
			String newAgentLocation = sanitizePath(contextPath + uemConfig.getSecurePath(contextPath, healthCheckInfo));
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem cnfdet", "getAgentLocation(): securePath available for contextPath %s; replacing '%s' with '%s'", contextPath, agentLocation,
						newAgentLocation);
			}
			return newAgentLocation;
		}
		if (agentLocation == null) {
			// Sanitizing the context path here differs from getBeaconPath, which returns the raw
			// context path.
			String sanitizedContextPath = sanitizePath(contextPath);
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem       ", "agentLocation is null for application '%s'. Will be auto-adjusted to the request's contextPath '%s'",
						applicationId, sanitizedContextPath);
			}
			return sanitizedContextPath;
		}
		return agentLocation;
	}

	/**
	 * Mirrors getAgentLocation for debugAgentLocation, keeping the same order of checks.
	 */
	public String getDebugAgentLocation(UemConfiguration uemConfig, String contextPath, HealthCheckInfo healthCheckInfo) {
		if (isNullOrEmpty(contextPath)) {
			return "/";
		}

		// explict debugAgentLocation when available:
		if (isLongerThan(debugAgentLocation, 1L)) {
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem       ", "ApplicationConfiguration.getDebugAgentLocation: explicit debugAgentLocation '%s' found for application '%s'",
						debugAgentLocation, getApplicationId());
			}
			return debugAgentLocation;
		}

		if (uemConfig.hasSecurePath(contextPath)) {
			String newDebugAgentLocation = sanitizePath(contextPath + uemConfig.getSecurePath(contextPath, healthCheckInfo));
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem cnfdet", "getDebugAgentLocation(): securePath available for contextPath %s; replacing '%s' with '%s'",
						contextPath, debugAgentLocation, newDebugAgentLocation);
			}
			return newDebugAgentLocation;
		}

		if (debugAgentLocation == null) {
			String sanitizedContextPath = sanitizePath(contextPath);
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem       ", "debugAgentLocation is null for application '%s'. Will be auto-adjusted to the request's contextPath '%s'",
						applicationId, sanitizedContextPath);
			}
			return sanitizedContextPath;
		}

		return debugAgentLocation;
	}

	public AgentOptionsBuilder getAgentOptions(final UemState state, final UemAttribute uemAttribute) {
		// The debug agent is delivered only when a debugging state exists and asks for it; a null
		// debuggingState means the regular agent.
		return getAgentOptions(state.debuggingState != null && state.debuggingState.shouldDeliverDebugAgent(), 
				state.getUemConfig(),
				uemAttribute.getContextPath(),
				uemAttribute.healthCheckInfo());
	}

	public AgentOptionsBuilder getAgentOptions(final boolean deliverDebugAgent,
											   final UemConfiguration uemConfig,
											   final String contextPath,
											   final HealthCheckInfo healthCheckInfo)  {
		// prepare the agent options ....
		AgentOptionsBuilder aob = new AgentOptionsBuilder(agentOptions);
		// set agentUri
		aob.agentUri(getSource(deliverDebugAgent, uemConfig,contextPath, healthCheckInfo));
		// calculate the reportUrl
		{
			String beaconUri = beaconPath;
			beaconUri = isNullOrEmpty(beaconUri) ? "/" : beaconUri;
			String beaconPage = uemConfig.getBeaconPage();
			// A relative or root beacon path is rebuilt from getBeaconPath plus the beacon page,
			// joined with '/'. An absolute beaconPath is used as is.
			if (!isAbsolutePath(beaconUri)) {
				beaconUri = concat(getBeaconPath(uemConfig, contextPath, healthCheckInfo), beaconPage, '/');
			}
			// A result of '/' or an empty result carries no report URL, so the reportUrl option is
			// left out.
			if (!isNullOrEmpty(beaconUri) && !"/".equals(beaconUri)) {
				aob.reportUrl(beaconUri);
			}
		}
		return aob;
	}

	/**
	 * Same precedence as getAgentLocation, except that a null beaconPath returns the context path
	 * without sanitizing it.
	 */
	public String getBeaconPath(UemConfiguration uemConfig, String contextPath, final HealthCheckInfo healthCheckInfo) {
		if (isNullOrEmpty(contextPath)) {
			return "/";
		}

		// explict beaconPath when available:
		if (isLongerThan(beaconPath, 1L)) {
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem       ", "ApplicationConfiguration.getBeaconPath: explicit beaconPath '%s' found for application '%s'",
						beaconPath, getApplicationId());
			}
			return beaconPath;
		}
		// As in the location helpers, the secure path is joined to the context path and sanitized.
		if (uemConfig.hasSecurePath(contextPath)) {
			String securePath = sanitizePath(contextPath + uemConfig.getSecurePath(contextPath, healthCheckInfo));
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem cnfdet", "getBeaconPath(): securePath available for contextPath %s; setting beaconPath to '%s'",
						contextPath, securePath);
			}
			return securePath;
		}
		if (beaconPath == null) {
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem       ", "getBeaconPath(): beaconPath is null for application '%s'; will be auto-adjusted to the request's contextPath '%s'",
						applicationId, contextPath);
			}
			return contextPath;
		}
		return beaconPath;
	}

	public InjectionResult shouldInjectBasedOnPercentage(UemAttribute uemAttribute, boolean logDebug) {
		// An overload state of BLOCK in the state cookie refuses injection outright. This comes
		// ahead of the percentage check and never yields the NOK_BUT_IGNORING_RESTRICTIONS
		// outcome.
		if(uemAttribute.getStateCookie().getOverloadState() == OverloadState.BLOCK) {
			return InjectionResult.NOK;
		}

		// No per-call parameter is passed, only this application and the UEM attribute.
		return percentageInjectionSettings.shouldInject(this, uemAttribute, null, logDebug);
	}

	public final String getApplicationIdForCookie(boolean isDebug) {
		// An explicit appIdOnCookie is returned unchanged; otherwise underscores in the
		// application id are doubled, so 'my_app' becomes 'my__app'.
		if(appIdOnCookie != null) {
			return appIdOnCookie;
		}
		else {
			if(isDebug) {
				Logger.logDebugF("uem       ", "no explicit applicationId for state cookie found for application '%s'", applicationId);
			}
			// If replace yields null, '_default' is returned instead, so this method never returns
			// null.
			final String cookieAppId = replace(applicationId, "_", "__");
			if(isDebug) {
				Logger.logDebugF("uem       ", "transformed appId for state cookie: '%s' ==> '%s'", applicationId, cookieAppId);
			}
			// we must not return null here
			return cookieAppId != null ? cookieAppId : "_default";
		}
	}

	public MultiThrottle getOverloadPrevention() {
		// Reads the UEM configuration currently held by the singleton UemConfigurationManager.
		return getOverloadPrevention(UemConfigurationManager.instance().getUemConfiguration());
	}

	public MultiThrottle getOverloadPrevention(UemConfiguration uemConfig) {
		// The settings are looked up by this application's bootstrapId.
		return uemConfig.getUemVolatileSettings().getUemAppSettings(bootstrapId).getOverloadPrevention();
	}

	public boolean isInjectionPercentageActive() {
		return percentageInjectionSettings.isPercentageActive();
	}

	public long getActivePercentage() {
		return percentageInjectionSettings.getInjectionPercentage();
	}

	public boolean matchesBootstrapId(String requestedBootstrapId, boolean isDebug) {
		// A request without a bootstrap id matches only applications that have none. Otherwise the
		// raw id or its URL-decoded form must equal bootstrapId, so 'a%20b' matches 'a b'. A
		// decoding failure counts as no match.
		if(isNullOrEmpty(requestedBootstrapId)) {
			// request did not specify bootstrapId => true unless this app requires a specific bootstrapId
			return isNullOrEmpty(bootstrapId);
		}
		try {
			return requestedBootstrapId.equals(bootstrapId) || URIUtils.decodeURL(requestedBootstrapId, isDebug).equals(bootstrapId);
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

	public boolean isRecompressionEnabled() {
		// Recompression needs both the global debug flag and the BeforeOutmost injection point.
		if (!DebugFlags.debugHtmlInjectionRecompressionJava) {
			return false;
		}

		return injectionSettings.getInjectionPoint() == SerializationConstants.InjectionPoint.BeforeOutmost;
	}

	public boolean isCachingEnabled(int uemTraceState) {
		// Caching requires a non-empty etagSuffix and a trace state for which isInjectAgent holds.
		return !isNullOrEmpty(etagSuffix)
			   && UemIntrospectionHelper.isInjectAgent(uemTraceState);
	}

}
