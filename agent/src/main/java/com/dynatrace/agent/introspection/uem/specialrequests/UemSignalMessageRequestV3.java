/*
 * Handles beacon requests of protocol version 3 by filling in the version-specific hooks of
 * UemSignalMessageRequest. Request handling goes to the inherited handleRequestV2AndV3 path, the
 * server ID is chosen using the server ID from the state cookie, the session parameter name is sn,
 * and the visit and referer values come from the vi and rf query parameters.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;

import java.io.UnsupportedEncodingException;

public class UemSignalMessageRequestV3 extends UemSignalMessageRequest {

	public UemSignalMessageRequestV3(
		UemServletRequestWrapperInterface request,
		UemState state,
		long requestStartTimeMillis
	) {
		super(request, state, requestStartTimeMillis);

		if (UemIntrospectionHelper.isDebug(request.getUemAttribute())) {
			Logger.logDebug("uem       ", "UemSignalMessageRequest - handling beacon w/ version '3'");
		}
	}

	@Override
	protected int determineServerId(String rumSessionId, BeaconPayload beaconPayload) {
		// The beacon payload argument is ignored. The result depends only on the session ID and
		// the state-cookie server ID, both passed to the inherited getServerIdForBeacon.
		return getServerIdForBeacon(rumSessionId, request.getServerIdFromStateCookie());
	}

	@Override
	public String handleRequest(UemServletResponseWrapperInterface response)
		throws UnsupportedEncodingException, SecurityException {
		return handleRequestV2AndV3(response);
	}

	@Override
	protected SerializationConstants.ContentType getContentType() {
		return SerializationConstants.ContentType.UEM;
	}

	@Override
	protected String getBeaconSessionParameter() {
		return "sn";
	}

	@Override
	protected String getVisitIDValue() {
		// The value is read straight from the query parameters with no trimming, so a missing vi
		// yields whatever getParameter returns for an absent name.
		return request.getQueryStringParameters().getParameter("vi");
	}

	@Override
	protected String getBeaconRefererValue() {
		return request.getQueryStringParameters().getParameter("rf");
	}
}
