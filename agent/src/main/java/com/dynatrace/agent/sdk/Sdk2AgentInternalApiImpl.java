/*
 * Forwards calls from the OneAgent SDK into the agent's own implementation objects. The handles
 * that cross this boundary are all typed Object, so every public method first checks its handle
 * with instanceof against the agent type it needs. It then casts and delegates the call, and
 * returns whatever the delegate returns. A handle of the wrong type, null included, is reported at
 * debug level only when debugging is enabled, and the method yields null, false or nothing. Any
 * Exception from the delegate is caught and logged at WARNING with the current trace tag, so it
 * never reaches the SDK caller. The class has no fields; all shared state sits in the sensors'
 * get() instances, DebugFlags and TraceTagStorage.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.ProtobufEnums;

import java.util.Map;

/**
 * Stateless adapter with one public method per SDK operation, so one instance can serve any number
 * of callers and threads. Each method follows the same skeleton: type check, cast, delegate, catch
 * Exception and log. Only Exception subclasses are caught. An Error thrown by a delegate, such as
 * OutOfMemoryError, still propagates to the caller.
 */
public final class Sdk2AgentInternalApiImpl {
    /**
     * Debug output for the checks that have no sensor of their own. Callers guard it with
     * DebugFlags.debugOneAgentSdkJava, so the message string is only built when that flag is set.
     * It uses the same fixed tag as the direct Logger call in
     * oneAgentSDK_getCurrentTraceAndSpanId.
     */
    private void logDebug(String msg) {
        Logger.logDebug("sdk       ", msg);
    }

    /**
     * Creates a new OneAgentSdkImpl on every call, with no caching or sharing. Its static return
     * type is Object, yet this is the only kind of object the oneAgentSDK_ methods below accept as
     * sdkImpl. A handle of any other type takes their error path.
     */
    public Object oneAgentSDKFactory_createSDK() {
        return new OneAgentSdkImpl();
    }

