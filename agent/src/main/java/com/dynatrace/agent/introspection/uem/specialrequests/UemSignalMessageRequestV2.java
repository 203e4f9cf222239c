/*
 * Handles protocol-2 beacons by passing the whole request to the superclass method
 * handleRequestV2AndV3. The overridden hooks supply the protocol-2 names: the session parameter,
 * and the visit id and referer read from the visitID and referer query parameters. Unlike
 * UemSignalMessageRequestV1, determineServerId ignores the payload and takes the server id from
 * the state cookie, still passing it through getServerIdForBeacon with the session id.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;

import java.io.UnsupportedEncodingException;

/**
 * Handler class for a BeaconProtocol: V2 request.
 * 
 */
public class UemSignalMessageRequestV2 extends UemSignalMessageRequest {
	
	public UemSignalMessageRequestV2(UemServletRequestWrapperInterface request, UemState state, long requestStartTimeMillis) {
		super(request, state, requestStartTimeMillis);
		
		if (UemIntrospectionHelper.isDebug(request.getUemAttribute())) {
			Logger.logDebug("uem       ", "UemSignalMessageRequest - handling beacon w/ version '2'");
		}
	}
	
	@Override
	protected int determineServerId(String rumSessionId, BeaconPayload beaconPayload) {
		// contrary to BPV1, the server id is always read from the cookie
		return getServerIdForBeacon(rumSessionId, request.getServerIdFromStateCookie());
	}
	
	@Override
	public String handleRequest(UemServletResponseWrapperInterface response) throws UnsupportedEncodingException, SecurityException {
		// This flow is shared with protocol 3, so a change to the parsing steps belongs in the
		// superclass method and affects both versions.
		return handleRequestV2AndV3(response);
	}

	// =================================================================================================================
	// Protected methods
	// =================================================================================================================
	
	@Override
	protected SerializationConstants.ContentType getContentType(){
		// Reports the same content type as UemSignalMessageRequestV1.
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
}
