/*
 * Answers a healthcheck special request with a small HTML page. The page embeds a JavaScript
 * module fetched through the native UEM layer for the application's configured agent version,
 * followed by a heading and that version string. The content type is always set to text/html, but
 * the body is written only when the native call returns bytes.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;

import java.io.IOException;

public class HealthcheckRequest extends AbstractSpecialRequest {

    public HealthcheckRequest(UemServletRequestWrapperInterface request, UemState state) {
        super(request, state);
    }

    /**
     * Handle Healthcheck request. Delivers a page containing the healthcheck
     * JavaScript module and the version of the application's JS Agent.
     * @throws IOException
     */
    @Override
    protected boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException {
        final ApplicationConfiguration app = request.getUemAttribute().getApplication();
        // A missing debugging state counts as not wanting the debug agent; when the debug agent is
        // wanted, the last argument of the native call becomes false.
        boolean shouldDeliverDebugAgent = (getState().debuggingState != null) ? getState().debuggingState.shouldDeliverDebugAgent() : false;

        byte[] healthcheckSource = Agent.getUemNative().getJavaScriptAgentModuleMulti(app.jsAgentversion, '9',
                !shouldDeliverDebugAgent);

        response.setResponseContentType("text/html");

        if (healthcheckSource != null) {

            StringBuilder responseBody = new StringBuilder(
                    "<html>\n<head>\n<script type='text/javascript'>\n");
            // The module bytes are decoded as UTF-8 before being placed between the script tags.
            responseBody.append(new String(healthcheckSource, "UTF-8"));
            responseBody.append("</script>\n</head>\n<body>\n");
            responseBody.append("<h1>").append("HEALTHCHECK PAGE IS READY")
                    .append("</h1>\n");
            responseBody.append("<p><b>").append("Version: ").append(app.jsAgentversion)
                    .append("</b></p>\n");

            responseBody.append("</body></html>\n");

            IOUtils.writeSafe(response.getResponseWriter(), responseBody.toString(), debug, "handleHealthcheckRequest");
        }
        // Returns true even when no module was returned, so the response is then a text/html one
        // with nothing written to it.
        return true;
    }


}
