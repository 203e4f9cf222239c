/*
 * Handles protocol-1 beacons. handleRequest parses the query string, decides whether the request
 * is CORS, resolves the application from its name and the referrer, reads the payload, prepares
 * the state cookie and passes everything to the inherited handleResponse. The overridden hooks
 * give the superclass the protocol-1 parameter names and cookie requirement. When the superclass
 * asks for a server id, determineServerId searches the query string or post body for an svrid=
 * value and falls back to the state cookie.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.uem.DetectedApplication;
import com.dynatrace.agent.introspection.uem.Referrer;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;

import java.io.UnsupportedEncodingException;

/**
 * Handler class for a BeaconProtocol: V1 request.
 * 
 */
public class UemSignalMessageRequestV1 extends UemSignalMessageRequest {
	
	public UemSignalMessageRequestV1(UemServletRequestWrapperInterface request, UemState state, long requestStartTimeMillis) {
		super(request, state, requestStartTimeMillis);
		
		if (UemIntrospectionHelper.isDebug(request.getUemAttribute())) {
			Logger.logDebug("uem       ", "UemSignalMessageRequest - handling beacon w/ version '1'");
		}
	}

	@Override
	protected int determineServerId(String rumSessionId, BeaconPayload beaconPayload) {
		// The id from the beacon wins. The state cookie is consulted only when no id is found or
		// it fails to parse, and getServerIdForBeacon makes the final choice together with the
		// session id.
		int serverId;
		serverId = findServerIdInBeaconNV1(beaconPayload);
		if (serverId == Constants.ANY_SERVER_ID) {
			serverId = request.getServerIdFromStateCookie();
		}

		return getServerIdForBeacon(rumSessionId, serverId);
	}
	
	@Override
	public String handleRequest(UemServletResponseWrapperInterface response) throws UnsupportedEncodingException, SecurityException {
		// Reading the state cookie before the parser hands over any modifications to it (changed serverId, etc)
		String dtCookie = request.getStateCookie();
		boolean isCorsRequest = false;
		
		JSCollectorRequestParser parser = new JSCollectorRequestParser(request, getQueryString(), getState(), debug);
		
		String queryReferer = parser.getReferer();
		String applicationName = parser.getApplicationName();
		
		// A request carrying an Origin header together with a session cookie parameter is treated as CORS request
		if (getRequestHeaderOrigin() != null && getRequestHeaderOrigin().length() > 0 && parser.hasSessionCookie()) {
			isCorsRequest = true;
			// In the CORS case the session-cookie parameter replaces the header cookie read above,
			// and the latency cookie below is likewise taken from the parser.
			dtCookie = parser.getSessionCookie();
		}

		Referrer referrer = Referrer.fromHeaders(request, queryReferer, request.getUemConfiguration(), debug);
		DetectedApplication detectedApp = findApplicationConfig(applicationName, referrer);
		
		// The payload is read after the application is resolved because detectedApp is passed to
		// it, and prepareStateCookie needs both the cookie and this payload.
		BeaconPayload beaconPayload = BeaconPayload.read(request, detectedApp, debug);
		
		prepareStateCookie(dtCookie, beaconPayload);
		
		String latencyCookie = isCorsRequest ? parser.getLatencyCookie() : request.getLatencyCookie();
		
		// Content-Type: Check for GET
		if (request.getRequestMethod() == RequestMethod.GET) {
			// The content type is set before handleResponse writes the body: GET beacons are
			// answered as a GIF image, and every other method as UTF-8 text.
			response.setResponseContentType("image/gif");
		} else {
			response.setResponseContentType("text/plain; charset=utf-8");
		}
		
		return handleResponse(response, dtCookie, isCorsRequest, referrer, parser.visitId, latencyCookie, detectedApp, beaconPayload, parser.getApplicationName());
	}

	// =================================================================================================================
	// Protected methods
	// =================================================================================================================

	@Override
	protected SerializationConstants.ContentType getContentType(){
		return SerializationConstants.ContentType.UEM;
	}

	@Override
	protected String getBeaconSessionParameter(){
		return SpecialRequestConstants.BEACON_PARAM_SESSION;
	}

