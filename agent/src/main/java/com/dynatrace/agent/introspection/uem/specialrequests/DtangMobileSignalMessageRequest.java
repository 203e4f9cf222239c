/*
 * Shared base for mobile beacon requests. The constructor resolves the target serverId from the
 * query string and the platformType from the request. The final handleInternal copies any Origin
 * header into Access-Control-Allow-Origin, then hands off to the subclass's
 * handleResponseInternal. Subclasses use the helpers here to look up the mobile application,
 * decide whether RUM is active and whether a session-replay beacon is rejected, read the body
 * within the app's size limit, and forward the beacon to the native layer.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.uem.ByteBuffer;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.mobile.MobileRUMApplication;
import com.dynatrace.agent.introspection.uem.mobile.MobileRUMConfigurationManager;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.introspection.uem.utils.InputStreamConsumptionException;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Base for requests that carry mobile (DTANG) beacon signal messages.
 */
public abstract class DtangMobileSignalMessageRequest extends AbstractSpecialRequest {

	/**
	 * ID of the server this beacon is sent to.
	 */
	protected final int serverId;

	/**
	 * The type of platform, depending on requester.
	 */
	protected final PlatformType platformType;

	protected DtangMobileSignalMessageRequest(
			UemServletRequestWrapperInterface request,
			UemState state
	) {
		super(request, state);

		// readServerId runs during construction and reads only the request and debug state. The
		// 'si' value and the parsed 'srvid' value are both handed to getServerIdForBeacon, which
		// picks the final id.
		serverId = getServerIdForBeacon(request.getQueryStringParameters().getParameter("si"), readServerId());
		platformType = PlatformType.fromRequest(request);
	}

	@Override
	protected final boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException {
		//put origin URL on response to allow cross-origin access for this response
		String origin = getRequestHeaderOrigin();
		// The header is set only when Origin is present and non-empty, so requests that send no
		// Origin get no CORS header.
		if (!StringUtils.isNullOrEmpty(origin)) {
			if(debug) {
				Logger.logDebugF("uem       ", "found origin-header with value '%s'. Will put header '%s' with this value onto response",
							origin, "Access-Control-Allow-Origin");
			}
			response.setResponseHeader("Access-Control-Allow-Origin", origin);
		}

		return handleResponseInternal(response);
	}

	protected abstract boolean handleResponseInternal(UemServletResponseWrapperInterface response) throws IOException;

	/**
	 * Checks run in order: license, fallback app, then the app's capture flag. The first failure
	 * logs its reason and returns false. app must be non-null because isFallback and capture are
	 * read from it.
	 */
	protected boolean isMobileRUMActive(MobileRUMApplication app, String requestedApplicationId) {
		if (!checkLicense(debug)) {
			if (debug) {
				Logger.logDebug("uem mobile", "Disabling mobile RUM functionality -- no RUM license available");
			}
			return false;
		} else if (app.isFallback()) {
			if (debug) {
				Logger.logDebugF("uem mobile", "Disabling mobile RUM functionality -- no mobile application with id '%s' found", requestedApplicationId);
			}
			return false;
		} else if (!app.capture) {
			if (debug) {
				Logger.logDebugF("uem mobile", "Disabling mobile RUM functionality -- RUM is disabled for mobileApp '%s'", requestedApplicationId);
			}
			return false;
		}

		return true;
	}

	protected boolean isSessionReplayBeaconRejected(MobileRUMApplication app) {
		// Only beacons from the SESSION_REPLAY platform can be rejected here. For any other
		// platform this returns false, whatever the app's setting.
		boolean isRejected = PlatformType.SESSION_REPLAY.equals(platformType) && !app.sessionReplayEnabled;

		if (isRejected && debug) {
			Logger.logDebug("uem mobile", "Will not forward mobile session replay beacon to the server; no license available.");
		}

		return isRejected;
	}

