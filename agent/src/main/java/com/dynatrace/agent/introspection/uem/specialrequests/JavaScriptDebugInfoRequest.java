/*
 * Answers a debug request with a JSON report of the agent's identity, configuration revisions, the
 * incoming request's headers and cookies, and which application configuration was chosen for the
 * request and why. handleInternal first reads the debugging state held in the shared UemState. If
 * the debug page is not enabled on the beacon URI, or no debugging state exists, it writes a
 * plain-text notice and returns. Otherwise it builds the JSON, serializes it to a string so the
 * content length can be set, and writes it through IOUtils.writeSafe.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Version;
import com.dynatrace.agent.introspection.uem.ApplicationChoiceReason;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.DetectedApplication;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.util.json.JSONObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Map;

/**
 * Special request that works on the wrapped request and the UemState kept by
 * AbstractSpecialRequest, read here through request and getState().
 */
public class JavaScriptDebugInfoRequest extends AbstractSpecialRequest {

    public JavaScriptDebugInfoRequest(UemServletRequestWrapperInterface request, UemState state) {
        super(request, state);
    }

    @Override
    protected boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException {
        // Status 200 is set before the enabled check, so the "not enabled" text also returns 200.
        response.setResponseStatus(200);

        // A null debuggingState counts as disabled, so the JSON page stays off until a debugging
        // state exists and enables it.
        final boolean debugPageEnabledOnBeaconURI = (getState().debuggingState != null) ? getState().debuggingState.debugPageEnabledOnBeaconURI : false;
        if (!debugPageEnabledOnBeaconURI) {
            response.setResponseContentType("text/plain");
            // Returns the boolean from writeSafe, so the caller learns whether the notice was
            // written.
            return IOUtils.writeSafe(response.getResponseWriter(), "Debug page not enabled", debug, "handleJavaScriptDebugInfoRequest");
        }

        response.setResponseContentType("application/json");

        final JSONObject json = new JSONObject();

        json.put("agentType", "java");
        json.put("agentVersion", Version.getVersion());
        json.put("agentID", UemUtils.getAgentIdAsHexString());
        json.put("clientIP", request.getRemoteIP());
        json.put("sessionState", request.getStateCookie());
        json.put("uemConfigRevision", getState().getUemConfig().getRevision());
        json.put("agentRuntimeRevision", Agent.getConfig().getRevision());

        // Any exception while enumerating headers is caught here, so requestHeaders is left out of
        // the JSON but the rest of the report is still sent; the exception is logged only when
        // debug is set.
        try {

            final JSONObject requestHeaders = new JSONObject();
            // Only the last value of a repeated header survives, because put replaces the earlier
            // entry for the same name.
            for (Enumeration<?> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
                // The enumerations are untyped, so names and values are cast to String.
                String headerName = (String)headerNames.nextElement();

                Enumeration<?> headerValues = request.getHeaders(headerName);
                // A header whose value enumeration is null is skipped and does not appear in
                // requestHeaders.
                if (headerValues != null) {
                    while(headerValues.hasMoreElements()) {
                        String headerValue = (String)headerValues.nextElement();
                        requestHeaders.put(headerName, headerValue);
                    }
                }
            }
            json.put("requestHeaders", requestHeaders);
        } catch (Exception ex) {
            if (debug) {
                Logger.logException(Logger.LogLevel.DEBUG, "uem       ",
                                "exception during handleJavaScriptDebugInfoRequest", ex);
            }
        }

        final JSONObject cookiesJSON = new JSONObject();
        Map<String, String> cookies = request.getRequestCookies();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            cookiesJSON.put(entry.getKey(), entry.getValue());
        }
        json.put("cookies", cookiesJSON);

        // Reflects the global capture flag of the user experience sensor, not a setting of the
        // detected application.
        json.put("uemSensor", UemIntrospectionHelper.userExperienceSensor.isCapture() ? "active" : "inactive");

        // The detected application supplies both the configuration used for the fields below and
        // the reason it was chosen, which decides whether a detectedBy block is written.
        final DetectedApplication detectedApplication = DetectedApplication.findApplicationConfigurationViaReferrer(request, request.getUemAttribute().requestURL,
                        request.getUemConfiguration(), request.isDebug());
        final ApplicationConfiguration app = detectedApplication.getApplicationConfiguration();

        json.put("featureHash", app.featureHash);
        json.put("agentOptions", app.agentOptions);
        // Any injection mode other than Automatic is reported as manual.
        json.put("injectionMode", (app.getInjectionSettings().getInjectionMode() == SerializationConstants.InjectionMode.Automatic) ? "auto" : "manual");
        // Reports "off" when server-side capture is disabled, regardless of JavaScript injection.
        json.put("uemMode", app.captureServerSide ? (app.injectJavaScriptAgent ? "server+enduser" : "server") : "off");
        json.put("applicationId", detectedApplication.getDetectedApplicationId());

        // Filling detection information regarding application in json
        if (detectedApplication.getApplicationChoiceReason() == ApplicationChoiceReason.AUTO_DETECTED_BY_HOST_PORT) {
            json.put("detectedBy", "autodetection");
        } else if (detectedApplication.getApplicationChoiceReason() == ApplicationChoiceReason.EXPLICIT_RULE_MATCHED) {
            json.put("detectedBy", "detectionRule");
            // The nested applicationId comes from the configuration itself, while the top-level
            // applicationId is the one reported by the detection. Match target and matcher are
            // written in their toString form.
            final JSONObject detectionRuleJson = new JSONObject();
            detectionRuleJson.put("applicationId", app.getApplicationId());
            detectionRuleJson.put("pattern",
                            detectedApplication.getApplicationDetectionRule().getMatchingPattern());
            detectionRuleJson.put("caseSensitive",
                            detectedApplication.getApplicationDetectionRule().isCaseSensitive());
            detectionRuleJson.put("applicationMatchTarget",
                            detectedApplication.getApplicationDetectionRule().getApplicationMatchTarget().toString());
            detectionRuleJson.put("matcher",
                            detectedApplication.getApplicationDetectionRule().getApplicationDetectionMatcher().toString());
            json.put("detectionRule", detectionRuleJson);
        }

        final StringWriter stringWriter = new StringWriter();

        // Serializing into a string first makes the full body available, so its length can be set
        // before anything is written.
        json.writeJSONString(stringWriter);
        String responseBody = stringWriter.toString();
        // The content length is a char count, which equals the byte count only for single-byte
        // content such as ASCII.
        response.setResponseContentLength(responseBody.length());

        IOUtils.writeSafe(response.getResponseWriter(), responseBody, debug, "handleJavaScriptDebugInfoRequest");
        // Returns true whatever writeSafe reports, unlike the disabled branch, which passes
        // writeSafe's result back.
        return true;
    }


}
