package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.statecookie.ApplicationSessionState;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the injection decision for one request: the application session state plus every health
 * check result met along the way. It starts BLOCKED, so the state stays blocked unless
 * prepareApplicationSessionState sets it.
 */
public class UemSessionState {
	private ApplicationSessionState appState = ApplicationSessionState.BLOCKED;
	private final List<HealthCheckResult> healthCheckResults = new ArrayList<HealthCheckResult>();

	private final UemAttribute uemAttribute;
	private final UemServletRequestWrapperInterface uemRequest;
	private final boolean isDebug;

	/**
	 * Creates new UemSessionState and store logDebug value
	 * 
	 * @param uemRequest Wrapper for requests
	 * @param uemAttribute The UEM attribute of the request
	 * @param logDebug Log level
	 */
	public UemSessionState(UemServletRequestWrapperInterface uemRequest, UemAttribute uemAttribute, boolean logDebug) {
		this.uemAttribute = uemAttribute;
		this.uemRequest = uemRequest;
		this.isDebug = logDebug;
		if (logDebug) Logger.logDebug("uem       ", "UemSessionState.<init> - starting with ApplicationSessionState.BLOCKED");
		// if no AppId is provided by the client, we use the Defaulat App Config. So health check is ok!
		if (uemAttribute.getDetectedApplication().getApplicationChoiceReason() == ApplicationChoiceReason.UNKNOWN) {
			// A request with no detected application falls back to the default configuration, so
			// it is recorded as healthy before any other check runs.
			healthCheckResults.add(HealthCheckResult.OK_DEFAULT_CONFIG);
		}
	}

	/**
	 * Checks if the request is injectable
	 * 
	 * @param uemState State of the UEM to receive info about setup and state
	 * @param httpServletResponseClass Class to do the special ignored request check
	 * @param app Application whose configuration is checked
	 * @return checks all stuff and return true if nothing fails
	 */
	public boolean isInjectable(UemState uemState, Class<?> httpServletResponseClass, ApplicationConfiguration app){
		// Each check returns false when injection must stop. The order matters because every check
		// that runs may add its own health check result, and the first failure ends the chain.
		// Reordering changes which results are reported.
		if (!isSensorActive()) return false;
		if (!isInjectionPreventedByRequestHeaders()) return false;
		if (!isJavaScriptAgentVersionAvailable(app)) return false;
		if (!isSpecialIgnoreRequest(httpServletResponseClass)) return false;
		if (!isInjectionDisabledByApplication(app)) return false;
		if (!hasValidInjectionBehavior(uemState,app)) return false;
		if (!hasMatchingEnvironment()) return false;
		return true;
	}

	/**
	 * Checks for manual injection. If the mode is not manual, the trace state bits are set.
	 * 
	 * @param app App from that it can decide if injection mode is manual
	 * @param uemState uemTraceState to set bits
	 */
	public void checkInjectionRelevance(ApplicationConfiguration app, UemState uemState){
		// The trace state bits are set only when the injection mode is manual; isManualInjection
		// returns false in that case.
		if (!isManualInjection(app)) return;

		// Bits 8 and 0x10 are ORed in, so bits already set by other checks on the same UemState
		// are kept.
		uemState.uemTraceState |= UemIntrospectionHelper.STATE_INSTRUMENT_REQUEST;
		uemState.uemTraceState |= UemIntrospectionHelper.STATE_INSTRUMENT_RESPONSE;
		// Bit 2 is added only for responses that look like HTML. Otherwise NO_HTML is recorded and
		// the bit stays clear.
		if (isProbablyHtml(uemState)) {
			uemState.uemTraceState |= UemIntrospectionHelper.STATE_INJECT_AGENT;
		}
	}

	/**
	 * Checks if the request is html. Logs and add a HealthCheckResult if not
	 *
	 * @return check and log result
	 */
	private boolean isProbablyHtml(UemState uemState) {
		if (!uemRequest.isProbablyHtml()) {
			if (isDebug) Logger.logDebug("uem inject", "Agent will not be injected (!isProbablyHtml)");
			healthCheckResults.add(HealthCheckResult.NO_HTML);
			return false;
		}
		return true;
	}