    /**
     * Starts tracing of an outgoing remote call and returns the delegate's tracer object
     * unchanged. It returns null if sdkImpl is not an OneAgentSdkImpl or if anything inside the
     * try throws.
     */
    public Object oneAgentSDK_traceOutgoingRemoteCall(Object sdkImpl, String serviceMethod, String serviceName,
        String serviceEndpoint, int callChannelType, String callChannelEndpoint) {
        // instanceof is false for null, so a null handle takes this branch as well and is logged
        // as "got unexpected object: null" instead of causing a NullPointerException.
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            // The isDebug check comes first so that the string concatenation, which calls toString
            // on the handle, only runs when debug logging is on for this sensor.
            if (OutgoingRemoteCallSensor.get().isDebug()) {
                OutgoingRemoteCallSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                // The int channel type is converted by fromSdkStubConstant inside the try. An
                // exception from that conversion is therefore caught and logged like one from the
                // delegate, and the caller gets null.
                return ((OneAgentSdkImpl)sdkImpl).traceOutgoingRemoteCall(serviceMethod, serviceName, serviceEndpoint,
                    ProtobufEnums.CallChannelType.fromSdkStubConstant(callChannelType), callChannelEndpoint);
            } catch (Exception e) {
                // The label "traceOutgoingRemoteCall" names the failed operation in the warning,
                // and the trace tag attaches whatever TraceTagStorage currently holds for context.
                OutgoingRemoteCallSensor.get().logException(Logger.LogLevel.WARNING, "traceOutgoingRemoteCall", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Same pattern for an incoming remote call. The three strings pass through in the same order,
     * and no channel type is involved. It returns null on a wrong handle or on any Exception.
     */
    public Object oneAgentSDK_traceIncomingRemoteCall(Object sdkImpl, String serviceMethod, String serviceName,
        String serviceEndpoint) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (IncomingRemoteCallSensor.get().isDebug()) {
                IncomingRemoteCallSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceIncomingRemoteCall(serviceMethod, serviceName, serviceEndpoint);
            } catch (Exception e) {
                IncomingRemoteCallSensor.get().logException(Logger.LogLevel.WARNING, "traceIncomingRemoteCall", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Asks the SDK implementation for an in-process link object and returns it as is. The caller
     * receives null both for a wrong handle and for a failure, so the two cases cannot be told
     * apart.
     */
    public Object oneAgentSDK_createInProcessLink(Object sdkImpl) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (InProcessLinkingSensor.get().isDebug()) {
                InProcessLinkingSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).createInProcessLink();
            } catch (Exception e) {
                InProcessLinkingSensor.get().logException(Logger.LogLevel.WARNING, "createInProcessLink", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * inprocessLinkId is not type-checked here. It is handed unchanged to
     * OneAgentSdkImpl.traceInProcessLink, which decides what to do with it. Only sdkImpl goes
     * through the instanceof guard.
     */
    public Object oneAgentSDK_traceInProcessLink(Object sdkImpl, Object inprocessLinkId) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (InProcessLinkingSensor.get().isDebug()) {
                InProcessLinkingSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceInProcessLink(inprocessLinkId);
            } catch (Exception e) {
                InProcessLinkingSensor.get().logException(Logger.LogLevel.WARNING, "traceInProcessLink", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Begins tracing the receipt of an incoming message. The vendor, destination and endpoint
     * strings pass through in order, and callChannelType is converted inside the try as in
     * oneAgentSDK_traceOutgoingRemoteCall.
     */
    public Object oneAgentSDK_traceIncomingMessageReceive(Object sdkImpl, String vendorName, String destinationName,
        String destinationType, int callChannelType, String endpoint) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (InProcessLinkingSensor.get().isDebug()) {
                InProcessLinkingSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceIncomingMessageReceive(vendorName, destinationName,
                    destinationType, ProtobufEnums.CallChannelType.fromSdkStubConstant(callChannelType), endpoint);
            } catch (Exception e) {
                InProcessLinkingSensor.get().logException(Logger.LogLevel.WARNING, "traceIncomingMessageReceive", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Same shape as the receive variant but delegates to traceIncomingMessageProcess. Both take an
     * identical parameter list, so which one the SDK calls alone decides receive versus process
     * tracing.
     */
    public Object oneAgentSDK_traceIncomingMessageProcess(Object sdkImpl, String vendorName, String destinationName,
        String destinationType, int callChannelType, String endpoint) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (InProcessLinkingSensor.get().isDebug()) {
                InProcessLinkingSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceIncomingMessageProcess(vendorName, destinationName,
                    destinationType, ProtobufEnums.CallChannelType.fromSdkStubConstant(callChannelType), endpoint);
            } catch (Exception e) {
                InProcessLinkingSensor.get().logException(Logger.LogLevel.WARNING, "traceIncomingMessageProcess", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Starts tracing of an outgoing message with the same parameter list as the incoming variants.
     * It returns the delegate's tracer, or null on a wrong handle or failure.
     */
    public Object oneAgentSDK_traceOutgoingMessage(Object sdkImpl, String vendorName, String destinationName,
        String destinationType, int callChannelType, String endpoint) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (InProcessLinkingSensor.get().isDebug()) {
                InProcessLinkingSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceOutgoingMessage(vendorName, destinationName, destinationType,
                    ProtobufEnums.CallChannelType.fromSdkStubConstant(callChannelType), endpoint);
            } catch (Exception e) {
                InProcessLinkingSensor.get().logException(Logger.LogLevel.WARNING, "traceOutgoingMessage", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * First of three overloads that attach a custom attribute to the current request. Java picks
     * the overload from the static type of value at the call site, for example 5L selects the long
     * version and 5.0 the double version. The method is void, so a wrong handle or a failure
     * leaves no trace for the caller except the log.
     */
    public void oneAgentSDK_addCustomRequestAttribute(Object sdkImpl, final String name, final String value) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (SCAVSensor.get().isDebug()) {
                SCAVSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
        } else {
            // Any Exception from the delegate is logged and swallowed. The attribute is simply not
            // recorded, and the calling application continues undisturbed.
            try {
                ((OneAgentSdkImpl)sdkImpl).addCustomRequestAttribute(name, value);
            } catch (Exception e) {
                SCAVSensor.get().logException(Logger.LogLevel.WARNING, "addCustomRequestAttribute", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * long overload of the custom request attribute. It forwards to the matching long overload of
     * OneAgentSdkImpl.addCustomRequestAttribute.
     */
    public void oneAgentSDK_addCustomRequestAttribute(Object sdkImpl, String name, long value) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (SCAVSensor.get().isDebug()) {
                SCAVSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
        } else {
            try {
                ((OneAgentSdkImpl)sdkImpl).addCustomRequestAttribute(name, value);
            } catch (Exception e) {
                SCAVSensor.get().logException(Logger.LogLevel.WARNING, "addCustomRequestAttribute", e,
                    TraceTagStorage.getTraceTag());
            }

        }
    }

    /**
     * double overload of the custom request attribute. The guard and logging are the same as in
     * the String and long versions.
     */
    public void oneAgentSDK_addCustomRequestAttribute(Object sdkImpl, String name, double value) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (SCAVSensor.get().isDebug()) {
                SCAVSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
        } else {
            try {
                ((OneAgentSdkImpl)sdkImpl).addCustomRequestAttribute(name, value);
            } catch (Exception e) {
                SCAVSensor.get().logException(Logger.LogLevel.WARNING, "addCustomRequestAttribute", e,
                    TraceTagStorage.getTraceTag());
            }

        }
    }

    /**
     * Starts tracing of an incoming web request. The server name, application id, context root,
     * URI and method are passed through unchanged and in this order, so swapping arguments at the
     * call site would mislabel the request without any error.
     */
    public Object oneAgentSDK_traceIncomingWebRequest(Object sdkImpl, String webServerName, String applicationID,
        String contextRoot, String uri, String method) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (IncomingWebRequestSensor.get().isDebug()) {
                IncomingWebRequestSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceIncomingWebRequest(webServerName, applicationID, contextRoot, uri,
                    method);
            } catch (Exception e) {
                IncomingWebRequestSensor.get().logException(Logger.LogLevel.WARNING, "traceIncomingWebRequest", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Starts tracing of an outgoing web request from just the URI and the method. It returns the
     * delegate's tracer, or null.
     */
    public Object oneAgentSDK_traceOutgoingWebRequest(Object sdkImpl, String uri, String method) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (OutgoingWebRequestSensor.get().isDebug()) {
                OutgoingWebRequestSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceOutgoingWebRequest(uri, method);
            } catch (Exception e) {
                OutgoingWebRequestSensor.get().logException(Logger.LogLevel.WARNING, "traceOutgoingWebRequest", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * The bridge is named for SQL, but it delegates to OneAgentSdkImpl.traceDatabaseRequest with
     * the SQL text as the last argument. The channel type is converted inside the try, so a
     * conversion failure also yields null.
     */
    public Object oneAgentSDK_traceSQLDatabaseRequest(Object sdkImpl, String databaseName, String vendorName,
        int callChannelType, String databaseEndpoint, String sql) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (DatabaseRequestSensor.get().isDebug()) {
                DatabaseRequestSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceDatabaseRequest(databaseName, vendorName,
                    ProtobufEnums.CallChannelType.fromSdkStubConstant(callChannelType), databaseEndpoint, sql);
            } catch (Exception e) {
                // The label here is the bridge method's own name, unlike most other catch blocks,
                // which use the delegate's operation name.
                DatabaseRequestSensor.get().logException(Logger.LogLevel.WARNING, "oneAgentSDK_traceSQLDatabaseRequest",
                    e, TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Starts a custom service trace from a method name and a service name. It returns the
     * delegate's tracer object or null.
     */
    public Object oneAgentSDK_traceCustomService(Object sdkImpl, String serviceMethod, String serviceName) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (DatabaseRequestSensor.get().isDebug()) {
                DatabaseRequestSensor.get().logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).traceCustomService(serviceMethod, serviceName);
            } catch (Exception e) {
                CustomSdkServiceSensor.get().logException(Logger.LogLevel.WARNING, "oneAgentSDK_traceCustomService", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * callback is typed Object and is not checked here. It is handed to installLoggingCallback,
     * which decides how to use it. The method is void, so failure is visible only in the agent
     * log.
     */
    public void oneAgentSDK_setLoggingCallback(Object sdkImpl, Object callback) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
        } else {
            try {
                ((OneAgentSdkImpl)sdkImpl).installLoggingCallback(callback);
            } catch (Exception e) {
                OutgoingWebRequestSensor.get().logException(Logger.LogLevel.WARNING, "setLoggingCallback", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Reports whether the agent is capturing. Both a wrong handle and an exception fall through to
     * the final return, so the caller sees false in those cases as well as when capturing is
     * genuinely off.
     */
    public Boolean oneAgentSDK_isCapturing(Object sdkImpl) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                this.logDebug("- sdk error, got unexpected object: " + sdkImpl);
            }
        } else {
            try {
                // The delegate's result is returned directly from inside the try. The statement
                // after the if-else is reached only by the two failure paths.
                return ((OneAgentSdkImpl)sdkImpl).isCapturing();
            } catch (Exception e) {
                OutgoingWebRequestSensor.get().logException(Logger.LogLevel.WARNING, "isCapturing", e,
                    TraceTagStorage.getTraceTag());
            }
        }
        // The primitive false is autoboxed to Boolean.FALSE to match the Boolean return type.
        return false;
    }

    /**
     * Accepts any AbstractTaggableTracer, so one bridge method starts every tracer kind. A failure
     * is logged through the tracer's own getSensor(), so the warning is attributed to the sensor
     * of that tracer type and not to a fixed one.
     */
    public void tracer_start(Object tracerImpl) {
        if (!(tracerImpl instanceof AbstractTaggableTracer)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + tracerImpl);
            }
        } else {
            try {
                ((AbstractTaggableTracer)tracerImpl).start();
            } catch (Exception e) {
                ((AbstractTaggableTracer)tracerImpl).getSensor().logException(Logger.LogLevel.WARNING, "start", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Counterpart of tracer_start for ending a tracer. It uses the same type check, and errors are
     * logged through the tracer's own sensor.
     */
    public void tracer_end(Object tracerImpl) {
        if (!(tracerImpl instanceof AbstractTaggableTracer)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + tracerImpl);
            }
        } else {
            try {
                ((AbstractTaggableTracer)tracerImpl).end();
            } catch (Exception e) {
                ((AbstractTaggableTracer)tracerImpl).getSensor().logException(Logger.LogLevel.WARNING, "end", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Marks a tracer as failed with a text message. The Throwable overload below shares this name,
     * and Java chooses between them from the static type of the second argument.
     */
    public void tracer_error(Object tracerImpl, String msg) {
        if (!(tracerImpl instanceof AbstractTaggableTracer)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + tracerImpl);
            }
        } else {
            try {
                ((AbstractTaggableTracer)tracerImpl).error(msg);
            } catch (Exception e) {
                ((AbstractTaggableTracer)tracerImpl).getSensor().logException(Logger.LogLevel.WARNING, "error", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Throwable overload of tracer_error. It forwards the exception object itself to the tracer's
     * error(Throwable) and otherwise behaves like the String version.
     */
    public void tracer_error(Object tracerImpl, Throwable exc) {
        if (!(tracerImpl instanceof AbstractTaggableTracer)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + tracerImpl);
            }
        } else {
            try {
                ((AbstractTaggableTracer)tracerImpl).error(exc);
            } catch (Exception e) {
                ((AbstractTaggableTracer)tracerImpl).getSensor().logException(Logger.LogLevel.WARNING, "error", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Reads the string form of the outgoing tag from any OutgoingTaggable. It returns null for a
     * wrong handle or a failed read, so the caller gets no tag in both cases.
     */
    public String outgoingTaggable_getDynatraceStringTag(Object o) {
        if (!(o instanceof OutgoingTaggable)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + o);
            }
            return null;
        } else {
            try {
                return ((OutgoingTaggable)o).getDynatraceStringTag();
            } catch (Exception e) {
                ((OutgoingTaggable)o).getSensor().logException(Logger.LogLevel.WARNING, "getDynatraceStringTag", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Byte-array form of the outgoing tag. It follows the same null-on-failure rule as the string
     * variant.
     */
    public byte[] outgoingTaggable_getDynatraceByteTag(Object o) {
        if (!(o instanceof OutgoingTaggable)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + o);
            }
            return null;
        } else {
            try {
                return ((OutgoingTaggable)o).getDynatraceByteTag();
            } catch (Exception e) {
                ((OutgoingTaggable)o).getSensor().logException(Logger.LogLevel.WARNING, "getDynatraceByteTag", e,
                    TraceTagStorage.getTraceTag());
                return null;
            }
        }
    }

    /**
     * Hands a received string tag to an IncomingTaggable. dtTag is passed through unchanged, null
     * included, and any Exception while applying it is logged through the taggable's own sensor.
     */
    public void incomingTaggable_setDynatraceStringTag(Object o, String dtTag) {
        if (!(o instanceof IncomingTaggable)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((IncomingTaggable)o).setDynatraceStringTag(dtTag);
            } catch (Exception e) {
                ((IncomingTaggable)o).getSensor().logException(Logger.LogLevel.WARNING, "setDynatraceStringTag", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Byte-array counterpart of incomingTaggable_setDynatraceStringTag. It uses the same type
     * check and logging.
     */
    public void incomingTaggable_setDynatraceByteTag(Object o, byte[] dtTag) {
        if (!(o instanceof IncomingTaggable)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((IncomingTaggable)o).setDynatraceByteTag(dtTag);
            } catch (Exception e) {
                ((IncomingTaggable)o).getSensor().logException(Logger.LogLevel.WARNING, "setDynatraceByteTag", e,
                    TraceTagStorage.getTraceTag());
            }
        }

    }

    /**
     * Applies only to OutgoingRemoteCallTracerImpl. Any other tracer, even another remote-call
     * tracer type, is rejected with the debug message and the protocol name is dropped.
     */
    public void outgoingRemoteCallTracer_setProtocolName(Object o, String protocolName) {
        if (!(o instanceof OutgoingRemoteCallTracerImpl)) {
            if (OutgoingRemoteCallSensor.get().isDebug()) {
                OutgoingRemoteCallSensor.get().logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((OutgoingRemoteCallTracerImpl)o).setProtocolName(protocolName);
            } catch (Exception e) {
                OutgoingRemoteCallSensor.get().logException(Logger.LogLevel.WARNING, "setProtocolName", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Incoming counterpart. It requires IncomingRemoteCallTracerImpl and reports through
     * IncomingRemoteCallSensor.
     */
    public void incomingRemoteCallTracer_setProtocolName(Object o, String protocolName) {
        if (!(o instanceof IncomingRemoteCallTracerImpl)) {
            if (IncomingRemoteCallSensor.get().isDebug()) {
                IncomingRemoteCallSensor.get().logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((IncomingRemoteCallTracerImpl)o).setProtocolName(protocolName);
            } catch (Exception e) {
                IncomingRemoteCallSensor.get().logException(Logger.LogLevel.WARNING, "setProtocolName", e,
                    TraceTagStorage.getTraceTag());
            }

        }
    }

    /**
     * Checks against AbstractWebRequestTracer, so any of its subclasses is accepted. The status
     * code int is passed through unchanged.
     */
    public void webRequestTracer_setStatusCode(Object o, int statusCode) {
        if (!(o instanceof AbstractWebRequestTracer)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((AbstractWebRequestTracer)o).setStatusCode(statusCode);
            } catch (Exception e) {
                ((AbstractWebRequestTracer)o).getSensor().logException(Logger.LogLevel.WARNING, "setStatusCode", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Adds one response header per call. Repeating a header name simply means another call, and
     * what the tracer does with repeats is left to AbstractWebRequestTracer.
     */
    public void webRequestTracer_addResponseHeader(Object o, String headerName, String headerValue) {
        if (!(o instanceof AbstractWebRequestTracer)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((AbstractWebRequestTracer)o).addResponseHeader(headerName, headerValue);
            } catch (Exception e) {
                ((AbstractWebRequestTracer)o).getSensor().logException(Logger.LogLevel.WARNING, "addResponseHeader", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Request-header counterpart of webRequestTracer_addResponseHeader, with the same type check
     * and the same per-tracer sensor logging.
     */
    public void webRequestTracer_addRequestHeader(Object o, String headerName, String headerValue) {
        if (!(o instanceof AbstractWebRequestTracer)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((AbstractWebRequestTracer)o).addRequestHeader(headerName, headerValue);
            } catch (Exception e) {
                ((AbstractWebRequestTracer)o).getSensor().logException(Logger.LogLevel.WARNING, "addRequestHeader", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Unlike the header and status setters, this one accepts only IncomingWebRequestTracerImpl. A
     * tracer of any other type takes the rejection branch.
     */
    public void incomingWebRequestTracer_setRemoteAddress(Object o, String address) {
        if (!(o instanceof IncomingWebRequestTracerImpl)) {
            if (IncomingWebRequestSensor.get().isDebug()) {
                IncomingWebRequestSensor.get().logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((IncomingWebRequestTracerImpl)o).setRemoteAddress(address);
            } catch (Exception e) {
                IncomingWebRequestSensor.get().logException(Logger.LogLevel.WARNING, "setRemoteAddress", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Adds one request parameter to an incoming web request tracer. Key and value are forwarded
     * untouched.
     */
    public void incomingWebRequestTracer_addParameter(Object o, String key, String value) {
        if (!(o instanceof IncomingWebRequestTracerImpl)) {
            if (IncomingWebRequestSensor.get().isDebug()) {
                IncomingWebRequestSensor.get().logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((IncomingWebRequestTracerImpl)o).addParameter(key, value);
            } catch (Exception e) {
                IncomingWebRequestSensor.get().logException(Logger.LogLevel.WARNING, "addParameter", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Accepts any AbstractMessageTracer, whether it came from an incoming or an outgoing trace
     * method. Debug and warning output go to OutgoingMessageSensor in either case.
     */
    public void messageTracer_setVendorMessageId(Object o, String vendorMessageId) {
        if (!(o instanceof AbstractMessageTracer)) {
            if (OutgoingMessageSensor.get().isDebug()) {
                OutgoingMessageSensor.get().logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((AbstractMessageTracer)o).setVendorMessageId(vendorMessageId);
            } catch (Exception e) {
                OutgoingMessageSensor.get().logException(Logger.LogLevel.WARNING, "setVendorMessageId", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Same checks as setVendorMessageId. The correlation id string is forwarded untouched.
     */
    public void messageTracer_setCorrelationId(Object o, String correlationId) {
        if (!(o instanceof AbstractMessageTracer)) {
            if (OutgoingMessageSensor.get().isDebug()) {
                OutgoingMessageSensor.get().logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((AbstractMessageTracer)o).setCorrelationId(correlationId);
            } catch (Exception e) {
                OutgoingMessageSensor.get().logException(Logger.LogLevel.WARNING, "setCorrelationId", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Requires DatabaseRequestTracerImpl. The int row count goes to the tracer without any range
     * check here.
     */
    public void databaseRequestTracer_setRowsReturned(Object o, int rowsReturned) {
        if (!(o instanceof DatabaseRequestTracerImpl)) {
            if (DatabaseRequestSensor.get().isDebug()) {
                DatabaseRequestSensor.get().logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((DatabaseRequestTracerImpl)o).setRowsReturned(rowsReturned);
            } catch (Exception e) {
                DatabaseRequestSensor.get().logException(Logger.LogLevel.WARNING, "setRowsReturned", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Round-trip count counterpart of setRowsReturned. It is also passed through without a range
     * check.
     */
    public void databaseRequestTracer_setRoundTripCount(Object o, int roundTrips) {
        if (!(o instanceof DatabaseRequestTracerImpl)) {
            if (DatabaseRequestSensor.get().isDebug()) {
                DatabaseRequestSensor.get().logDebug("- sdk error, got unexpected object: " + o);
            }
        } else {
            try {
                ((DatabaseRequestTracerImpl)o).setRoundTripCount(roundTrips);
            } catch (Exception e) {
                DatabaseRequestSensor.get().logException(Logger.LogLevel.WARNING, "setRoundTripCount", e,
                    TraceTagStorage.getTraceTag());
            }
        }
    }

    /**
     * Returns the current trace and span ids as a Map.Entry produced by the SDK implementation, or
     * null on a wrong handle or a failure. It logs directly through Logger with the shared sdk
     * tag, and its warning does not include the trace tag.
     */
    public Map.Entry<String, String> oneAgentSDK_getCurrentTraceAndSpanId(Object sdkImpl) {
        if (!(sdkImpl instanceof OneAgentSdkImpl)) {
            if (DebugFlags.debugOneAgentSdkJava) {
                Logger.logDebug("sdk       ", "- sdk error, got unexpected object: " + sdkImpl);
            }
            return null;
        } else {
            try {
                return ((OneAgentSdkImpl)sdkImpl).getCurrentTraceAndSpanId();
            } catch (Exception e) {
                Logger.logException(Logger.LogLevel.WARNING, "sdk       ", "getCurrentTraceAndSpanId", e);
                return null;
            }
        }
    }
}
