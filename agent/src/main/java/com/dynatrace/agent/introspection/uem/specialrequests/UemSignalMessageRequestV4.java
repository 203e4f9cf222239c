/*
 * Validates a version-4 beacon request and, for a POST that passes every check, forwards its body
 * to the agent. handleRequest runs evaluateRequest, a fixed chain of checks that stops at the
 * first failure. Each check records its outcome in the shared ResponseBodyBuilderBP4, as an error
 * reason, a dynamic-config state and sometimes an HTTP status in statusCode. Only a full pass
 * marks the builder as successful. Earlier checks store state that later ones read: the vendor,
 * the matched application configuration, the priority flag, the overload and cost-control flags,
 * and the POST body. GET requests are only validated, and the reply built by the builder is
 * returned for every request.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HttpRequestParameters;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.introspection.uem.utils.InputStreamConsumptionException;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.VersionComparator;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class UemSignalMessageRequestV4 extends UemSignalMessageRequest {

    /**
     * Converts the KiB sizes used for beacon limits to bytes. Being long, it makes products such
     * as 150 * 1024 = 153600 be computed in long arithmetic.
     */
    private static final long KIB_TO_BYTE_CONVERSION_RATE = 1024L;

    /**
     * Methods accepted by checkMethodAllowed; any other method gets status 405. The set is wrapped
     * unmodifiable so the shared static set cannot change after class initialization.
     */
    private static final Set<RequestMethod> VALID_METHODS;

    /**
     * Accepted values of the ty parameter, matched by checkBeaconTypeParameter as exact,
     * case-sensitive strings.
     */
    private static final Set<String> VALID_BEACON_TYPES;

    static {
        Set<RequestMethod> validMethodsModifiable = new HashSet<>();

        validMethodsModifiable.add(RequestMethod.GET);
        validMethodsModifiable.add(RequestMethod.POST);

        VALID_METHODS = Collections.unmodifiableSet(validMethodsModifiable);

        Set<String> validBeaconTypesModifiable = new HashSet<>();

        validBeaconTypesModifiable.add("js");
        validBeaconTypesModifiable.add("mb");
        validBeaconTypesModifiable.add("ok");

        VALID_BEACON_TYPES = Collections.unmodifiableSet(validBeaconTypesModifiable);
    }

    /**
     * Collects the outcome of the checks (error reason, dynamic-config state, configuration
     * update, success) and renders the reply body in handleRequest. It is built per request from
     * the current UEM configuration.
     */
    private final ResponseBodyBuilderBP4 responseBuilder;

    /**
     * Starts as the request's query parameters and is replaced in checkEndParameter by a copy cut
     * after end, so every later check sees only parameters before end.
     */
    private HttpRequestParameters queryStringParameters;

    /**
     * These are set by checks in evaluateRequest and read by later checks or by handleRequest.
     * They keep these defaults when the chain stops before the check that sets them.
     */
    private String dataGeneratorVendor = null;
    private ApplicationConfiguration applicationConfiguration = null;
    private boolean highPriority = false;
    private boolean overloadPreventionActive = false;
    private boolean costControlActive = false;

    /**
     * Body read by validatePostBody. It stays null for GET and for a POST rejected before or while
     * its body is read.
     */
    private byte[] postBody = null;

    public UemSignalMessageRequestV4(
        UemServletRequestWrapperInterface request,
        UemState state,
        long requestStartTimeMillis
    ) {
        super(request, state, requestStartTimeMillis);

        if (UemIntrospectionHelper.isDebug(request.getUemAttribute())) {
            Logger.logDebug("uem       ", "UemSignalMessageRequest - handling beacon w/ version '4'");
        }

        responseBuilder = new ResponseBodyBuilderBP4(state.getUemConfig());

        queryStringParameters = request.getQueryStringParameters();
    }

    /**
     * Handle request
     */
    @Override
    public String handleRequest(UemServletResponseWrapperInterface response) {

        // evaluateRequest must run first, because it fills responseBuilder and the fields read
        // below. On success, checkForMatchingApplicationId and validatePostBody have already set
        // applicationConfiguration and postBody, so the fallbacks for the body and the masking
        // mode are not taken on this path.
        evaluateRequest();

        if (request.getRequestMethod() == RequestMethod.POST) {
            if (responseBuilder.isSuccess()) {

                Agent.sendUemSignalMessage(
                            determineServerId(null, null), // serverId (sending in any server ID)
                            getQueryString(), // queryString
                            null, // sessionId
                            null, // timeStr
                            request.getRequestHeader("user-agent"), // userAgent
                            getRemoteIp(), // remoteIp
                            0, // f5 id
                            null, // retrievedCookieString
                            null, // agentCookie
                            0, // staticTimeDiff
                            null, // theURL
                            null, // uriPrefix
                            null, // serializedBeaconState
                            (postBody != null ? postBody : new byte[0]),
                            requestStartTimeMillis, // requestStartTimeMillis
                            (applicationConfiguration != null ? applicationConfiguration.ipAddressMaskingMode : SerializationConstants.IpMasking.None), // ipAddressMaskingMode
                            getContentType());
            }
        }

        // Returned for GET, rejected POST and forwarded POST alike; the recorded error or success
        // state decides the content.
        return responseBuilder.build();
    }

    /**
     * Determine serverID to process the request with.
     */
    @Override
    protected int determineServerId(String rumSessionId, BeaconPayload beaconPayload) {
        // Both arguments are ignored and any available server is used. A result of 0 is the case
        // that isRunningServerAvailable rejects.
        return Agent.getServerIdLogic().getAnyServerId();
    }

    @Override
    protected SerializationConstants.ContentType getContentType() {
        // Passed to sendUemSignalMessage in handleRequest as the content type of the forwarded
        // data.
        return SerializationConstants.ContentType.RUM_BPV4_WEB;
    }

	/**
	 * Send response
	 */
	@Override
	protected void sendMonitorResponse(UemServletResponseWrapperInterface response, String responseBody)
		throws IOException, SecurityException {

		// statusCode holds whatever a check set (405, 202 or 403), or otherwise its inherited
		// value. The content type and no-store are set only for GET and POST, the two methods
		// checkMethodAllowed lets through.
		response.setResponseStatus(statusCode);

		if ((request.getRequestMethod() == RequestMethod.GET) || (request.getRequestMethod() == RequestMethod.POST)) {
			response.setResponseContentType("text/plain; charset=utf-8");
			response.setResponseHeader("Cache-Control", "no-store");
		}

		response.setResponseContentLength(responseBody.length());

		IOUtils.writeSafe(response.getResponseWriter(), responseBody, debug, "sendMonitorResponse");
	}

    /**
     * The order matters because later checks read fields set by earlier ones. checkEndParameter
     * must run before the other parameter checks because it trims queryStringParameters. The
     * vendor must be stored before checkConfigurationRevisionParameter, the application
     * configuration before the application-level checks, highPriority before
     * checkSessionInformationParameter, and postBody before checkPostBodyCheckSum.
     */
    private void evaluateRequest() {

        if (!checkBeaconProtocol4Enabled()) return;

        if (!checkMethodAllowed()) return;

        if (!isRunningServerAvailable()) return;

        if (!checkOriginParameterRequired()) return;

        if (!checkEndParameter()) return;

        if (!checkBeaconTypeParameter()) return;

        if (!checkEnvironmentParameter()) return;

        if (!checkMinRUMAgentVersion()) return;

        if (!checkForMatchingApplicationId()) return;

        if (!checkRUMEnabledOnLoadedApp()) return;

        if (!checkDoNotTrackHeader()) return;

        if (!checkOriginHeaderIfCORSRequest()) return;

        if (!checkQueryStringCRCParameter()) return;

        if (!checkContentTypeParameter()) return;

        if (!checkSendTimestampParameter()) return;

        if (!checkConfigurationRevisionParameter()) return;

        if (!checkPriorityParameter()) return;

        if (!checkSessionInformationParameter()) return;

        if (!validatePostBody()) return;

        if (!checkPostBodyCheckSum()) return;

        // Reached only when every check returned true; any failed check has already recorded its
        // reason.
        responseBuilder.success();
    }

    private boolean checkBeaconProtocol4Enabled() {
        if (!getUemConfig().isBeaconProtocol4Enabled()) {

            // The error is paired with the disabled dynamic-config state, and the status code is
            // left unchanged.
            responseBuilder.error(ErrorReason.BEACON_PROTOCOL_V4_DISABLED);
            responseBuilder.dynamicConfigStateDisabled();

            return false;
        }

        return true;
    }

    private boolean checkMethodAllowed() {
        if (!VALID_METHODS.contains(request.getRequestMethod())) {

            // Only the status changes here; no error reason or dynamic-config state is recorded in
            // the builder.
            statusCode = 405;

            return false;
        }

        return true;
    }

    private boolean isRunningServerAvailable() {
        // A server ID of 0 is treated as no cluster node being available, so the request gets 202
        // and nothing is forwarded.
        if (Agent.getServerIdLogic().getAnyServerId() == 0) {

            statusCode = 202;

            responseBuilder.error(ErrorReason.ALL_CLUSTER_NODES_OFFLINE);
            responseBuilder.dynamicConfigStateEnabled();

            return false;
        }

        return true;
    }

    private boolean checkOriginParameterRequired() {
        // Applies to POST only. The origin is required only when the configuration rejects beacons
        // without it, and an empty value counts as missing.
        if (request.getRequestMethod() != RequestMethod.POST) return true;

        if (getUemConfig().isRejectBeaconsWithoutOriginHeader() && StringUtils.isNullOrEmpty(getRequestHeaderOrigin())) {

            statusCode = 403;

            responseBuilder.error(ErrorReason.REQUEST_WITHOUT_ORIGIN);
            responseBuilder.dynamicConfigStateEnabled();

            return false;
        }

        return true;
    }

    private boolean checkEndParameter() {
        // A missing end parameter fails with the dynamic config omitted from the reply.
        if (!queryStringParameters.hasParameter("end")) {

            responseBuilder.omitDynamicConfig();
            responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_END_MISSING, getQueryString());

            return false;
        } else {

            // Trimming is done on a new LinkedHashMap built from the parameters, which keeps their
            // order, and the trimmed copy then replaces the field.
            LinkedHashMap<String, List<String>> parametersUntilEnd = new LinkedHashMap<String, List<String>>(queryStringParameters.getParameters());

            HttpRequestParameters queryStringParametersCopy = new HttpRequestParameters(parametersUntilEnd);
            queryStringParametersCopy.removeParametersAfterEnd();

            queryStringParameters = queryStringParametersCopy;
        }

        return true;
    }

    private boolean checkBeaconTypeParameter() {
        if (!queryStringParameters.hasParameter("ty")) {

            responseBuilder.omitDynamicConfig();
            responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_TY_MISSING, getQueryString());

            return false;
        }

        // Any value outside js, mb and ok fails here, including an empty ty.
        if (!VALID_BEACON_TYPES.contains(queryStringParameters.getParameter("ty"))) {

            responseBuilder.omitDynamicConfig();
            responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_TY_VALUE_INVALID, getQueryString());

            return false;
        }

        return true;
    }

    private boolean checkEnvironmentParameter() {
        // en is optional, but when given it must match the configured environment exactly.
        if (!queryStringParameters.hasParameter("en")) return true;

        String environmentValueConfig = getUemConfig().environment;
        String environmentValueRequest = queryStringParameters.getParameter("en");

        if (!Objects.isEqual(environmentValueConfig, environmentValueRequest)) {

            responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_EN_NOT_MATCHING, getQueryString());

            return false;
        }

        return true;
    }

    private boolean checkMinRUMAgentVersion() {
        // The vendor is stored whatever its value, because checkConfigurationRevisionParameter
        // reads it later. Only vendor dynatrace goes through the gv checks.
        dataGeneratorVendor = queryStringParameters.getParameter("vn");

        if (!Objects.isEqual(dataGeneratorVendor, "dynatrace")) return true;

        String dataGeneratorVersion = queryStringParameters.getParameter("gv");

        if (StringUtils.isNullOrEmpty(dataGeneratorVersion)) {

            responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_GV_MISSING, getQueryString());
            responseBuilder.dynamicConfigStateDisabled();

            return false;
        }

        // gv must be non-empty and in a form accepted by isValidMinJsAgentVersion before any
        // comparison.
        if (!UemConfiguration.isValidMinJsAgentVersion(dataGeneratorVersion)) {

            responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_GV_INVALID, getQueryString());
            responseBuilder.dynamicConfigStateDisabled();

            return false;
        }

        String minJsAgentVersion = getUemConfig().getMinJsAgentVersion();

        // An empty configured minimum disables the check. Otherwise a gv that compares below the
        // minimum gives a negative result and the beacon is blocked.
        if (StringUtils.isNullOrEmpty(minJsAgentVersion)) return true;

        if (VersionComparator.getInstance().compare(dataGeneratorVersion, minJsAgentVersion) < 0) {

            responseBuilder.error(ErrorReason.BLOCKED_BY_MINIMUM_RUM_VERSION);
            responseBuilder.dynamicConfigStateDisabled();

            return false;
        }

        return true;
    }

    private boolean checkForMatchingApplicationId() {
        // A missing ai and an empty ai are separate errors. An ID with no matching configuration
        // also sets the disabled dynamic-config state.
        if (!queryStringParameters.hasParameter("ai")) {

            responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_AI_MISSING, getQueryString());

            return false;
        }

        String applicationId = queryStringParameters.getParameter("ai");

        if (StringUtils.isNullOrEmpty(applicationId)) {

            responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_AI_EMPTY, getQueryString());

            return false;
        }

        // The matched configuration is stored only when it is found, and it drives every later
        // application-level check.
        ApplicationConfiguration applicationConfiguration = getUemConfig().getMatchingApplicationConfiguration(applicationId, false);
        if (applicationConfiguration == null) {

            responseBuilder.errorWithQueryString(ErrorReason.UNKNOWN_APPLICATION, getQueryString());
            responseBuilder.dynamicConfigStateDisabled();

            return false;
        }

        this.applicationConfiguration = applicationConfiguration;

        return true;
    }

    private boolean checkRUMEnabledOnLoadedApp() {
        // Applies to POST only. applicationConfiguration is non-null here because the previous
        // check succeeded.
        if (request.getRequestMethod() != RequestMethod.POST) return true;

        if ((applicationConfiguration != null) && !applicationConfiguration.injectJavaScriptAgent) {

            responseBuilder.error(ErrorReason.RUM_DISABLED_FOR_APPLICATION);
            responseBuilder.dynamicConfigStateDisabled();

            return false;
        }

        return true;
    }

    private boolean checkDoNotTrackHeader() {
        if (request.getRequestMethod() != RequestMethod.POST) return true;

        // Blocks only when the application respects Do Not Track and DNT is exactly 1. Any other
        // value or a missing header lets the beacon through.
        String doNotTrackHeaderValue = request.getRequestHeader("DNT");

        if ((applicationConfiguration != null)
        		&& applicationConfiguration.isRespectDoNotTrackHeader
                && Objects.isEqual(doNotTrackHeaderValue, "1")) {

            responseBuilder.error(ErrorReason.DO_NOT_TRACK);
            responseBuilder.dynamicConfigStateDisabled();

            return false;
        }

        return true;
    }

    private boolean checkOriginHeaderIfCORSRequest() {
        if (request.getRequestMethod() != RequestMethod.POST) return true;

        // Only applications with bp4CorsBeaconRequests have the Origin value tested by
        // isOriginHeaderValueAllowedForBeaconResponses, and a rejected origin gets 403.
        String originHeaderValue = request.getRequestHeader("Origin");

        if ((applicationConfiguration != null)
        		&& applicationConfiguration.bp4CorsBeaconRequests
        		&& !getUemConfig().isOriginHeaderValueAllowedForBeaconResponses(originHeaderValue, debug)) {

            statusCode = 403;

            responseBuilder.error(ErrorReason.ORIGIN_NOT_ALLOWED);

            return false;
        }

        return true;
    }

    private boolean checkQueryStringCRCParameter() {
        // Runs only when the application enables checksum validation and qc is given, so a beacon
        // without qc passes.
        if ((applicationConfiguration != null)
        		&& applicationConfiguration.bp4ChecksumValidation
        		&& queryStringParameters.hasParameter("qc")) {
            // get value

            long queryStringCRC = -1L;

            try {
                // A non-numeric qc leaves -1, which the range test below rejects as invalid.
                queryStringCRC = Long.parseLong(queryStringParameters.getParameter("qc"));
            } catch (Exception e) {
            }

            String queryString = getQueryString();

            // Values above MAX_QUERYSTRING_CRC_VALUE are rejected as well as negative ones; a
            // CRC32 value is never negative.
            if ((queryStringCRC < 0L) || (queryStringCRC > MAX_QUERYSTRING_CRC_VALUE)) { // invalid value

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_QC_INVALID, queryString);

                return false;
            }

            // cut qc parameter and value from query string

            int indexOfCRC = queryString.indexOf("&qc=");

            // The CRC covers the text before &qc=. For example, with a=1&ty=js&qc=42 the bytes of
            // a=1&ty=js are hashed and compared with 42. If &qc= does not appear, the empty string
            // is hashed.
            String queryStringBeforeCRC = (indexOfCRC < 0 ? "" : queryString.substring(0, indexOfCRC));

            // compute actual CRC

            CRC32 crc = new CRC32();

            crc.update(queryStringBeforeCRC.getBytes());

            if (crc.getValue() != queryStringCRC) { // mismatch

                responseBuilder.errorWithQueryString(ErrorReason.QUERY_STRING_CRC_MISMATCH, queryString);

                return false;
            }
        }

        return true;
    }

    private boolean checkContentTypeParameter() {
        // A POST must carry a non-empty cy, and a GET must not send cy at all.
        boolean hasContentTypeParameter = queryStringParameters.hasParameter("cy");

        if (request.getRequestMethod() == RequestMethod.POST) {

            if (!hasContentTypeParameter) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_CY_MISSING, getQueryString());

                return false;
            }

            String contentType = queryStringParameters.getParameter("cy");

            if (StringUtils.isNullOrEmpty(contentType)) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_CY_EMPTY, getQueryString());

                return false;
            }
        } else {

            if (hasContentTypeParameter) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_CY_ILLEGAL, getQueryString());

                return false;
            }
        }

        return true;
    }

    private boolean checkSendTimestampParameter() {
        // Same rule as cy: a POST needs an st that parses as a long, and a GET must not send it.
        // The parsed value itself is discarded.
        boolean hasSendTimestampParameter = queryStringParameters.hasParameter("st");

        if (request.getRequestMethod() == RequestMethod.POST) {

            if (!hasSendTimestampParameter) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_ST_MISSING, getQueryString());

                return false;
            }

            try {
                Long.parseLong(queryStringParameters.getParameter("st"));
            } catch (Exception e) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_ST_INVALID, getQueryString());

                return false;
            }
        } else {

            if (hasSendTimestampParameter) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_ST_ILLEGAL, getQueryString());

                return false;
            }
        }

        return true;
    }

    private boolean checkConfigurationRevisionParameter() {
        // A parsed cr below the cluster revision appends the matched application configuration.
        // For example, cr=5 with revision 7 adds an update, while cr=7 does not.
        if (queryStringParameters.hasParameter("cr")) {

            long requestConfigurationRevision = -1;

            try {
                requestConfigurationRevision = Long.parseLong(queryStringParameters.getParameter("cr"));
            } catch (Exception e) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_CR_INVALID, getQueryString());

                return false;
            }

            long clusterConfigurationRevision = getUemConfig().getRevision();

            if (requestConfigurationRevision < clusterConfigurationRevision) {

                // append config update

                responseBuilder.configurationUpdate(applicationConfiguration);
            }
        } else {

            // Without cr, a GET always fails, and a POST fails only for vendor dynatrace; POSTs
            // from other vendors pass.
            if ((request.getRequestMethod() != RequestMethod.POST) || Objects.isEqual(dataGeneratorVendor, "dynatrace")) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_CR_MISSING, getQueryString());

                return false;
            }
        }

        return true;
    }

    private boolean checkPriorityParameter() {
        // pr is optional, allowed only on POST and only with value high. It sets highPriority,
        // which lets the beacon past overload prevention and cost control.
        if (queryStringParameters.hasParameter("pr")) {
            if (request.getRequestMethod() != RequestMethod.POST) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_PR_ILLEGAL, getQueryString());

                return false;
            }

            if (!Objects.isEqual(queryStringParameters.getParameter("pr"), "high")) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_PR_INVALID, getQueryString());

                return false;
            }

            highPriority = true;
        }

        return true;
    }

    private boolean checkSessionInformationParameter() {
        // Parses si of the form v_4_key_value_key_value. A missing si, another prefix, a missing
        // or empty sn, or an sn with any non-alphanumeric character ends the check with true and
        // leaves both flags false.
        if (request.getRequestMethod() != RequestMethod.POST) return true;

        if (queryStringParameters.hasParameter("si")) {
            String sessionInformation = queryStringParameters.getParameter("si");

            if ((sessionInformation == null) || !sessionInformation.startsWith("v_4_")) return true;

            // parse session-information

            sessionInformation = sessionInformation.substring("v_4_".length());

            String[] k_v_Pairs = StringUtils.split(sessionInformation, '_');

            Map<String, String> keyValuePairs = new HashMap<String, String>();

            // Elements are taken in pairs and a trailing unpaired element is ignored; for example
            // v_4_sn_Ab12_ol_1 yields sn=Ab12 and ol=1.
            for (int i = 0; i + 1 < k_v_Pairs.length; i += 2) {
                keyValuePairs.put(k_v_Pairs[i], k_v_Pairs[i + 1]);
            }

            // check session ID

            String sessionId = keyValuePairs.get("sn");
            if (StringUtils.isNullOrEmpty(sessionId)) return true;

            for (char c : sessionId.toCharArray()) {
                if (!Character.isLetterOrDigit(c) || Objects.isEqual(c, '-')) {
                    return true;
                }
            }

            // serverside overload prevention active

            overloadPreventionActive = Objects.isEqual("1", keyValuePairs.get("ol"));

            // Cost control is active when a key starting with app and ending with the application
            // ID has the value 0; for ID X, the pair appX_0 sets the flag. If several keys match,
            // the one the HashMap iterates last decides.
            if (applicationConfiguration != null) {
                String applicationId = applicationConfiguration.getApplicationId();

                if (!StringUtils.isNullOrEmpty(applicationId)) {
                    for (String key : keyValuePairs.keySet()) {
                        if (key.startsWith("app") && key.endsWith(applicationId)) {
                            costControlActive = Objects.isEqual("0", keyValuePairs.get(key));
                        }
                    }
                }
            }

            // Either flag sets the high-priority dynamic-config state. The beacon is then blocked
            // unless pr=high was sent, and overload prevention is reported ahead of cost control
            // when both are active.
            if (overloadPreventionActive || costControlActive) {
                responseBuilder.dynamicConfigStateHighPriority();

                if (!highPriority) {
                    ErrorReason errorReason = overloadPreventionActive ? ErrorReason.BLOCKED_BY_OVERLOAD_PREVENTION : ErrorReason.BLOCKED_BY_COST_CONTROL;

                    responseBuilder.error(errorReason);

                    return false;
                }
            }
        }

        return true;
    }

    private boolean validatePostBody() {
        if (request.getRequestMethod() != RequestMethod.POST) return true;

        // From here on every outcome carries the enabled state, raised to high priority when
        // either session flag is active.
        responseBuilder.dynamicConfigStateEnabled();

        if (overloadPreventionActive || costControlActive) {
            responseBuilder.dynamicConfigStateHighPriority();
        }

        // The default limit is 150 KiB = 153600 bytes; an application limit of 64 KiB would become
        // 65536 bytes.
        long maxBeaconSize = 150 * KIB_TO_BYTE_CONVERSION_RATE; // 150 KiB
        if (applicationConfiguration != null) {
            maxBeaconSize = applicationConfiguration.bp4MaxBeaconSizeKib * KIB_TO_BYTE_CONVERSION_RATE;
        }

        BeaconPayload beaconPayload = BeaconPayload.read(request, maxBeaconSize, debug);
        byte[] postBody = beaconPayload.getPostBody();

        // Tested before the null check, so an oversized body is reported as too large whatever
        // getPostBody returned.
        if (beaconPayload.getConsumptionCause() == InputStreamConsumptionException.ConsumptionCause.LIMIT_REACHED) {

            responseBuilder.error(ErrorReason.POST_BODY_TOO_LARGE);

            return false;
        }

        if (postBody == null) {

            responseBuilder.error(ErrorReason.COULD_NOT_READ_POST_BODY);

            return false;
        }

        // An empty body is rejected separately. Only a non-empty body is stored for forwarding and
        // for the checksum check.
        if (postBody.length == 0) {

            responseBuilder.error(ErrorReason.EMPTY_POST_BODY);

            return false;
        }

        this.postBody = postBody;

        return true;
    }

    private boolean checkPostBodyCheckSum() {
        // On GET, bc is illegal and nothing else is checked.
        boolean hasPostBodyCheckSumParameter = queryStringParameters.hasParameter("bc");

        if (request.getRequestMethod() != RequestMethod.POST) {

            if (hasPostBodyCheckSumParameter) {

                responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_BC_ILLEGAL, getQueryString());

                return false;
            }

            return true;
        }

        // With checksum validation on, bc is optional. When given, it must be in range and equal
        // the CRC32 of the whole stored body, and the dynamic-config state is set first, as in
        // validatePostBody.
        if ((applicationConfiguration != null) && applicationConfiguration.bp4ChecksumValidation) {
            responseBuilder.dynamicConfigStateEnabled();

            if (overloadPreventionActive || costControlActive) {
                responseBuilder.dynamicConfigStateHighPriority();
            }

            if (hasPostBodyCheckSumParameter) {
                // get value

                long postBodyCRC = -1L;

                try {
                    // A non-numeric bc leaves -1 and fails the range test as PARAMETER_BC_INVALID.
                    postBodyCRC = Long.parseLong(queryStringParameters.getParameter("bc"));
                } catch (Exception e) {
                }

                String queryString = getQueryString();

                if ((postBodyCRC < 0L) || (postBodyCRC > MAX_QUERYSTRING_CRC_VALUE)) { // invalid value

                    responseBuilder.errorWithQueryString(ErrorReason.PARAMETER_BC_INVALID, queryString);

                    return false;
                }

                // compute actual CRC

                CRC32 crc = new CRC32();

                // postBody is non-null here because validatePostBody succeeded for this POST, so
                // the empty-array fallback is not reached on this path.
                crc.update((postBody != null ? postBody : new byte[0]));

                if (crc.getValue() != postBodyCRC) { // mismatch

                    responseBuilder.errorWithQueryString(ErrorReason.BODY_CRC_MISMATCH, queryString);

                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected String getBeaconRefererValue() {

        // rf is not used in bp4 requests
        return null;
    }

    @Override
    protected String getVisitIDValue() {

        // vi is not used in bp4 requests
        return null;
    }

    /**
     * For version 4, session data arrives inside si and is parsed in
     * checkSessionInformationParameter instead.
     */
    @Override
    protected String getBeaconSessionParameter() {
        // not used in bp4 requests

        return null;
    }
}
