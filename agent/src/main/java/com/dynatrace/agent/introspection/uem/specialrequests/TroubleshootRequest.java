/*
 * Answers the troubleshooting request with status 200 and a fixed plain-text status line naming
 * the agent type and the URL-encoded agent version.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Version;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.util.URIUtils;

import java.io.IOException;

public class TroubleshootRequest extends AbstractSpecialRequest {

	public TroubleshootRequest(UemServletRequestWrapperInterface request, UemState state) {
		super(request, state);
	}

	@Override
	protected boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException {
		StringBuilder b = new StringBuilder();
		b.append("state=ok&agentType=java&agentVersion=").append(URIUtils.encodeURL(Version.getVersion(), debug));
		String responseBody = b.toString();

		// The body is written before the content type, length and status are set. The length is
		// the character count, which equals the byte count only while the body is single-byte
		// text.
		IOUtils.writeSafe(response.getResponseWriter(), responseBody, debug, "handleTroubleshootRequest");
		response.setResponseContentType("text/plain");
		response.setResponseContentLength(responseBody.length());
		response.setResponseStatus(200);

		return true;
	}
}