	/**
	 * Determines the application session state from the state cookie and the restrictions of the application
	 *
	 * @param applicationConfiguration Configuration of the application
	 */
	public void prepareApplicationSessionState(ApplicationConfiguration applicationConfiguration) {
		// Reads the state the incoming state cookie stores for this application. It is kept as
		// prevAppState for the percentage check and the debug log, while curAppState is refined
		// below.
		ApplicationSessionState prevAppState = uemAttribute.getStateCookie().getApplicationInfo(applicationConfiguration, isDebug);
		ApplicationSessionState curAppState = prevAppState;

		// The cookie is prepared for percentage sampling and resource capturing before any early
		// return, so this runs even for ALLOWED or OPTIONS requests.
		uemAttribute.getStateCookie().prepareForPercentage(uemRequest.getUemConfiguration(), applicationConfiguration, isDebug);

		// prepare the state cookie for resource capturing
		String applicationId = applicationConfiguration == null ? null : applicationConfiguration.getApplicationId();
		uemAttribute.getStateCookie().prepareForResourceCapturing(uemRequest.getUemConfiguration(), applicationId, isDebug);

		// Percentage sampling is reported whether the cookie already blocked by percentage or the
		// application merely has percentage active.
		if (prevAppState == ApplicationSessionState.BLOCKED_BY_PERCENTAGE || applicationConfiguration.isInjectionPercentageActive()) {
			healthCheckResults.add(HealthCheckResult.OK_BUT_PERCENTAGE);
		}

		// An overload BLOCK overrides whatever the cookie said, including ALLOWED, so the early
		// return below is skipped.
		if (uemAttribute.getStateCookie().getOverloadState() == OverloadState.BLOCK) {
			curAppState = ApplicationSessionState.BLOCKED_BY_PERCENTAGE;
		}

		// If it's allowed in the statecookie it's allowed
		if (curAppState == ApplicationSessionState.ALLOWED) {
			appState = ApplicationSessionState.ALLOWED;
			return;
		}

		// OPTIONS requests keep the current state
		if (uemRequest.getRequestMethod() == RequestMethod.OPTIONS) return;

		if (curAppState == ApplicationSessionState.BLOCKED) healthCheckResults.add(HealthCheckResult.BLOCKED_BY_INCOMING_COOKIE);
		// The restriction checks run only while the state is still NEW. The first check that
		// returns something other than NEW decides the result, and the later checks are skipped,
		// along with their health check results. The order is browser, do-not-track, IP, then
		// percentage.
		if (curAppState==ApplicationSessionState.NEW) curAppState = getAppStateForBrowserRestriction(applicationConfiguration);
		if (curAppState==ApplicationSessionState.NEW) curAppState = getAppStateForDoNotTrack(applicationConfiguration);
		if (curAppState==ApplicationSessionState.NEW) curAppState = getAppStateForIPRestrictions(applicationConfiguration);
		if (curAppState==ApplicationSessionState.NEW) curAppState = getAppStateForApplicationPercentage(applicationConfiguration);
		// A NEW state that passed every restriction becomes ALLOWED.
		if (curAppState==ApplicationSessionState.NEW) curAppState = ApplicationSessionState.ALLOWED;

		// Only ALLOWED and BLOCKED_BY_PERCENTAGE are written back to the state cookie. Other
		// blocked states are not stored, so they are re-evaluated on the next request.
		if ((curAppState == ApplicationSessionState.ALLOWED) || (curAppState == ApplicationSessionState.BLOCKED_BY_PERCENTAGE)) uemAttribute.getStateCookie().addApplicationInfo(applicationConfiguration, curAppState, isDebug);

		appState = curAppState;
		if (isDebug) Logger.logDebug("uem inject", "Agent will " + (curAppState == ApplicationSessionState.ALLOWED ? "" : "not ") + "be injected. sessionState = " + prevAppState + ". newState = " + curAppState);
	}

