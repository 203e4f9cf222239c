/*
 * Answers CORS preflight requests for beacon calls. handleInternal hands off to
 * handleCORSPreflight, which runs a chain of checks in order and returns on the first failure
 * without touching the response: protocol-version settings in the UEM config, the 'ty' beacon type
 * (BPV4 only), the Origin, the requested method and the requested headers. The four
 * Access-Control-* response headers are written only when every check passes. The isBPV4Request
 * flag, fixed at construction, decides whether the BPV4-only checks run and whether GET is
 * allowed.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CORSPreflightRequest extends AbstractSpecialRequest {

	/**
	 * Sent as Access-Control-Max-Age, so a browser may reuse a successful preflight for that long
	 * instead of repeating it before each beacon.
	 */
	private static final String HEADER_ACCESS_CONTROL_MAX_AGE_VALUE_SECONDS = String.valueOf(86400); //24 hours in seconds

	/**
	 * Header names a preflight may ask for. Any name outside this set cancels the preflight. They
	 * are stored in lower case to match the lower-case comparisons made in handleCORSPreflight.
	 */
	private static final Set<String> ACCESS_CONTROL_REQUEST_HEADERS_ALLOWED;
	static {
		Set<String> accessControlRequestHeadersAllowed = new HashSet<>();
		accessControlRequestHeadersAllowed.add("accept");
		accessControlRequestHeadersAllowed.add("accept-language");
		accessControlRequestHeadersAllowed.add("content-language");
		accessControlRequestHeadersAllowed.add("content-type");
		ACCESS_CONTROL_REQUEST_HEADERS_ALLOWED = Collections.unmodifiableSet(accessControlRequestHeadersAllowed);
	}

	private final boolean isBPV4Request;

	protected CORSPreflightRequest(UemServletRequestWrapperInterface request, UemState state, boolean isBPV4Request) {
		super(request, state);

		this.isBPV4Request = isBPV4Request;
	}

	@Override
	protected boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException  {
		if (debug) {
			Logger.logDebug("uem       ", "handling CORS preflight request for session replay");
		}

		handleCORSPreflight(response);
		// Returns true even when a check cancels the preflight. A rejected preflight shows up only
		// as a response without CORS headers.
		return true;
	}

	/**
	 * Answers a CORS preflight request for beacon calls; the CORS headers are only set if all checks pass.
	 */
	private void handleCORSPreflight(UemServletResponseWrapperInterface response) {
		if (isBPV4Request) {
			if (!getUemConfig().isBeaconProtocol4Enabled()) {
				if (debug) {
					Logger.logDebug("uem       ", "Cancelling CORS preflight request. Beacon protocol 4 is disabled in UEM config.");
				}
				return;
			}

			//BPV4 preflights are only accepted for JavaScript beacons
			String beaconType = request.getQueryStringParameters().getParameter("ty");
			if(!StringUtils.isEqual(beaconType, "js")) {
				if (debug) {
					Logger.logDebugF("uem       ", "Cancelling CORS preflight request. Query string parameter '%s' has value '%s' but should be '%s' (BPV4).",
							"ty", beaconType, "js");
				}
				return;
			}
		}

		//beacon protocol v3 requests are rejected when protocol 4 processing is on and protocol 3 is disabled
		if (!isBPV4Request && getUemConfig().isBeaconProtocolFourProcessingEnabled() && !getUemConfig().isBeaconProtocol3Enabled()) {
			if (debug) {
				Logger.logDebug("uem       ", "Cancelling CORS preflight request. Beacon protocol 3 is disabled in UEM config.");
			}
			return;
		}

		String origin = getRequestHeaderOrigin();
		if (!getState().getUemConfig().isOriginHeaderValueAllowedForBeaconResponses( origin, debug )) {
			if(debug) {
				Logger.logDebugF("uem       ", "Cancelling CORS preflight request. Origin '%s' is not allowed according to config.",
							origin);
			}
			return;
		}

		Set<String> accessControlRequestMethods = request.getRequestHeaderValuesCommaSeparated( "Access-Control-Request-Method" );

		//POST is always accepted, GET only for BPV4 requests
		if (!(accessControlRequestMethods.contains("post") || (isBPV4Request && accessControlRequestMethods.contains("get")))) {
			if (debug) {
				Logger.logDebugF("uem       ", "Cancelling CORS preflight request. Request header '%s' does not contain 'post' or (for BPV4) 'get'.",
							"Access-Control-Request-Method");
			}
			return;
		}

		Set<String> accessControlRequestHeaders = request.getRequestHeaderValuesCommaSeparated( "Access-Control-Request-Headers" );
		// Content-Type must be among the requested headers. For example, 'content-type, accept'
		// passes this check and the loop below, while 'accept' alone fails here.
		if (accessControlRequestHeaders.isEmpty() || ! accessControlRequestHeaders.contains( "Content-Type".toLowerCase() ) ) {
			if(debug) {
				Logger.logDebugF("uem       ", "Cancelling CORS preflight request. No 'Content-Type' found in request header '%s''", 
						"Access-Control-Request-Headers");
			}
			return;
		}

		// Content-Type is contained, check if there are other headers that we don't allow 
		for (String accessControlRequestHeader : accessControlRequestHeaders) {
			// Every requested header must be in the allowed set. For example, 'content-type,
			// x-custom' is cancelled because 'x-custom' is not in it.
			if (!ACCESS_CONTROL_REQUEST_HEADERS_ALLOWED.contains(accessControlRequestHeader)) {
				if(debug) {
					Logger.logDebugF("uem       ", "Cancelling CORS preflight request. Request header '%s' with unsupported value '%s' found.", 
							"Access-Control-Request-Headers", accessControlRequestHeader);
				}
				return;
			}
		}

		// Matches the method check above: GET is advertised only for BPV4, the same case in which
		// a GET preflight was accepted.
		String accessControlAllowMethods = isBPV4Request ? 
				"GET, POST" : "POST";

		// Echoes the request's own Origin, already checked against config above, rather than a
		// wildcard.
		response.setResponseHeader("Access-Control-Allow-Origin", origin);
		response.setResponseHeader("Access-Control-Allow-Methods", accessControlAllowMethods);
		response.setResponseHeader("Access-Control-Max-Age", HEADER_ACCESS_CONTROL_MAX_AGE_VALUE_SECONDS);
		response.setResponseHeader("Access-Control-Allow-Headers", "Content-Type");

		if (debug) {
			Logger.logDebug("uem       ", "CORS preflight request successfully handled");
		}
	}

}