	/**
	 * Reads one global flag from the MobileRUMConfigurationManager singleton, so the result is the
	 * same for every application.
	 */
	private static boolean checkLicense(boolean isDebug) {
		if ( !MobileRUMConfigurationManager.instance().getMobileRUMConfiguration().isRUMEnabledByLicense ) {
			if (isDebug) {
				Logger.logDebug("uem mobile","Mobile Rum Collector Request: UEM volume exhausted => do not handle that request");
			}
			return false;
		}
		return true;
	}

	protected MobileRUMApplication getMobileApplication(String applicationId) {
		return MobileRUMConfigurationManager.instance().findMobileRUMApplication(debug, applicationId);
	}

	protected void sendMobileBeaconMessage(final RequestURL requestURL, String query, final String appName, final String remoteIp, final boolean isCrash, final byte[] body, final SerializationConstants.ContentType contentType) {
		// A null requestURL is forwarded as a null url rather than causing a failure.
		final String url = (requestURL != null) ? requestURL.getUrlString(false) : null;
		try {
			// The query is decoded before both the debug log and the native call, so both see the
			// decoded form whenever decoding succeeds.
			query = URIUtils.decodeURL(query, debug);
		} catch (UnsupportedEncodingException e) {
			/* the query is kept undecoded */
		}

		if (debug) {
			Logger.logDebugF("uem mobile", "Agent.sendMobileBeaconMessage(\n" +
					"\turl: %s\n" +
					"\tquery: %s\n" +
					"\tappName: %s\n" +
					"\tremoteIP: %s\n" +
					"\tisCrash: %b\n" +
					"\tbody: %s\n" +
					"\tserverId: %d\n" +
					")", url, query, appName, remoteIp, isCrash, new ByteBuffer(body).toString(), serverId);
		}

		// A null contentType falls back to the native id of DTANG_MOBILE.
		Agent.getUemNative().sendMobileBeaconMessage(
				url,
				query,
				appName,
				remoteIp,
				isCrash,
				1,
				body,
				serverId,
				contentType != null ? contentType.getNativeEnumId() : SerializationConstants.ContentType.DTANG_MOBILE.getNativeEnumId()
		);
	}

	/**
	 * Reads the request body into a byte array, limited to the beacon max size of the given application.
	 */
	protected final byte[] consumeInputStream(MobileRUMApplication app) throws IOException, InputStreamConsumptionException {
		// The body is capped at app.beaconMaxSize. app must be non-null, and an
		// InputStreamConsumptionException is left for the caller to handle.
		return IOUtils.consumeInputStream(request, debug, app.beaconMaxSize);
	}

	/**
	 * read the server-id sent by the requester in the query string.
	 *
	 * @return the server-id found, or 0 (any server) if missing or not parsable
	 */
	protected final int readServerId() {
		// For example: 'srvid=7' returns 7; 'srvid=abc' or an empty value makes parseInt throw,
		// which returns ANY_SERVER_ID; an absent 'srvid' also returns ANY_SERVER_ID.
		if (request.getQueryStringParameters().hasParameter("srvid")) {
			String val = request.getQueryStringParameters().getParameter("srvid");
			try {
				if(debug) {
					Logger.logDebugF("uem       ", "found request parameter '%s' with value '%s' on query string. will try to parse serverId from here",
								"srvid", val);
				}
				return Integer.parseInt(val);
			} catch (NumberFormatException ex) {
				if(debug) {
					Logger.logDebugF("uem       ", "unable to parse valid serverId from given value '%s' (caused by %s). Falling back to ANY_SERVER_ID",
								val, ex.getMessage());
				}
				return Constants.ANY_SERVER_ID;
			}
		}
		if(debug) {
			Logger.logDebugF("uem       ", "did not find request parameter '%s' (for server-id) in querystring. Falling back to ANY_SERVER_ID",
						"srvid");
		}
		return Constants.ANY_SERVER_ID;
	}
}