	/**
	 * Checks for IP restrictions
	 *
	 * @param applicationConfiguration Configuration to check the IP restrictions of
	 * @return the state to use for restriction
	 */
	private ApplicationSessionState getAppStateForIPRestrictions(ApplicationConfiguration applicationConfiguration) {
		String ip = uemRequest.getRemoteIP();
		InjectionResult injectBasedOnIp = applicationConfiguration.shouldInjectBasedOnIp(ip, uemAttribute, isDebug);
		if ((injectBasedOnIp == InjectionResult.NOK) || (injectBasedOnIp == InjectionResult.NOK_BUT_IGNORING_RESTRICTIONS)) healthCheckResults.add(HealthCheckResult.OK_BUT_IP_RANGE);

		if (injectBasedOnIp == InjectionResult.NOK) return ApplicationSessionState.BLOCKED;
		return ApplicationSessionState.NEW;
	}

	/**
	 * Checks the browser restrictions. As result tells if injection should block or not.
	 *
	 * @param applicationConfiguration Configuration to check the browser restrictions of
	 * @return New Application state
	 */
	private ApplicationSessionState getAppStateForBrowserRestriction(ApplicationConfiguration applicationConfiguration){
		InjectionResult injectBasedOnBrowser = applicationConfiguration.shouldInjectBasedOnBrowser(uemRequest, uemAttribute);

		if ((injectBasedOnBrowser == InjectionResult.NOK) || (injectBasedOnBrowser == InjectionResult.NOK_BUT_IGNORING_RESTRICTIONS)) healthCheckResults.add(HealthCheckResult.OK_BUT_BROWSER_RESTRICTION);

		if (injectBasedOnBrowser == InjectionResult.NOK) {
			return ApplicationSessionState.BLOCKED;
		}
		return ApplicationSessionState.NEW;
	}

	/**
	 * Checks the do not track header of the request. And block if so
	 *
	 * @param applicationConfiguration Application to get info about do not track from
	 * @return new blocked application session state or unchanged state
	 */
	private ApplicationSessionState getAppStateForDoNotTrack(ApplicationConfiguration applicationConfiguration) {
		// Do-not-track counts only when the application respects the header and the request
		// carries it.
		boolean doNotTrack = applicationConfiguration.isRespectDoNotTrackHeader && uemRequest.isDoNotTrack();
		if (doNotTrack) healthCheckResults.add(HealthCheckResult.DO_NOT_TRACK);
		// When the behavior ignores restrictions, DO_NOT_TRACK is still recorded but the state
		// stays NEW.
		if (!uemAttribute.getBehavior().ignoresRestrictions() && (doNotTrack)) {
			if (isDebug) Logger.logDebug("uem inject", "Agent will not be injected (isDoNotTrack)");
			return ApplicationSessionState.BLOCKED;
		}
		return ApplicationSessionState.NEW;
	}

	/**
	 * Checks the application percentage. A result already stored in the request attribute is reused.
	 *
	 * @param applicationConfiguration The application config that might have percentage active
	 * @return new or blocked by percentage State
	 */
	private ApplicationSessionState getAppStateForApplicationPercentage(ApplicationConfiguration applicationConfiguration){
		// The result is cached on the request attribute, so a second evaluation for the same
		// request reuses the first decision instead of sampling again.
		InjectionResult injectBasedOnPercentage = null;

		if ((injectBasedOnPercentage == null) && (uemAttribute.injectBasedOnPercentage != null)) {
			if (isDebug) Logger.logDebugF("uem       ", "found percentage restriction '%s' through request attribute.", uemAttribute.injectBasedOnPercentage);
			injectBasedOnPercentage = uemAttribute.injectBasedOnPercentage;
		}

		if (applicationConfiguration.isInjectionPercentageActive()) healthCheckResults.add(HealthCheckResult.OK_BUT_PERCENTAGE);

		if (injectBasedOnPercentage == null) {
			injectBasedOnPercentage = applicationConfiguration.shouldInjectBasedOnPercentage(uemAttribute, isDebug);
			// The fresh result is stored for later evaluations on the same request.
			uemAttribute.injectBasedOnPercentage = injectBasedOnPercentage;
		}

		// Only NOK maps to BLOCKED_BY_PERCENTAGE. Any other result leaves the state NEW.
		if (injectBasedOnPercentage == InjectionResult.NOK) {
			return ApplicationSessionState.BLOCKED_BY_PERCENTAGE;
		}
		return ApplicationSessionState.NEW;
	}