	@Override
	protected String getVisitIDValue(){
		return request.getQueryStringParameters().getParameter(SpecialRequestConstants.BEACON_PARAM_VISITID);
	}

	@Override
	protected String getBeaconRefererValue(){
		return request.getQueryStringParameters().getParameter(SpecialRequestConstants.BEACON_PARAM_REFERER);
	}

	@Override
	protected String[] getBeaconRequestHeaders(){
		return null;
	}

	@Override
	protected String[] getBeaconCookies(){
		return null;
	}

	@Override
	protected boolean requiresCookies(){
		// requiresCookies and getResponseParamName tie protocol-1 responses to the session cookie
		// name from the UEM configuration.
		return true;
	}

	@Override
	protected String getResponseParamName(){
		return getState().getUemConfig().getSessionCookieName();
	}
	
	// =================================================================================================================
	// private methods
	// =================================================================================================================

	private int findServerIdInBeaconNV1(BeaconPayload beaconPayload) {
		// Example: the source "svrid=7&x$y" has '&' at 7 and '$' at 9, so the value ends at 7 and
		// "7" parses to 7. With neither '$' nor '&' present, the value runs to the end of the
		// source.
		String serverIdSource = getServerIdSource(beaconPayload);
		String serverIdString = null;

		// An empty source from getServerIdSource has no match and yields ANY_SERVER_ID.
		int svridIndex = serverIdSource.indexOf("svrid=");
		if (svridIndex == -1) {
			return Constants.ANY_SERVER_ID;
		}

		// the value ends at the next '$' or '&', or at the end of the source
		int dollarIndex = serverIdSource.indexOf('$', svridIndex);
		int ampersandIndex = serverIdSource.indexOf('&', svridIndex);
		if (dollarIndex == -1 && ampersandIndex == -1) {
			serverIdString = serverIdSource.substring(svridIndex + "svrid=".length());
		} else {
			int closingIndex = -1;
			if (dollarIndex == -1) {
				closingIndex = ampersandIndex;
			} else if (ampersandIndex == -1) {
				closingIndex = dollarIndex;
			} else {
				closingIndex = Math.min(dollarIndex, ampersandIndex);
			}
			serverIdString = serverIdSource.substring(svridIndex + "svrid=".length(), closingIndex);
		}
		
		if (debug) {
			Logger.logDebugF("uem       ",
					"UemSignalMessageRequest.findServerIdInBeaconNV1 - parsed serverIdString '%s' from queryString '%s'",
					serverIdString,
					serverIdSource);
		}

		// A value such as "" (from svrid=&) or "ab" throws NumberFormatException and maps to
		// ANY_SERVER_ID, which makes determineServerId try the state cookie.
		try {
			return Integer.parseInt(serverIdString);
		} catch (NumberFormatException e) {
			if (debug) {
				Logger.logDebugF("uem       ",
						"UemSignalMessageRequest.findServerIdInBeaconNV1 - error parsing serverId from serverIdString '%s': %s",
						serverIdString,
						e.getMessage());
			}

			return Constants.ANY_SERVER_ID;
		}
	}
	
	private String getServerIdSource(BeaconPayload beaconPayload) {
		// The query string wins whenever it contains "svrid" anywhere, even without '='. The post
		// body is then never searched, so findServerIdInBeaconNV1 can return ANY_SERVER_ID even if
		// the body holds an id.
		if (getQueryString().contains("svrid")) {
			if (debug) {
				Logger.logDebugF("uem       ", "UemSignalMessageRequest.getServerIdSource - using queryString '%s' to find serverId", getQueryString());
			}

			return getQueryString();
		}

		if (beaconPayload.hasPostBody()) {
			if (debug) {
				Logger.logDebugF("uem       ", "UemSignalMessageRequest.getServerIdSource - using postBody '%s' to find serverId", beaconPayload.getPostBodyAsString());
			}

			return beaconPayload.getPostBodyAsString();
		}
		if (debug) {
			Logger.logDebug("uem       ", "UemSignalMessageRequest.getServerIdSource - did not find a valid source for serverId. Falling back to ANY_SERVER_ID");
		}

		// An empty string rather than null lets the caller's indexOf run and simply report no
		// match.
		return "";
	}
}
