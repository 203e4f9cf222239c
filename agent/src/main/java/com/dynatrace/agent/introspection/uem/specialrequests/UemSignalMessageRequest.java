/*
 * Handles the beacons that the JavaScript agent sends, and builds the plain-text reply to each
 * one. handleInternal counts the request and sends whatever the subclass's handleRequest returns.
 * The shared path is handleRequestV2AndV3, which reads the query parameters, resolves an
 * application configuration, reads the payload and restores the state cookie, then passes control
 * to handleResponse. handleResponse runs checkAccepted, forwards accepted beacons through
 * handleValidBeacon, and appends CORS state and agent configuration to the body. State is shared
 * through the request's state cookie, the inherited statusCode and a lazily cached server id,
 * while subclasses supply protocol-specific values through the abstract hooks.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import static com.dynatrace.agent.util.StringUtils.isNullOrEmpty;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.AgentOptionsBuilder;
import com.dynatrace.agent.introspection.uem.ApplicationChoiceReason;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.ApplicationConfigurationBuilder;
import com.dynatrace.agent.introspection.uem.DetectedApplication;
import com.dynatrace.agent.introspection.uem.InjectionResult;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.RUMStatistics;
import com.dynatrace.agent.introspection.uem.Referrer;
import com.dynatrace.agent.introspection.uem.UemSessionState;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemSupportAlertHandler;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.statecookie.ApplicationSessionState;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookie;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookieSerializationPurpose;
import com.dynatrace.agent.introspection.uem.utils.CookieUtils;
import com.dynatrace.agent.introspection.uem.utils.InputStreamConsumptionException;
import com.dynatrace.agent.util.LongUtils;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

public abstract class UemSignalMessageRequest extends AbstractSpecialRequest {
	private final String queryString;
	private final boolean isSessionReplayBeacon;
	/**
	 * A value of -1 means the server id is not determined yet. getServerId fills it from
	 * determineServerId and then reuses it, so prepareStateCookie, handleValidBeacon and the
	 * forwarded signal all see the same id.
	 */
	private int serverId = -1;
	/**
	 * A value of -1 means cluster time was unavailable when the request started. checkAccepted
	 * rejects such beacons with CLUSTER_TIME_UNAVAILABLE; otherwise the value is forwarded with
	 * the signal.
	 */
	protected final long requestStartTimeMillis;

	public UemSignalMessageRequest(UemServletRequestWrapperInterface request, UemState state, long requestStartTimeMillis) {
		super(request, state);
		// Captured once at construction and possibly null or empty. getQueryString maps both of
		// those to "".
		this.queryString = request.getUemAttribute().requestURL.getQueryString();
		// Derived from the contentType query parameter through the UEM config. The flag changes
		// how isEmpty judges a payload and turns on the replay license and minimum-version checks.
		this.isSessionReplayBeacon = state.getUemConfig().isSessionReplayBeaconContentType(request.getQueryStringParameters().getParameter("contentType"));
		this.requestStartTimeMillis = requestStartTimeMillis;
	}

	public abstract String handleRequest(UemServletResponseWrapperInterface response) throws UnsupportedEncodingException, SecurityException;

	protected abstract String getBeaconRefererValue();

	protected abstract String getVisitIDValue();

	protected abstract String getBeaconSessionParameter();

	protected abstract SerializationConstants.ContentType getContentType();

	/**
	 * Only reached through getServerId, and only while the cached serverId is still -1.
	 */
	protected abstract int determineServerId(String sessionId, BeaconPayload beaconPayload);

	@Override
	protected boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException, SecurityException {
		// Counted before handling, so rejected beacons are included in the statistic.
		RUMStatistics.get().incBeaconURIRequestCount();
		sendMonitorResponse(response, handleRequest(response));
		// Always reports the request as handled, whatever rejection reason the body carries.
		return true;
	}

	public final String getQueryString() {
		// Never returns null, so the signal sent to the agent carries "" when no query string is
		// present.
		return isNullOrEmpty(queryString) ? "" : queryString;
	}

	@Override
	protected boolean shouldFlush() {
		return false;
	}

	/**
	 * Session replay beacons only count their post body, so a query string alone leaves them
	 * empty. Any other beacon is non-empty with either a body or a query string; for example, no
	 * body with query "a=1" is not empty.
	 */
	public boolean isEmpty(BeaconPayload beaconPayload) {
		if (isSessionReplayBeacon()) {
			return !beaconPayload.hasPostBody();
		} else {
			return !beaconPayload.hasPostBody() && isNullOrEmpty(queryString);
		}
	}

	public String getRemoteIp() {
		return request.getRemoteIP();
	}

	/**
	 * Checks whether the beacon is accepted. Returns null if it is, otherwise
	 * the reason for the rejection.
	 */
	public BeaconRejectionReason checkAccepted(final boolean hasCookies, final boolean isOriginHeaderAllowed,
			ApplicationSessionState applicationSessionState, DetectedApplication detectedApplication, BeaconPayload beaconPayload,
			String applicationRequestParameter) {

		// The checks below run in a fixed order and the first match decides the reason whose body
		// is returned. This one rejects only when protocol 4 processing is on, this is not the V4
		// subclass, and protocol 3 is off.
		if (getUemConfig().isBeaconProtocolFourProcessingEnabled() && !(this instanceof UemSignalMessageRequestV4) && !getUemConfig().isBeaconProtocol3Enabled()) {
			if (debug) {
				Logger.logDebug("uem       ", "Beacon protocol 3 handling is disabled, beacon rejected.");
			}
			return BeaconRejectionReason.BPV3_DISABLED;
		}
		if (!detectedApplication.getApplicationConfiguration().injectJavaScriptAgent) {
			if (debug) {
				Logger.logDebug("uem       ", "Capturing is off. Request fails");
			}
			return BeaconRejectionReason.DISABLED;
		}


		// requiresCookies returns false in this class, so this check only rejects in subclasses
		// that override it.
		if (!hasCookies && requiresCookies()) {
			if (debug) {
				Logger.logDebug("uem       ", "Cookies disabled, monitor signal not handled.");
			}
			return BeaconRejectionReason.NO_COOKIES;
		}

		// Checked before the generic consumption-cause test so that a truncated body reports
		// OVERSIZED rather than NO_PARAMS.
		if (beaconPayload.getConsumptionCause() == InputStreamConsumptionException.ConsumptionCause.LIMIT_REACHED) {
			if (debug) {
				Logger.logDebugF("uem       ", "Post body exceeds configured max size of %d bytes. Ignoring beacon.",
						detectedApplication.getApplicationConfiguration().maxBeaconSize);
			}
			return BeaconRejectionReason.OVERSIZED;
		}

		// Any other consumption cause from reading the body is treated the same as a missing
		// payload.
		if (isEmpty(beaconPayload) || beaconPayload.getConsumptionCause() != null) {
			if (debug) {
				Logger.logDebug("uem       ", "Did not receive post body. Ignoring beacon.");
			}
			return BeaconRejectionReason.NO_PARAMS;
		}

		// The blocked state is read from the state cookie for this application's configuration,
		// separately from the applicationSessionState argument.
		if (request.getUemAttribute().getStateCookie().getApplicationInfo(detectedApplication.getApplicationConfiguration(), debug) == ApplicationSessionState.BLOCKED) {
			if (debug) {
				Logger.logDebug("uem       ", "Session is blocked. Ignoring beacon.");
			}
			return BeaconRejectionReason.BLOCKED;
		}

		if (isSessionReplayBeacon() && !detectedApplication.getApplicationConfiguration().sessionReplayEnabled) {
			if (debug) {
				Logger.logDebugF("uem       ", "no session replay license available for application '%s'", detectedApplication.getApplicationConfiguration().getApplicationId());
			}
			return BeaconRejectionReason.NO_REPLAY_LICENSE;
		}

		if (!isOriginHeaderAllowed) {
			if (debug) {
				Logger.logDebugF("uem       ", "given origin-header '%s' is not allowed in this context", getRequestHeaderOrigin());
			}
			return BeaconRejectionReason.ORIGIN;
		}

		if (isBeaconBlockedByBrowserRestriction(detectedApplication)) {
			if (debug) {
				Logger.logDebug("uem       ", "Beacon is blocked by browser restriction");
			}
			return BeaconRejectionReason.BROWSER_RESTRICTION;
		}

		if (isBeaconBlockedByIpRestriction(detectedApplication)) {
			if (debug) {
				Logger.logDebug("uem       ", "Beacon is blocked by IP restriction");
			}
			return BeaconRejectionReason.IP_RESTRICTION;
		}

		if (isBeaconBlockedBydoNotTrackRestriction(detectedApplication)) {
			if (debug) {
				Logger.logDebug("uem       ", "Beacon is blocked by do-not-track");
			}
			return BeaconRejectionReason.DO_NOT_TRACK;
		}

		// For example, with a required minimum of 10000 and no "v" parameter, the version counts
		// as 0 and the beacon is rejected.
		if (isSessionReplayBeacon() && isJsAgentVersionTooOldForSessionReplay(detectedApplication.getApplicationConfiguration())) {
			if (debug) {
				Logger.logDebugF("uem       ", "Session Replay Beacon is blocked; version on request '%d' does not match the required min-version '%d'",
						getJavaScriptAgentVersionFromRequest(), detectedApplication.getApplicationConfiguration().minJsAgentVersionForSessionReplay);
			}
			return BeaconRejectionReason.MIN_JS_VERSION_SESSION_REPLAY;
		}

		// Percentage sampling is decided by the caller through UemSessionState and only evaluated
		// here.
		if (applicationSessionState == ApplicationSessionState.BLOCKED_BY_PERCENTAGE) {
			if (debug) {
				Logger.logDebug("uem       ", "Monitor request blocked by percentage.");
			}
			return BeaconRejectionReason.PERCENTAGE;
		}
		if (requestStartTimeMillis == -1) {
			if (debug) {
				Logger.logDebug("uem       ", "Beacon is blocked, since cluster time is unavailable");
			}
			return BeaconRejectionReason.CLUSTER_TIME_UNAVAILABLE;
		}

		if (isBeaconFromDifferentEnvironment()) {
			if (debug) {
				String envParam = request.getQueryStringParameters().getParameter("en");
				Logger.logDebugF("uem       ", "Beacon is blocked: environment parameter value '%s' does not match configured environment '%s'", envParam,
						getState().getUemConfig().environment);
			}
			return BeaconRejectionReason.ENVIRONMENT_MISMATCH;
		}

		// In strict mode a beacon needs a non-empty app parameter, and the application must have
		// been chosen by bootstrap id. An application found by any other choice reason yields
		// UNKNOWN_APP_PARAMETER.
		if (getState().getUemConfig().applyStrictApplicationParameterCheckForBeacons) {
			if (isNullOrEmpty(applicationRequestParameter)) {
				if (debug) {
					Logger.logDebug("uem       ", "Beacon is blocked because no app-parameter was found on the request");
				}
				return BeaconRejectionReason.NO_APP_PARAMETER;
			}

			if (detectedApplication == null || detectedApplication.getApplicationChoiceReason() != ApplicationChoiceReason.BOOTSTRAP_ID) {
				if (debug) {
					Logger.logDebugF("uem       ", "Beacon is blocked because app-parameter value '%s' is unknown.", applicationRequestParameter);
				}
				return BeaconRejectionReason.UNKNOWN_APP_PARAMETER;
			}
		}

		if (debug) {
			Logger.logDebug("uem       ", "Got valid XHR from JavaScript Agent (IP=" + getRemoteIp() + ")");
		}

		// null is the only result that means the beacon is accepted.
		return null;
	}

	public boolean isSessionReplayBeacon() {
		return isSessionReplayBeacon;
	}

	@Override
	public void handleHealthCheck(UemServletResponseWrapperInterface response) {
		super.handleHealthCheck(response);
		// The agent id header is added only when the request carried the health-check header.
		if (request.getRequestHeader("x-dtHealthCheck") != null) {
			response.setResponseHeader("x-dtAgentId", UemUtils.getAgentIdAsHexString());
		}
	}

	void handleValidBeacon(Referrer refererUrl, String visitId, boolean isCorsRequest, String latencyCookie, DetectedApplication detectedApplication,
			BeaconPayload beaconPayload) {
		// Forwards an accepted beacon to the agent. First it generates the session id using the
		// cached server id and prepares the state cookie for resource capturing. Then it
		// serializes that cookie for the BEACON purpose, so the forwarded value includes whatever
		// those steps changed.
		StateCookie stateCookie = request.getUemAttribute().getStateCookie();

		UemUtils.generateAndSetSessionId(request, getServerId(beaconPayload), debug);
		String applicationId = detectedApplication == null ? null : detectedApplication.getDetectedApplicationId();
		request.getUemAttribute().getStateCookie().prepareForResourceCapturing(request.getUemConfiguration(), applicationId, debug);

		if (visitId == null) {
			// The subclass may supply no visit id; in that case it is parsed from the page
			// context.
			visitId = UemUtils.parseVisitId(request.getPageContext(false));
		}
		// Both arrays are flat name/value sequences, for example ["user-agent", "X", "lang",
		// "en"].
		String[] beaconRequestHeaders = getBeaconRequestHeaders();
		String[] beaconCookies = getBeaconCookies();
		String referrer = refererUrl != null ? refererUrl.getUrlString(true) : null;
		String referrerDetectionHeader = refererUrl != null ? refererUrl.getHeaderName() : null;

		// IP masking falls back to None when no application was detected.
		SerializationConstants.IpMasking ipAddressMaskingMode = detectedApplication != null ? detectedApplication.getApplicationConfiguration().ipAddressMaskingMode : SerializationConstants.IpMasking.None;
		// The CORS flag is encoded as 2 for CORS requests and 1 otherwise.
		Agent.sendUemSignalMessage(getServerId(beaconPayload), getQueryString(), stateCookie.serialize(StateCookieSerializationPurpose.BEACON), referrer,
				request.getRequestHeader("user-agent"), getRemoteIp(), CookieUtils.parseLatencyCookie(latencyCookie, debug), referrerDetectionHeader, visitId, isCorsRequest ? 2 : 1,
				detectedApplication.getDetectedApplicationId(), beaconRequestHeaders, beaconCookies, beaconPayload.getPostBody(), requestStartTimeMillis,
				ipAddressMaskingMode, getContentType());
	}

	String handleResponse(UemServletResponseWrapperInterface response, String dtCookie, boolean isCorsRequest, Referrer refererUrl, String visitId,
			String latencyCookie, DetectedApplication detectedApplication, BeaconPayload beaconPayload, String applicationRequestParameter)
			throws UnsupportedEncodingException, SecurityException {
		// The body starts with a status token, which is "OK(OA)" or the rejection reason's body.
		// CORS requests then get "|<param>=<encoded state cookie>", followed by "|name=…", an
		// optional "|config=…", "|featureHash=…|buildNumber=…|lastModification=…" and the optional
		// enabled/sr flags.
		StringBuilder responseBodyBuilder = new StringBuilder();
		// CORS requests and requests with an explicit state cookie value count as having cookies
		// even when the Cookie header is empty.
		final boolean hasCookies = !request.getRequestCookies().isEmpty() || isCorsRequest || dtCookie != null;

		boolean isOriginHeaderValueAllowed = true;
		// The Origin header is checked against the config only for CORS requests that carry one;
		// in every other case it is treated as allowed.
		if (isCorsRequest && !isNullOrEmpty(getRequestHeaderOrigin())) {
			isOriginHeaderValueAllowed = getState().getUemConfig().isOriginHeaderValueAllowedForBeaconResponses(getRequestHeaderOrigin(), debug);
		}

		// The session state must be prepared before checkAccepted, because both the percentage
		// check and appendConfig use the resulting state.
		final UemSessionState uemSessionState = new UemSessionState(request, request.getUemAttribute(), debug);
		uemSessionState.prepareApplicationSessionState(detectedApplication.getApplicationConfiguration());
		final ApplicationSessionState applicationSessionState = uemSessionState.getApplicationSessionState();
		BeaconRejectionReason beaconRejectionReason = checkAccepted(hasCookies, isOriginHeaderValueAllowed, applicationSessionState, detectedApplication, beaconPayload,
				applicationRequestParameter);
		if (beaconRejectionReason == null) {
			responseBodyBuilder.append("OK(OA)");

			handleValidBeacon(refererUrl, visitId, isCorsRequest, latencyCookie, detectedApplication, beaconPayload);
		} else {
			responseBodyBuilder.append(beaconRejectionReason.getResponseBody());
		}

		// for CORS requests the state cookie is appended to the response body
		if (isCorsRequest) {
			// The cookie is serialized after the acceptance handling, so the body reflects changes
			// made there, such as a generated session id.
			responseBodyBuilder.append("|").append(getResponseParamName()).append("=")
					.append(URIUtils.encodeURL((request.getUemAttribute().getStateCookie().serialize(StateCookieSerializationPurpose.HTTPRESPONSE)), debug));
			if (isOriginHeaderValueAllowed) {
				if (debug) {
					Logger.logDebugF("uem       ", "Origin-Header '%s' is allowed and will therefore be put as '%s'-header onto the beacon-response", getRequestHeaderOrigin(),
							"Access-Control-Allow-Origin");
				}
				response.setResponseHeader("Access-Control-Allow-Origin", getRequestHeaderOrigin());
			} else {
				// origin-header is not allowed in this context; we respond with a forbidden
				if (debug) {
					Logger.logDebugF("uem       ", "Origin-Header '%s' is not allowed. Will respond with 403.", getRequestHeaderOrigin());
				}
				// Only the status code changes here. The body, including any ORIGIN rejection
				// token, is still returned in full.
				statusCode = 403;
			}
		}

		// if modified state is to be put onto the response, we do it here
		if (request.getUemAttribute().getStateCookie().shouldBePutOntoResponse() && detectedApplication.getApplicationConfiguration().injectJavaScriptAgent) {
			response.addStateCookie(detectedApplication.getApplicationConfiguration(), request);
		}

		// Agent information is appended whether or not the beacon was accepted; shouldAppendConfig
		// only decides the config part.
		appendConfig(responseBodyBuilder, shouldAppendConfig(beaconRejectionReason), applicationSessionState, detectedApplication.getApplicationConfiguration());

		return responseBodyBuilder.toString();
	}

	/**
	 * return false, if the signal will be handled even when no cookies are
	 * available
	 */
	protected boolean requiresCookies() {
		// The default is false, so checkAccepted never rejects for missing cookies unless a
		// subclass overrides this.
		return false;
	}

	protected String[] getBeaconRequestHeaders() {
		return captureBeaconRequestHeaders(request);
	}

	protected String[] getBeaconCookies() {
		return captureBeaconCookies(request);
	}

	protected String getResponseParamName() {
		return getBeaconSessionParameter();
	}

	protected String handleRequestV2AndV3(UemServletResponseWrapperInterface response) throws UnsupportedEncodingException, SecurityException {
		// The order of steps matters. The application is resolved before the payload is read
		// because BeaconPayload.read receives it, and the state cookie is restored before
		// auto-detected application info is added to it.
		String dtCookie = request.getStateCookie();
		String queryReferer = getBeaconRefererValue();
		String session = getBeaconSessionValue();

		String visitId = getVisitIDValue();
		if (!isNullOrEmpty(session)) {
			// A non-empty session parameter from the query string replaces the cookie header
			// value.
			dtCookie = session;
		}

		String applicationName = request.getQueryStringParameters().getParameter("app");

		String flavor = request.getQueryStringParameters().getParameter("flavor");
		// Only the exact value "cors" marks a CORS request.
		boolean isCorsRequest = flavor != null && flavor.equals("cors");

		Referrer refererUrl = Referrer.fromHeaders(request, queryReferer, request.getUemConfiguration(), debug);

		DetectedApplication detectedApplication = findApplicationConfig(applicationName, refererUrl);
		BeaconPayload beaconPayload = BeaconPayload.read(request, detectedApplication, debug);
		prepareStateCookie(dtCookie, beaconPayload);

		// an autodetected application config is added onto the state cookie
		if (detectedApplication.getApplicationChoiceReason() == ApplicationChoiceReason.AUTO_DETECTED_BY_HOST_PORT) {
			// The application parameter is preferred as the cookie key, with the configuration's
			// cookie id as fallback. The key is URL-encoded, recorded as ALLOWED and flagged for
			// the response.
			String encodedAppName = URIUtils.encodeURL(StringUtils.firstNonEmpty(applicationName,
					detectedApplication.getApplicationConfiguration().getApplicationIdForCookie(debug)), debug);
			request.getUemAttribute().getStateCookie().addApplicationInfo(encodedAppName, ApplicationSessionState.ALLOWED, debug);
			request.getUemAttribute().getStateCookie().putOntoResponse();
		}

		response.setResponseContentType("text/plain; charset=utf-8");

		return handleResponse(response, dtCookie, isCorsRequest, refererUrl, visitId, request.getLatencyCookie(), detectedApplication, beaconPayload, applicationName);
	}

	protected void prepareStateCookie(final String stateCookieValue, BeaconPayload beaconPayload) {
		// A value equal to the text "null" leaves the cookie untouched; an actual null or any
		// other value is set.
		if (stateCookieValue == null || !stateCookieValue.equals("null")) {
			request.getUemAttribute().getStateCookie().setCookieValue(stateCookieValue, false);
			if (debug) {
				Logger.logDebugF("uem       ", "UemSignalMessageRequest.prepareStateCookie - setCookieValue('%s')", stateCookieValue);
			}
		}

		// Setting the server id here triggers the lazy determination, so later calls to
		// getServerId reuse this value.
		request.getUemAttribute().getStateCookie().setServerId(getServerId(beaconPayload));

		MobileAdk mobileAdk = request.getMobileAdk();
		// A mobile ADK is copied onto the cookie only when it is valid.
		if (mobileAdk.isValid()) {
			request.getUemAttribute().getStateCookie().setMobileAdk(mobileAdk);
			if (debug) {
				Logger.logDebugF("uem       ", "UemSignalMessageRequest.prepareStateCookie - set mobileAdk '%s' onto StateCookie", mobileAdk);
			}
		}
	}

	protected DetectedApplication findApplicationConfig(String applicationName, Referrer referrer) throws UnsupportedEncodingException {
		if (debug) {
			Logger.logDebugF("uem       ", "UemSignalMessageRequest.findApplicationConfig(applicationName = '%s', referrer = '%s')", applicationName, referrer);
		}

		DetectedApplication detectedApplication = null;
		// An explicit application name takes precedence, and the referrer is only consulted when
		// no name was given.
		if (!isNullOrEmpty(applicationName)) {
			detectedApplication = DetectedApplication.findApplicationConfiguration(applicationName, getState().getUemConfig(), debug);
		} else if (referrer != null) {
			detectedApplication = DetectedApplication.findApplicationConfiguration(referrer, getState().getUemConfig(), debug);
		}
		if (debug) {
			Logger.logDebug("uem       ", "UemSignalMessageRequest.findApplicationConfig ==> " + detectedApplication);
		}

		if (detectedApplication == null) {
			// fall back
			detectedApplication = DetectedApplication.getDefault(getState().getUemConfig());
			if (debug) {
				Logger.logDebug("uem       ", "UemSignalMessageRequest.findApplicationConfig: no application config found. Will fall back using default RUM config");
			}

			// With an application name and per-hostname creation enabled, the result is a copy of
			// the default configuration. Its cookie id is the encoded name, and it is returned as
			// an auto-detected application instead of the plain default.
			if (!isNullOrEmpty(applicationName) && getState().getUemConfig().isAppDetectionCreatePerHostname()) {
				if (debug) {
					Logger.logDebug("uem       ", "UemSignalMessageRequest.findApplicationConfig: auto-detection is enbled; will put application-info onto state cookie");
				}

				ApplicationConfiguration app = ApplicationConfigurationBuilder.modify(getState().getUemConfig().getDefaultApplicationConfiguration())
						.applicationIdForCookie(URIUtils.encodeURL(applicationName, debug)).build();
				return DetectedApplication.detectedViaAutodetection(app, applicationName);
			}
		}

		return detectedApplication;
	}

	protected String getBeaconSessionValue() {
		return request.getQueryStringParameters().getParameter(getBeaconSessionParameter());
	}

	private boolean shouldAppendConfig(BeaconRejectionReason beaconRejectionReason) {
		// A rejection reason can suppress the config. Otherwise the config is sent when the
		// client's modifiedSince is older than the current revision; for example, 5 against
		// revision 7 appends it, while 7 does not. A missing or unparseable value becomes -1.
		if (beaconRejectionReason != null && !beaconRejectionReason.shouldAppendConfig()) {
			return false;
		}
		return LongUtils.tryParse(request.getQueryStringParameters().getParameter("modifiedSince"), -1L) < getState().getUemConfig().getRevision();
	}

	private String[] captureBeaconRequestHeaders(UemServletRequestWrapperInterface request) {
		ArrayList<String> arrayList = new ArrayList<>(getState().getUemConfig().beaconCookiesToCapture.length * 2);
		// Only headers with a non-empty value are captured, each as a name followed by its value.
		for (String beaconRequestHeaderToCapture : getState().getUemConfig().beaconRequestHeadersToCapture) {
			final String value = request.getRequestHeader(beaconRequestHeaderToCapture);
			if (!isNullOrEmpty(value)) {
				arrayList.add(beaconRequestHeaderToCapture);
				arrayList.add(value);
			}
		}
		return arrayList.toArray(new String[arrayList.size()]);
	}

	private String[] captureBeaconCookies(UemServletRequestWrapperInterface request) {
		final Map<String, String> cookies = request.getRequestCookies();
		ArrayList<String> arrayList = new ArrayList<>(getState().getUemConfig().beaconCookiesToCapture.length * 2);
		// Every request cookie is tested against the config, and matching ones are added as a name
		// followed by its value.
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (getState().getUemConfig().shouldCaptureCookie(cookie.getKey())) {
				arrayList.add(cookie.getKey());
				arrayList.add(cookie.getValue());
			}
		}
		return arrayList.toArray(new String[arrayList.size()]);
	}

	private void appendConfig(StringBuilder responseBody, boolean shouldAppendConfig, ApplicationSessionState applicationSessionState,
			ApplicationConfiguration applicationConfiguration) {
		// If encoding fails, the failure is logged and reported, and the body keeps only what was
		// appended before the failure; the caller still returns it.
		try {
			// the name of the JS agent we want the client use
			responseBody.append("|name=").append(getState().getUemConfig().getJSAgentUrl());

			// optionally attach the latest js agent configuration
			if (shouldAppendConfig) {
				String domain = UemUtils.getDomain(getState().requestWrapper, applicationConfiguration, request.getUemAttribute(), debug);
				responseBody.append("|config=").append(URIUtils.encodeURL(getDataDtConfig(applicationConfiguration, domain, true).toString(), debug));
			}

			responseBody.append("|featureHash=").append(applicationConfiguration.featureHash).append("|buildNumber=").append(applicationConfiguration.jsAgentversion)
					.append("|lastModification=").append(getState().getUemConfig().getRevision());

			// Clients sampled out by percentage are told to disable themselves.
			if (applicationSessionState == ApplicationSessionState.BLOCKED_BY_PERCENTAGE) {
				responseBody.append("|enabled=false");
			}
			// The same minimum-version rule as in checkAccepted is applied, so the client is told
			// to turn session replay off.
			if (isJsAgentVersionTooOldForSessionReplay(applicationConfiguration)) {
				responseBody.append("|sr=disabled");
			}
		} catch (UnsupportedEncodingException e) {
			if (debug) {
				Logger.logDebugF("uem       ", "error when encoding js agent config for boostrap beacon response with UTF-8 for application '%s'",
						applicationConfiguration.getApplicationId());
			}
			UemSupportAlertHandler.reportInternalProblem(
					String.format("error when encoding js agent config for boostrap beacon response with UTF-8 for application '%s' - %s",
							applicationConfiguration.getApplicationId(), e.getMessage()), 5, debug);
		}
	}

	private AgentOptionsBuilder getDataDtConfig(ApplicationConfiguration appConfig, String domain, boolean isUsedForBeaconResponse) {
		// In this class the only caller passes true, so requestId and responseId are never set on
		// this path.
		AgentOptionsBuilder agentOptions = appConfig.getAgentOptions(getState(), request.getUemAttribute());

		// requestId & responseId are only set when the options are not used for a beacon response
		if (!isUsedForBeaconResponse) {
			agentOptions.requestId(request.getUemAttribute().requestId).responseId(request.getUemAttribute().responseId);
		}

		agentOptions.domain(domain);

		return agentOptions;
	}

	private boolean isBeaconBlockedBydoNotTrackRestriction(DetectedApplication detectedApplication) {
		// A do-not-track request is blocked only when the application is configured to respect
		// that header.
		return detectedApplication.getApplicationConfiguration().isRespectDoNotTrackHeader && request.isDoNotTrack();
	}

	private boolean isBeaconBlockedByIpRestriction(DetectedApplication detectedApplication) {
		// Only an NOK result blocks; any other injection result lets the beacon through.
		return detectedApplication.getApplicationConfiguration().shouldInjectBasedOnIp(getRemoteIp(), request.getUemAttribute(), debug) == InjectionResult.NOK;
	}

	private boolean isBeaconBlockedByBrowserRestriction(DetectedApplication detectedApplication) {
		return detectedApplication.getApplicationConfiguration().shouldInjectBasedOnBrowser(request, request.getUemAttribute()) == InjectionResult.NOK;
	}

	private long getJavaScriptAgentVersionFromRequest() {
		// A missing or unparseable "v" parameter counts as version 0.
		return LongUtils.tryParse(request.getQueryStringParameters().getParameter("v"), 0L);
	}

	private boolean isJsAgentVersionTooOldForSessionReplay(ApplicationConfiguration applicationConfiguration) {
		// A minimum of 0 or less turns the check off.
		return applicationConfiguration.minJsAgentVersionForSessionReplay > 0 && applicationConfiguration.minJsAgentVersionForSessionReplay > getJavaScriptAgentVersionFromRequest();
	}

	private int getServerId(BeaconPayload beaconPayload) {
		// A determineServerId result of -1 is not cached, so the next call asks again.
		if (serverId == -1) {
			serverId = determineServerId(request.getSessionIdForServerIdDetermination(), beaconPayload);
		}
		return serverId;
	}

	private boolean isBeaconFromDifferentEnvironment() {
		String envParam = request.getQueryStringParameters().getParameter("en");
		// There is only a mismatch when both the configured environment and the "en" parameter are
		// non-empty.
		if (isNullOrEmpty(getState().getUemConfig().environment) || isNullOrEmpty(envParam)) {
			return false;
		}
		// The comparison ignores case, so "Prod" matches "prod".
		return !envParam.equalsIgnoreCase(getState().getUemConfig().environment);
	}
}