	/**
	 * Checks if the sensor is currently active. If not log and add a HealthCheckResult
	 *
	 * @return Info if the UEM sensor is active or not
	 */
	private boolean isSensorActive() {
		if (!UemSensor.get().mayCapture()) {
			if (isDebug) Logger.logDebug("uem inject", "Agent will not be injected (!mayCapture())");
			healthCheckResults.add(HealthCheckResult.CAPTURING_OFF_SENSOR_CONF);
			return false;
		}
		return true;
	}

	/**
	 * Check if the injection is prevented by request headers. If so log and add a HealthCheckResult
	 *
	 * @return false if prevented by the request header
	 */
	private boolean isInjectionPreventedByRequestHeaders() {
		if (uemAttribute.getBehavior().disablesAllRUM()) {
			// The header value is looked up only for the debug message.
			if (isDebug) {
				String requestHeaderValue = uemRequest.getRequestHeader(uemAttribute.getBehavior().getRequestHeaderDisablingRUM());
				Logger.logDebugF("uem inject", "Agent will not be injected. Request header rule states that all RUM functionality must be disabled: request header name: '%s', value: %s", uemAttribute.getBehavior().getRequestHeaderDisablingRUM(), requestHeaderValue);
			}
			// A rule keyed on the user-agent header is reported as an unsupported user agent. Any
			// other header is reported as a generic header prevention.
			if (StringUtils.isEqualIgnoreCase(uemAttribute.getBehavior().getRequestHeaderDisablingRUM(), "user-agent")) {
				healthCheckResults.add(HealthCheckResult.INJECTION_PREVENTED_BY_UNSUPPORTED_USER_AGENT);
			} else {
				healthCheckResults.add(HealthCheckResult.INJECTION_PREVENTED_BY_HEADER);
			}
			return false;
		}
		return true;
	}

	/**
	 * Check if the the version is available.
	 *
	 * @param application The application to check version for
	 * @return true if version exists
	 */
	private boolean isJavaScriptAgentVersionAvailable(ApplicationConfiguration application){
		// A version number of 0 is treated as missing even when the handler reports it as
		// available.
		if (!UemConfigurationManager.instance().getJavaScriptAgentHandler().hasVersion(application.jsAgentversion) || (application.jsAgentversion == 0)) {
			if (isDebug) Logger.logDebug("uem inject", "Agent will not be injected (!getJavaScriptAgentHandler.hasVersion)");
			healthCheckResults.add(HealthCheckResult.JS_AGENT_MISSING);
			return false;
		}
		return true;
	}

	/**
	 * Check if the request is special ignored. Log and add HealthCheckResult
	 *
	 * @param httpServletResponseClass Response to check for isSpecialIgnoredRequest
	 * @return true not ignored
	 */
	private boolean isSpecialIgnoreRequest(Class<?> httpServletResponseClass) {
		if (uemRequest.isSpecialIgnoredRequest(httpServletResponseClass)) {
			if (isDebug) Logger.logDebug("uem inject", "Agent will not be injected (isSpecialIgnoredRequest)");
			healthCheckResults.add(HealthCheckResult.SPECIAL_IGNORED_REQUEST);
			return false;
		}
		return true;
	}

	/**
	 * Checks if the injection is disabled by application configuration
	 *
	 * @param applicationConfiguration Application config to get info from
	 * @return true if not disabled
	 */
	private boolean isInjectionDisabledByApplication(ApplicationConfiguration applicationConfiguration) {
		if (!applicationConfiguration.injectJavaScriptAgent) {
			if (isDebug) Logger.logDebug("uem inject", "Agent will not be injected (UEM is not enabled)");
			healthCheckResults.add(HealthCheckResult.CAPTURING_OFF_APP_CONF);
			return false;
		}
		return true;
	}

