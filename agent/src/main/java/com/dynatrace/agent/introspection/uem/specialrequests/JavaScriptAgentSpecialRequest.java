/*
 * Serves the JavaScript agent script for a parsed agent request. It picks the bootstrap loader,
 * the unminified debug agent, or the minified agent in gzip or plain form from the configuration
 * manager. The script is then sent with cache headers and a 200 status, or answered with a 304
 * when the browser sends If-Modified-Since, or sent as a 204 empty body under a debugging switch.
 * When no usable script is obtained, the handler sets a 500 or 400 status with an empty
 * text/javascript body. Each of these outcomes increments a matching counter in RUMStatistics, and
 * setCacheHeaders turns an hour count into Expires and Cache-Control values.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.HttpDateFormat;
import com.dynatrace.agent.introspection.uem.RUMStatistics;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.jsagent.JavaScriptAgentRequest;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

public class JavaScriptAgentSpecialRequest extends AbstractSpecialRequest {

    /**
     * The parsed request; its minified, bootstrap, feature hash and version values decide every
     * branch below.
     */
    private final JavaScriptAgentRequest jsAgentRequest;

    protected JavaScriptAgentSpecialRequest(UemServletRequestWrapperInterface request, UemState state, JavaScriptAgentRequest jsAgentRequest) {
        super(request, state);
        this.jsAgentRequest = jsAgentRequest;
    }


    @Override
    protected boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        // Both a null request and an invalid one return false without setting a status; only the
        // invalid case counts a 4xx response.
        if (jsAgentRequest == null) {
            /* should not happen */
            return false;
        }

        if (!jsAgentRequest.isValid()) {
            RUMStatistics.get().incAgentResponse4xxCount();
            return false;
        }

        if (debug) {
            Logger.logDebugF("uem       ", "JavaScript agent request - URI '%s'", request.getUemAttribute().requestURL.getPath());
        }


        // The wildcard CORS header is added only when the configuration enables cross-origin agent
        // download.
        if (request.getUemConfiguration().jsAgentCorsDownloadEnabled) {
            response.setResponseHeader("Access-Control-Allow-Origin", "*");
        }

        byte[] javaScriptAgent = null;
        String acceptEncodingHeader = request.getRequestHeader("Accept-Encoding");
        // Gzip needs all of these: a minified request, compression enabled in the configuration,
        // and an Accept-Encoding header containing "gzip" as a substring. The unminified debug
        // agent is therefore never gzipped.
        final boolean gzipped = jsAgentRequest.isMinified() && getState().getUemConfig().isSendJavaScriptAgentCompressed() &&
                acceptEncodingHeader != null && acceptEncodingHeader.indexOf("gzip") > -1;

        if (gzipped) {
            // The encoding header is set before the script is chosen, and it stays set on the 304
            // and error paths too; the same flag is passed to the bootstrapper.
            response.setResponseHeader("Content-Encoding", "gzip");
        }

        // debugging option: send an empty agent
        if (getState().debuggingState != null && getState().debuggingState.isDebugSendEmptyJavaScriptAgent) {
            // A zero-length array; this is the only case where an empty script still counts as
            // sendable below.
            javaScriptAgent = new byte[0];

            // bootstrap
        } else if (jsAgentRequest.isBootstrap()) {
            // we will send the bootstrap loader
            if (debug && acceptEncodingHeader != null) {
                Logger.logDebugF("uem       ", "JavaScript bootstrap agent request - Accept-Encoding header : '%s'", acceptEncodingHeader);
            }
            String bootstrapId = UemUtils.getBootstrapId(request);
            javaScriptAgent = UemConfigurationManager.instance().getAssembledJsAgentBootstrapper(
                  bootstrapId, !jsAgentRequest.isMinified(), gzipped, request.getUemAttribute());
        }
        // normal request
        else {

            final String featureHash = jsAgentRequest.getFeatureHash();
            final long version = jsAgentRequest.determineJsAgentVersion(getState().getUemConfig(),
                    UemConfigurationManager.instance().getJavaScriptAgentHandler(), debug);

            // no feature hash in the request
            if (featureHash == null) {
                // Processing continues after this, so any status set further down replaces the
                // 400.
                response.setResponseStatus(400);
                RUMStatistics.get().incAgentResponse4xxCount();
            }

            // debug javascript agent
            if (!jsAgentRequest.isMinified()) {
                javaScriptAgent = UemConfigurationManager.instance().getDebugJavaScriptAgent(version, featureHash, request.getUemAttribute());
            }

             // this is the normal UEM agent
            else {
                if (debug && acceptEncodingHeader != null) {
                    Logger.logDebugF("uem       ", "JavaScript agent request - Accept-Encoding header : '%s'", acceptEncodingHeader);
                }
                // we will send gzip compressed agent (if it was requested)
                if (gzipped) {
                    javaScriptAgent = UemConfigurationManager.instance().getGzippedJavaScriptAgent(version, featureHash, request.getUemAttribute());
                }
                // normal agent
                else {
                    javaScriptAgent = UemConfigurationManager.instance().getMinifiedJavaScriptAgent(version, featureHash, request.getUemAttribute());
                }
            }
        }


        // send js Agent
        // isDebugSendEmptyJavaScriptAgent == true -> send empty file
        final boolean isDebugSendEmptyJavaScriptAgent = getState().debuggingState != null && getState().debuggingState.isDebugSendEmptyJavaScriptAgent;
        // A script is sendable when the bytes are non-empty, or when they are empty because of the
        // debugging switch.
        if (javaScriptAgent != null && (isDebugSendEmptyJavaScriptAgent || javaScriptAgent.length > 0)) {
            // handle HTTP 304 Not modified response
            if (request.getRequestHeader("If-Modified-Since") != null) {
                if (debug) {
                    Logger.logDebug("uem       ", "Sending JavaScript agent to browser (304)");
                }
                response.setResponseStatus(304);
                setCacheHeaders(response, 8760, false);
                RUMStatistics.get().incAgentResponse304Count();
                return true;
            }

            // send JavaScript agent to browser
            if (debug) {
                Logger.logDebug("uem       ", "Sending JavaScript agent to browser (200)");
            }

            response.setResponseContentType("text/javascript; charset=utf-8");
            response.setResponseHeader("Vary", "Accept-Encoding");

            // The bootstrap loader is cached for one week (168 hours, 604800 seconds), the agent
            // for one year (8760 hours, 31536000 seconds).
            if (jsAgentRequest.isBootstrap()) {
                setCacheHeaders(response, 168, true);
            } else {
                setCacheHeaders(response, 8760, true);
            }

            // The length comes from the byte array, so it is 0 for the empty debug script.
            response.setResponseContentLength(javaScriptAgent.length);

            // send empty response with 204 (no content)
            if (getState().debuggingState != null && getState().debuggingState.isDebugSendEmptyJavaScriptAgent) {
                // This replaces the Cache-Control value set by setCacheHeaders just above, so the
                // empty script is not cached.
                response.setResponseHeader("Cache-Control", "no-cache");
                response.setResponseStatus(204);
                RUMStatistics.get().incAgentResponse204Count();
            }

            // normal response with 200 (OK)
            else {
                response.setResponseStatus(200);
                RUMStatistics.get().incAgentResponse200Count();
            }

            IOUtils.writeSafe(response.getResponseOutputStream(), javaScriptAgent, debug, "handleJavaScriptAgentRequest");
            return true;
        }

        // This point is reached only with null bytes, or empty bytes without the debugging switch.
        // A requested version the handler does not know gives 500; a known version that produced
        // no script ends in 400.
        if (!UemConfigurationManager.instance().getJavaScriptAgentHandler().hasVersion(jsAgentRequest.getVersion())) {
            response.setResponseStatus(500);
            RUMStatistics.get().incAgentResponse500Count();
            response.setResponseContentType("text/javascript; charset=utf-8");
            response.setResponseContentLength(0);
        } else if (javaScriptAgent != null && javaScriptAgent.length != 0) {
            response.setResponseStatus(500);
            RUMStatistics.get().incAgentResponse500Count();
            response.setResponseContentType("text/javascript; charset=utf-8");
            response.setResponseContentLength(0);
        } else {
            response.setResponseStatus(400);
            RUMStatistics.get().incAgentResponse4xxCount();
            response.setResponseContentType("text/javascript; charset=utf-8");
            response.setResponseContentLength(0);
        }
        return true;
    }

    /**
     * Set Cache-Control and Expires header for JS-Agent delivery based on the
     * given expiry
     *
     * @param expiresInHours
     *            is the duration for which the response should be cached, in
     *            hours
     * @param needLastModified
     *            if true, a Last-Modified header is set
     */
    private void setCacheHeaders(UemServletResponseWrapperInterface response, int expiresInHours, boolean needLastModified) throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Example: 8760 hours times 3600 gives 31,536,000 seconds. Casting to long before
        // multiplying by 1000 keeps the 31,536,000,000 millisecond offset from overflowing int.
        final int expiresInSeconds = expiresInHours * 60 * 60;
        String date = HttpDateFormat.format(new Date(System.currentTimeMillis() + ((long) expiresInSeconds) * 1000L));

        // isDebugSendEmptyJavaScriptAgent == true -> no Expires and Last-Modified headers
        final boolean isDebugSendEmptyJavaScriptAgent = getState().debuggingState != null && getState().debuggingState.isDebugSendEmptyJavaScriptAgent;
        // Under the empty-agent debugging switch only Cache-Control is set; Expires and
        // Last-Modified are both left out.
        if (!isDebugSendEmptyJavaScriptAgent) {
            response.setResponseHeader("Expires", date);
        }
        if (jsAgentRequest.isBootstrap()) {
            response.setResponseHeader("Cache-Control", String.format("public, max-age=%d", expiresInSeconds));
        } else {
            // Only the non-bootstrap agent is marked immutable.
            response.setResponseHeader("Cache-Control", String.format("public, max-age=%d, immutable", expiresInSeconds));
        }
        if (needLastModified && !isDebugSendEmptyJavaScriptAgent) {
            // The Last-Modified value is fixed, the same on every response.
            response.setResponseHeader("Last-Modified", "Wed, 03 Mar 2010 07:01:40 GMT");
        }
    }
}
