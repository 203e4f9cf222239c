/*
 * Continues a distributed trace for a message by reading Dynatrace tag values from the message
 * assembly's local environment and starting a sub-path linked to them. PropagateMessage stops
 * early when the tag's sub-path is already started. Otherwise it asks
 * getTracingHeadersFromLocalEnvironment, which uses the sensor's reflective invoker to walk from
 * the local environment to its root element and look up the three Variables/Dynatrace entries.
 * Headers come back only when a forward tag is present, or both traceparent and tracestate are.
 * Every other outcome yields OFF, and ON means the sub-path was started.
 */
package com.dynatrace.agent.introspection.mb;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public final class MbIntrospection {

    public IntrospectionResult PropagateMessage(final TraceTag tag, final int serialNo, final Object messageAssembly) throws Exception {
        // A sub-path already started on this tag is not started again. Returning OFF leaves the
        // existing one as it is.
        if (tag.isSubPathStarted()) {
            if (DebugFlags.debugMbIntrospectionJava) {
                Logger.logDebug("mb        ", Logger.Padding.ABORT, "Path is already started");
            }
            return IntrospectionResult.OFF;
        }
        final DistributedTracingHeaders tracingHeaders = getTracingHeadersFromLocalEnvironment(messageAssembly);
        // Null means there was no usable tag data, so the message is handled without linking to an
        // upstream trace.
        if (tracingHeaders == null) {
            return IntrospectionResult.OFF; // -> no need to start sub path
        }

        if (!tag.startSubPathWithUplink(MbSensor.get(), serialNo, tracingHeaders)) {
            if (DebugFlags.debugMbIntrospectionJava) {
                Logger.logDebug("mb        ", Logger.Padding.ABORT, "startSubPathWithUplink returned false");
            }
            return IntrospectionResult.OFF;
        }
        return IntrospectionResult.ON;
    }

    private static DistributedTracingHeaders getTracingHeadersFromLocalEnvironment(Object messageAssembly) throws Exception {
        final ReflectiveInvoker invoker = MbSensor.get().getReflectiveInvoker();
        final Object localEnvironment = invoker.invokeGetter(Object.class, messageAssembly, "getLocalEnvironment");
        final Object rootElement = invoker.invokeGetter(Object.class, localEnvironment, "getRootElement");
        // The lookup method is resolved once from the root element and reused for all three paths
        // below.
        final MethodAccessorInterface<Object> getFirstElementByPath = invoker.getMethod(Object.class, rootElement, "getFirstElementByPath", String.class);

        String forwardtag = null;
        String tracestate = null;
        String traceparent = null;

        final Object tagElement = getFirstElementByPath.invoke("Variables/Dynatrace/forwardtag");
        final Object stateElement = getFirstElementByPath.invoke("Variables/Dynatrace/tracestate");
        final Object parentElement = getFirstElementByPath.invoke("Variables/Dynatrace/traceparent");

        // This returns early only when all three elements are absent. A partial set continues, and
        // the value checks further down decide.
        if (tagElement == null && parentElement == null && stateElement == null) {
            if (DebugFlags.debugMbIntrospectionJava) {
                Logger.logDebug("mb        ", Logger.Padding.ABORT, "No Dynatrace tag elements in local environment");
            }
            return null;
        }

        if (tagElement != null) {
            forwardtag = invoker.invokeGetter(String.class, tagElement, "getValueAsString");
        }
        if (parentElement != null) {
            traceparent = invoker.invokeGetter(String.class, parentElement, "getValueAsString");
        }
        if (stateElement != null) {
            tracestate = invoker.invokeGetter(String.class, stateElement, "getValueAsString");
        }

        if (DebugFlags.debugMbIntrospectionJava) {
            Logger.logDebug("mb        ", "  Tag information in local environment:");
            Logger.logDebugF("mb        ", "      tracestate: %s", tracestate);
            Logger.logDebugF("mb        ", "      traceparent: %s", traceparent);
            Logger.logDebugF("mb        ", "      forwardtag: %s", forwardtag);
        }

        // A forward tag on its own is enough. Without it, traceparent and tracestate are both
        // required, so traceparent alone returns null. An empty string counts the same as a
        // missing value.
        if (StringUtils.isNullOrEmpty(forwardtag) && (StringUtils.isNullOrEmpty(traceparent) || StringUtils.isNullOrEmpty(tracestate))) {
            if (DebugFlags.debugMbIntrospectionJava) {
                Logger.logDebug("mb        ", Logger.Padding.ABORT, "Not starting subpath, tag information in local environment is insufficient");
            }
            return null;
        }

        return new DistributedTracingHeaders(forwardtag, traceparent, tracestate);
    }

}