	/**
	 * Checks if the injection is blocked by a URI-specific injection rule and sets the trace state bits if so
	 *
	 * @param uemState The state to set the trace state bits on
	 * @param applicationConfiguration Application config to get the injection settings from
	 * @return true if the injection rule allows injection
	 */
	private boolean hasValidInjectionBehavior(UemState uemState, ApplicationConfiguration applicationConfiguration){
		InjectionBehavior injectionBehavior;
		// An injection behavior carried by the application header takes precedence over the
		// URI-based local configuration.
		if (uemRequest.getApplicationHeader().hasInjectionBehavior()) {
			// get injection behavior from the provided UemApplicationHeader
			injectionBehavior = uemRequest.getApplicationHeader().getInjectionBehavior();
		} else {
			// get injection behavior from the local configuration
			injectionBehavior = applicationConfiguration.getInjectionSettings().getBehavior(uemRequest.getUemAttribute().requestURL);
		}
		// The chosen behavior is stored on the attribute even when it blocks injection.
		uemAttribute.injectionBehavior = injectionBehavior;

		if (!injectionBehavior.rule.isInjectionActive()) {
			if (isDebug) Logger.logDebug("uem inject", "Agent will not be injected (due to a URI-specific injection rule)");
			// DoNotInjectionOnThisAndSubsequent sets bit 4. Every other inactive rule sets bit 1.
			if (injectionBehavior.rule == SerializationConstants.InjectionUriSpecificRule.DoNotInjectionOnThisAndSubsequent) {
				uemState.uemTraceState |= UemIntrospectionHelper.STATE_BLOCK_INJECTION_IN_ALL_AGENTS;
			} else {
				uemState.uemTraceState |= UemIntrospectionHelper.STATE_TRACE_REQUEST;
			}
			healthCheckResults.add(HealthCheckResult.OK_BUT_URL_RESTRICTION);
			return false;
		}
		return true;
	}

	/**
	 * Checks if the environment of the application header matches the configured environment
	 *
	 * @return false only if both environments are set and do not match
	 */
	private boolean hasMatchingEnvironment(){
		// Environments are compared, ignoring case, only when both the application header and the
		// configuration supply one. If either is missing, the check passes.
		if (uemRequest.getApplicationHeader().hasEnvironment() && !StringUtils.isNullOrEmpty(uemRequest.getUemConfiguration().environment)) {
			boolean matchingEnvironment = StringUtils.isEqualIgnoreCase(uemRequest.getApplicationHeader().getEnvironment(), uemRequest.getUemConfiguration().environment);
			if (!matchingEnvironment) {
				if (isDebug) Logger.logDebugF("uem inject", "Agent will not be injected. environments do not match. application header value '%s' vs. configured '%s'", uemRequest.getApplicationHeader().getEnvironment(), uemRequest.getUemConfiguration().environment);
				healthCheckResults.add(HealthCheckResult.ENVIRONMENT_MISMATCH);
			}
			return matchingEnvironment;
		}
	    return true;
	}

	/**
	 * Checks if Injection mode is manual. Log and add HealthCheckResult
	 *
	 * @param applicationConfiguration ApplicationConfig to check the mode
	 * @return true if mode is not manual
	 */
	private boolean isManualInjection(ApplicationConfiguration applicationConfiguration) {
		if (applicationConfiguration.getInjectionSettings().getInjectionMode().equals(SerializationConstants.InjectionMode.Manual)) {
			healthCheckResults.add(HealthCheckResult.OK_BUT_MANUAL);
			if (isDebug) Logger.logDebug("uem inject", "Agent will not be injected (injection mode = manual)");
			return false;
		}
		return true;
	}

	/**
	 * Get access to the gathered health check results
	 *
	 * @return List of the health check results
	 */
	public List<HealthCheckResult> getHealthCheckResults() {
		// The live list is returned, so callers see results added later on this instance.
		return healthCheckResults;
	}

	/**
	 * Get the ApplicationSessionState determined by prepareApplicationSessionState
	 *
	 * @return state
	 */
	public ApplicationSessionState getApplicationSessionState() {
		return appState;
	}
}
