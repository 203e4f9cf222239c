/*
 * Traces OkHttp asynchronous calls across the threads they pass through. At enqueue,
 * RealCallEnqueueEnter filters by URL and starts a subpath. RealCallEnqueueInsertLink then builds
 * and starts an AsyncHttpApiCall and stores it in MAP under the response callback. When the
 * dispatcher runs the call, AsyncCallExecuteEnter finds the same entry through the AsyncCall's
 * callback and copies its link and attachment into the tag's state, and AsyncCallExecuteExit
 * clears them again. The callback hooks remove the entry and record either the response code and
 * headers or the failure, then start a subpath for the callback's work. MAP is static, shared by
 * all threads, and every access synchronizes on it.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.WeakIdentityHashMap;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.MalformedURLException;
import java.net.URL;

public class OkHttpAsyncIntrospection {

    /**
     * Carries the attachment built at enqueue time, so later hooks on other threads can add the
     * response data to it.
     */
    static class AsyncHttpApiCall extends AsyncApiCallWithDistributedTracingHeaders {

        public AsyncHttpApiCall(Sensor sensor, long methodHash) {
            super(sensor, methodHash);
        }

        /**
         * Assigned only after prepare succeeds, so every call stored in MAP has one.
         */
        private AttachmentBuilder attachment;
    }

    public static final LazyMethodHash ASYNC_METHODHASH = new LazyMethodHash("OK HTTP client",
        "Outgoing web request");

    /**
     * Links each response callback to its started call, from enqueue until the callback's
     * onResponse or onFailure hook removes it.
     */
    private static final WeakIdentityHashMap<Object, AsyncHttpApiCall> MAP = new WeakIdentityHashMap<Object, AsyncHttpApiCall>();

    /**
     * Returns ON only when the URL can be read, passes the inclusion filter and the subpath is
     * started; every skip returns OFF.
     */
    public IntrospectionResult RealCallEnqueueEnter(TraceTag tag, int serialNo, Object thisCall) {
        ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        String urlString = OkHttpChainSpecs.RealCall.URL.eval(String.class, invoker, thisCall);
        if (urlString == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: urlString is null");
            }
            return IntrospectionResult.OFF;
        }

        HttpSensorState state = HttpSensor.getState(tag);

        // The reset comes after the null-URL check but before the inclusion check, so excluded
        // requests also clear leftover state on this tag.
        state.reset();

        if (!HttpIntrospection.isURIIncluded(urlString)) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !isURIIncluded");
            }
            return IntrospectionResult.OFF;
        }

        if (!tag.ensureSubPathIsStarted(HttpSensor.get(), serialNo)) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !tag.ensureSubPathIsStarted");
            }
            return IntrospectionResult.OFF;
        }
        return IntrospectionResult.ON;
    }

    /**
     * If the URL string is malformed, new URL throws MalformedURLException before any call is
     * created or registered. If prepare fails, nothing is stored, and later lookups for this
     * callback get null.
     */
    public void RealCallEnqueueInsertLink(TraceTag tag, Object thisCall, Object responseCallback)
            throws MalformedURLException {
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "responseCallback: " + Reflection.getObjectId(responseCallback));
        }

        ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        String urlString = OkHttpChainSpecs.RealCall.URL.eval(String.class, invoker, thisCall);
        if (urlString == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: urlString is null");
            }
            return;
        }
        URL url = new URL(urlString);
        String method = OkHttpChainSpecs.RealCall.METHOD.eval(String.class, invoker, thisCall);
        AsyncHttpApiCall asyncCall = new AsyncHttpApiCall(HttpSensor.get(), ASYNC_METHODHASH.get());
        if (asyncCall.prepare(tag)) {
            AttachmentBuilder attachment = HttpSensorState.createAttachment(
                asyncCall.getSyntheticPath(), asyncCall.getSerialNo(), method, url);
            // The attachment is set and the call started before the put. Any thread that reads the
            // entry under the same lock therefore sees a complete call.
            asyncCall.attachment = attachment;
            asyncCall.start();
            synchronized (MAP) {
                MAP.put(responseCallback, asyncCall);
            }
            // Fetched here only for the debug log below.
            DistributedTracingHeaders serializedLink = asyncCall.getSerializedLinkToServer();
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.INFO, "Async serialized link: " + serializedLink);
            }
        }
    }

    /**
     * Runs where the AsyncCall executes. Its callback is the object registered at enqueue, so the
     * lookup joins the two threads. Returns OFF when no callback can be read or no entry exists.
     */
    public IntrospectionResult AsyncCallExecuteEnter(TraceTag tag, Object thisAsyncCall) {

        ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        Object responseCallback = OkHttpChainSpecs.RealCall.AsyncCall.CALLBACK.eval(Object.class, invoker,
            thisAsyncCall);
        if (responseCallback == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: responseCallback is null");
            }
            return IntrospectionResult.OFF;
        }

        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "responseCallback in execute: "
                    + Reflection.getObjectId(responseCallback));
        }
        AsyncHttpApiCall asyncApi;
        synchronized (MAP) {
            // Uses get rather than remove, because the entry must survive until the callback hook
            // consumes it.
            asyncApi = MAP.get(responseCallback);
        }
        if (asyncApi == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: asyncApi is null");
            }
            return IntrospectionResult.OFF;
        }

        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "serializedLink in execute: "
                    + asyncApi.getSerializedLinkToServer());
        }
        HttpSensorState state = HttpSensor.getState(tag);
        state.serializedLink = asyncApi.getSerializedLinkToServer();
        state.setAttachment(asyncApi.attachment);
        return IntrospectionResult.ON;
    }

    /**
     * Clears the link and attachment, so they do not stay on this tag for work that follows the
     * call.
     */
    public void AsyncCallExecuteExit(TraceTag tag) {
        HttpSensorState state = HttpSensor.getState(tag);
        state.serializedLink = null;
        state.clearAttachment();
    }

    /**
     * Removes the entry, so each registered call is consumed at most once; an unregistered
     * callback yields a null call. If anything throws, the exception is logged, rethrown when
     * IntrospectionBase requires it, and otherwise this sensor is dropped from the returned
     * sensors value.
     */
    public long CallbackOnResponseEnter(long sensors, Object tagO, int serialNo,
            Object thisCallback, Object response) {
        try {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.INFO,
                    "thisCallback: " + Reflection.getObjectId(thisCallback));
            }

            AsyncHttpApiCall asyncApi;
            synchronized (MAP) {
                asyncApi = MAP.remove(thisCallback);
            }

            return OkHttpAsyncIntrospectionWrapper.CallbackOnResponseEnterStartSubPath(
                    sensors, tagO, serialNo, asyncApi, response);

        } catch (Exception e) {
            HttpSensor.get().logException(Logger.LogLevel.WARNING, "httpclient", e);
            IntrospectionBase.rethrowIfNecessary(e);
            return HttpSensor.get().removeFrom(sensors);
        }
    }

    /**
     * Without an attachment it returns OFF without ending the call or starting a subpath.
     */
    public IntrospectionResult CallbackOnResponseEnterStartSubPath(TraceTag tag, int serialNo,
            AsyncHttpApiCall asyncApi, Object response) {

        AttachmentBuilder attachment = asyncApi.attachment;
        if (attachment == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: attachment is null");
            }
            return IntrospectionResult.OFF;
        }

        ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        int code = OkHttpChainSpecs.Response.CODE.eval(int.class, invoker, response);
        HttpSensorState.setResponseCode(attachment, code);

        // If no headers object can be read, only the response code is recorded.
        Object headers = OkHttpChainSpecs.Response.HEADERS.eval(Object.class, invoker, response);
        if (headers != null) {
            OkHttpHeadersAccessor responseHeaderAccessor = new OkHttpHeadersAccessor(headers);

            HttpSensorConfig config = HttpSensor.get().getConfig();

            HttpSensorState.setResponseHeader(
                attachment,
                HttpIntrospection.capture(config.getResponseHeaderNamesToCapture(), responseHeaderAccessor));

            if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
                ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(
                    asyncApi.getSyntheticPath(), HttpSensor.get(), responseHeaderAccessor);
            }
        }

        // The call is ended before the subpath starts. The result is ON only when startSubPath
        // succeeds.
        asyncApi.end();
        return asyncApi.startSubPath(tag, serialNo) ? IntrospectionResult.ON
            : IntrospectionResult.OFF;
    }

    public long CallbackOnFailureEnter(long sensors, Object tagO, int serialNo,
            Object thisCallback, Throwable t) {
        try {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.INFO,
                    "thisCallback: " + Reflection.getObjectId(thisCallback));
                Logger.logDebug("httpclient", Logger.Padding.INFO,
                    "Throwable: " + t + " id: " + Reflection.getObjectId(t));
            }

            AsyncHttpApiCall asyncApi;
            synchronized (MAP) {
                asyncApi = MAP.remove(thisCallback);
            }

            return OkHttpAsyncIntrospectionWrapper.CallbackOnFailureEnterStartSubPath(
                    sensors, tagO, serialNo, asyncApi, t);

        } catch (Exception e) {
            HttpSensor.get().logException(Logger.LogLevel.WARNING, "httpclient", e);
            IntrospectionBase.rethrowIfNecessary(e);
            return HttpSensor.get().removeFrom(sensors);
        }
    }

    /**
     * The failure path records t on the call in place of a response code and headers, then starts
     * the subpath the same way as the success path.
     */
    public IntrospectionResult CallbackOnFailureEnterStartSubPath(TraceTag tag, int serialNo,
            AsyncHttpApiCall asyncApi, Throwable t) {
        asyncApi.exception(t);
        return asyncApi.startSubPath(tag, serialNo) ? IntrospectionResult.ON
            : IntrospectionResult.OFF;
    }
}
