/*
 * Carries out the synchronous OkHttp tracing steps on the per-tag HttpSensorState.
 * RealCallExecuteEnter resets the state, applies the URI filter and the sub-path start, and
 * creates the attachment. RealCallExecuteInsertLink stores the serialized tracing link.
 * RequestHeadersExit injects that link, but only while the HttpCodecWriteRequestHeaders enter/exit
 * pair marks the codec as writing headers. RealCallExecuteExit or RealCallExecuteException then
 * clear the attachment and link. OkHttp objects are reached only through the reflective
 * OkHttpChainSpecs chains.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.MalformedURLException;
import java.net.URL;

public class OkHttpIntrospection {
    public OkHttpIntrospection() {
    }

    public IntrospectionResult RealCallExecuteEnter(TraceTag tag, int serialNo, Object thisCall) throws MalformedURLException {
        ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        String urlString = OkHttpChainSpecs.RealCall.URL.eval(String.class, invoker, thisCall);
        // The URL chain yields null when any step cannot be resolved. The call is then skipped
        // before the state is touched, so the previous state is not reset.
        if (urlString == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: urlString is null");
            }
            return IntrospectionResult.OFF;
        }

        HttpSensorState state = HttpSensor.getState(tag);
        // Reset happens before the filter check, so a suppression flag left by an earlier call on
        // this tag does not leak into this one.
        state.reset();

        if (!HttpIntrospection.isURIIncluded(urlString)) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !isURIIncluded");
            }
            // The recorded suppression is what makes RequestHeadersExit skip header injection for
            // this call.
            state.setSuppressedByURIFilter(true);
            return IntrospectionResult.OFF;
        }

        // make sure a sub path is started for `tag`
        if (!tag.ensureSubPathIsStarted(HttpSensor.get(), serialNo)) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !tag.ensureSubPathIsStarted");
            }
            return IntrospectionResult.OFF;
        }

        // Parsing happens only after the filter and sub-path checks pass. A malformed URL throws
        // MalformedURLException out to the caller after the sub path is already started.
        URL url = new URL(urlString);
        String method = OkHttpChainSpecs.RealCall.METHOD.eval(String.class, invoker, thisCall);
        state.createAttachment(tag, serialNo, method, url);

        return IntrospectionResult.ON;
    }

    public void RealCallExecuteInsertLink(TraceTag tag) {
        HttpSensorState state = HttpSensor.getState(tag);
        // The stored link is the value RequestHeadersExit writes into the outgoing headers; it
        // stays set until exit or exception clears it.
        state.serializedLink = DistributedTracingHeaders.insertSyncLink(tag, 1, Agent.getConfig().getTraceSettings(HttpSensor.get()));
    }

    public void RealCallExecuteExit(TraceTag tag, Object returnResponse) {
        HttpSensorState state = HttpSensor.getState(tag);

        ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();

        int code = OkHttpChainSpecs.Response.CODE.eval(int.class, invoker, returnResponse);
        state.setResponseCode(code);

        Object headers = OkHttpChainSpecs.Response.HEADERS.eval(Object.class, invoker, returnResponse);
        // OkHttpHeadersAccessor rejects null, so header and response-tagging capture are skipped
        // when the headers field cannot be read.
        if (headers != null) {
            HttpSensorConfig config = HttpSensor.get().getConfig();

            // extract response header capture
            OkHttpHeadersAccessor responseHeaderAccessor = new OkHttpHeadersAccessor(headers);
            state.setResponseHeader(HttpIntrospection.capture(config.getResponseHeaderNamesToCapture(), responseHeaderAccessor));

            if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
                ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(tag, HttpSensor.get(), responseHeaderAccessor);
            }
        }

        // Clearing attachment and link ensures a later call on the same tag does not reuse this
        // request's link.
        state.clearAttachment();
        state.serializedLink = null;
    }

    public void RealCallExecuteException(long sensors, TraceTag tag) {
        HttpSensorState state = HttpSensor.getState(tag);
        state.clearAttachment();
        state.serializedLink = null;
    }

    public IntrospectionResult HttpCodecWriteRequestHeadersEnter(TraceTag tag) {
        HttpSensorState state = HttpSensor.getState(tag);
        // Opens the window in which RequestHeadersExit injects headers, so header reads outside
        // the codec's write step are left unchanged.
        state.insideHttpCodecWriteRequestHeaders = true;
        return IntrospectionResult.ON;
    }

    public void HttpCodecWriteRequestHeadersExit(TraceTag tag) {
        HttpSensorState state = HttpSensor.getState(tag);
        state.insideHttpCodecWriteRequestHeaders = false;
    }

    public Object RequestHeadersExit(TraceTag tag, Object returnHeaders) throws Exception {
        // A one-element array lets the anonymous HeaderSetter replace the headers object while the
        // variable itself stays final.
        final Object[] newReturnHeaders = new Object[]{returnHeaders};
        HttpSensorState state = HttpSensor.getState(tag);

        // Injection happens only while the codec write-headers window is open, and after a filter
        // check and a link are in place.
        if (!state.insideHttpCodecWriteRequestHeaders) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !insideHttpCodecWriteRequestHeaders");
            }
            return returnHeaders;
        }

        if (state.isSuppressedByURIFilter()) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: isSuppressedByURIFilter");
            }
            return returnHeaders;
        }

        DistributedTracingHeaders headerValue = state.serializedLink;
        if (headerValue == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: serializedLink is null");
            }
            return returnHeaders;
        }

        final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();

        headerValue.setHttpHeaders(HttpSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
            @Override
            public void setHeader(String key, String value) throws Exception {
                // Each header set builds a new headers object through newBuilder, set and build on
                // the latest result. A null result keeps the previous object, so one failed set
                // does not lose earlier headers.
                Object newHeaders = OkHttpChainSpecs.Headers.ADD_HEADER.eval(Object.class, invoker, newReturnHeaders[0], key, value);
                if (newHeaders != null) {
                    newReturnHeaders[0] = newHeaders;
                }
            }
        }, new OkHttpHeadersAccessor(newReturnHeaders[0]));
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "headers: " + returnHeaders);
            Logger.logDebug("httpclient", "new headers: " + newReturnHeaders[0]);
        }
        // set the rest of the captured headers
        HttpSensorConfig config = HttpSensor.get().getConfig();

        // extract request headers capture
        state.setRequestHeader(HttpIntrospection.capture(config.getRequestHeaderNamesToCapture(), new OkHttpHeadersAccessor(returnHeaders)));
        // Request headers are captured from returnHeaders as received, before injection. The
        // returned value is the original object when no header was set.
        return newReturnHeaders[0];
    }
}
