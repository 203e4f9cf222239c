/*
 * Handles version 3 mobile beacons. The constructor reads the 'app' and 'ns' query parameters.
 * handleResponseInternal reads a POST body within the mapped app's size limit. It forwards that
 * body to the native layer only when RUM is active, the body was read and the beacon is not a
 * rejected session-replay beacon. A response is always written: JSON when 'resp=json', key-value
 * text otherwise, with status 403 for a rejected session-replay beacon and 200 in every other
 * case.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.mobile.MobileBeaconResponseBodyBuilder;
import com.dynatrace.agent.introspection.uem.mobile.MobileBeaconResponseBodyBuilderJson;
import com.dynatrace.agent.introspection.uem.mobile.MobileBeaconResponseBodyBuilderV3;
import com.dynatrace.agent.introspection.uem.mobile.MobileRUMApplication;
import com.dynatrace.agent.introspection.uem.mobile.MobileRUMConfiguration;
import com.dynatrace.agent.introspection.uem.mobile.MobileRUMConfigurationManager;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.introspection.uem.utils.InputStreamConsumptionException;
import com.dynatrace.agent.util.LongUtils;
import com.dynatrace.agent.util.StringUtils;

import java.io.IOException;

public class DtangMobileSignalMessageRequestV3 extends DtangMobileSignalMessageRequest {

	private final String appId;
	private final boolean newSession;

	protected DtangMobileSignalMessageRequestV3(UemServletRequestWrapperInterface request, UemState state) {
		super(request, state);

		appId = request.getQueryStringParameters().getParameter("app");
		// Only the exact value "1" marks a new session. A missing or any other value gives false.
		newSession = "1".equals(request.getQueryStringParameters().getParameter("ns"));
	}

	@Override
	protected boolean handleResponseInternal(UemServletResponseWrapperInterface response) throws IOException {
		byte[] postBody = null;
		boolean hasData = false;

		MobileRUMApplication mobileApp = getMobileApplication(appId);

		// For non-POST requests hasData stays false, so nothing is forwarded, but a configuration
		// response is still written.
		if (request.getRequestMethod() == RequestMethod.POST) {
			try {
				postBody = consumeInputStream(mobileApp);
				hasData = true;
			} catch (InputStreamConsumptionException ex) {
				if (debug) {
					Logger.logDebugF("uem mobile", "exception while consuming input stream: %s", ex.getMessage());
				}
				// A failed read is logged, not rethrown. hasData stays false, so the beacon is
				// dropped while the response is still sent.
				postBody = null;
			}
		}

		// Both flags are computed whether or not a body was read, because the response builders
		// below need them.
		boolean mobileRUMActive = isMobileRUMActive(mobileApp, appId);
		boolean isRejectedSessionReplayBeacon = isSessionReplayBeaconRejected(mobileApp);

		if (debug) {
			Logger.logDebug("uem mobile", "got request from mobile application: "
					+ appId + "; hasData=" + hasData + " -> mapping config: " + mobileApp.applicationId);
		}

		if (mobileRUMActive && hasData && !isRejectedSessionReplayBeacon) {
			// When the app mapping is not the default one, its own applicationId is used;
			// otherwise the id sent by the client is passed on.
			String applicationId = mobileApp != null && !mobileApp.isDefault() ? mobileApp.applicationId : appId;

			sendMobileBeaconMessage(request.getUemAttribute().requestURL,
					request.getUemAttribute().requestURL.getQueryString(), applicationId,
					request.getRemoteIP(), true, postBody, SerializationConstants.ContentType.DTANG_MOBILE);
		}

		boolean jsonResponse = StringUtils.isEqual(request.getQueryStringParameters().getParameter("resp"), "json");
		String responseBody = jsonResponse
				? buildMobileBeaconResponseJson(mobileApp, isRejectedSessionReplayBeacon)
				: buildMobileBeaconResponseKeyValue(mobileApp, mobileRUMActive);

		response.setResponseContentLength(responseBody.length());
		response.setResponseContentType(jsonResponse ? "application/json" : "text/plain");
		// Only a rejected session-replay beacon gets 403. A fallback app or inactive RUM still
		// gets 200, with the body telling the client not to capture.
		response.setResponseStatus(isRejectedSessionReplayBeacon ? 403 : 200);

		IOUtils.writeSafe(response.getResponseWriter(), responseBody, debug, "dtangMobileSignalMessageRequestV3");
		return true;
	}

	private String buildMobileBeaconResponseKeyValue(MobileRUMApplication mobileApp, boolean mobileRUMActive) {
		// When RUM is inactive, the fixed body "type=m&cp=0" is returned and no app settings are
		// included.
		if (!mobileRUMActive) {
			return "type=m&cp=0";
		}

		MobileBeaconResponseBodyBuilderV3 builder = MobileBeaconResponseBodyBuilder.v3()
				.type("m")
				.capture(true)
				.lifecycle(mobileApp.lifecycleCapturingMode)
				.crashReporting(mobileApp.crashReportCapturingMode)
				.errorReporting(mobileApp.errorReportCapturingMode)
				.sendInterval(mobileApp.sendInterval)
				.beaconPage(getState().getUemConfig().getBeaconPage(false))
				.bodyLimit(mobileApp.beaconMaxSize / 1024)
				.trafficControl(mobileApp.trafficControlPercentage)
				.serverId(serverId);

		// Multiplicity is sent only for new sessions. A verdict of -1 becomes 0 and any other
		// verdict, such as 3, is sent as is.
		if (newSession) {
			int verdict = mobileApp.getOverloadPrevention(getState().getUemConfig()).getVerdict();
			builder.multiplicity(verdict == -1 ? 0 : verdict);
		}

		return builder.build();
	}

	private String buildMobileBeaconResponseJson(MobileRUMApplication mobileApp,
			boolean isRejectedMobileSessionReplayBeacon) throws IOException {

		// Parses 'srvid' again instead of using the serverId field, so the check below concerns
		// only the id the client asked for.
		final int requestedServerId = readServerId();
		final MobileBeaconResponseBodyBuilderJson builder = MobileBeaconResponseBodyBuilder.json();

		builder.serverId(Agent.getServerIdLogic().getAnyServerId());
		// Asks the client to switch servers only on a new session whose requested id is not a
		// known server id.
		builder.switchServer(newSession && !Agent.getServerIdLogic().isKnownServerId(requestedServerId));
		builder.status(!mobileApp.isFallback() && !isRejectedMobileSessionReplayBeacon);

		if (newSession) {
			// Unlike the key-value form, the raw verdict is passed through, including -1.
			builder.multiplicity(mobileApp.getOverloadPrevention(getState().getUemConfig()).getVerdict());
		}

		MobileRUMConfiguration mobileRUMConfig = MobileRUMConfigurationManager.instance().getMobileRUMConfiguration();

		// A missing or unparsable 'cts' becomes -1. Config blocks are added unless cts equals the
		// current revision: for example, cts=42 with revision 42 sends none, while cts=41 sends
		// the configs and timestamp 42.
		long requestedConfigTimestamp = LongUtils.tryParse(request.getQueryStringParameters()
				.getParameter("cts"), -1L);

		if (requestedConfigTimestamp != mobileRUMConfig.revision) {
			builder.mobileAgentConfig(mobileRUMConfig);
			builder.appConfig(mobileApp);
			builder.timestamp(mobileRUMConfig.revision);
		}

		return builder.build();
	}
}
