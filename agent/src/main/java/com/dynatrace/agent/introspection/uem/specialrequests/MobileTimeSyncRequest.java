/*
 * Answers a mobile time sync request with a fixed plain-text body of type, t1 and t2 pairs, both
 * times being -1. The content type and length are set before the body is written, and status 200
 * after.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;

import java.io.IOException;

public class MobileTimeSyncRequest extends AbstractSpecialRequest {

    /**
     * Built once at class load as "type=mts&t1=-1&t2=-1"; the char '=' and the int -1 are appended
     * as text.
     */
    private static final String RESPONSE_BODY =
            "type" + '=' + "mts" + '&' +
            "t1" + '=' + -1 + '&' +
            "t2" + '=' + -1;

    public MobileTimeSyncRequest(UemServletRequestWrapperInterface request, UemState state) {
        super(request, state);
    }

    @Override
    protected boolean handleInternal(UemServletResponseWrapperInterface response)
                    throws IOException {
        response.setResponseContentType("text/plain");
        // The length is counted in chars, which matches the byte count because the body is plain
        // ASCII.
        response.setResponseContentLength(RESPONSE_BODY.length());

        IOUtils.writeSafe(response.getResponseWriter(), RESPONSE_BODY, debug, "handleMobileTimeSyncRequest");
        response.setResponseStatus(200);
        return true;

    }

}
