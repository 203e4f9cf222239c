/*
 * Implements the SDK entry points that create tracers, in-process links, custom request attributes
 * and trace/span ID lookups. Each trace* method checks its required arguments, returns null if any
 * is missing, and otherwise returns a new tracer that keeps a reference back to this instance for
 * logging. Creating a link, adding an attribute and reading IDs each return early unless the agent
 * is capturing and the current thread's trace tag has a started sub path. All diagnostics go
 * through shouldLog, logError and logWarn. These send a message to the agent debug log when the
 * debug flag is set, and to the customer callback when one is installed.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.servicecallattributes.Scav;
import com.dynatrace.agent.introspection.servicecallattributes.ServiceCallAttributesUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Every tracer built here receives this instance, so the single callback installed on it handles
 * logging for all of them.
 */
final class OneAgentSdkImpl {
	/**
	 * Null means no customer callback is installed; installLoggingCallback is the only writer.
	 */
	private LoggingCallback customersLoggingCallback = null;

	/**
	 * Returns null instead of throwing when a required argument is missing, so callers must handle
	 * a null tracer.
	 */
	OutgoingRemoteCallTracerImpl traceOutgoingRemoteCall(String remoteMethod, String remoteService, String serverEndpoint,
			ProtobufEnums.CallChannelType channelType, String channelEndpoint) {

		// channelEndpoint is not part of the check and may be null; the tracer writes it to the
		// attachment only when it is non-null.
		if (remoteMethod == null || remoteService == null || serverEndpoint == null || channelType == null) {
			if (shouldLog())
				logError(OutgoingRemoteCallSensor.get(), "traceOutgoingRemoteCall: can't create - null value provided.");
			return null;
		}

		final OutgoingRemoteCallTracerImpl remoteCallClientImpl = new OutgoingRemoteCallTracerImpl(this, remoteMethod,
				remoteService, serverEndpoint, channelType, channelEndpoint);

		// The debug line is only concatenated under the flag; internalName tells apart tracers
		// that share the same method and service.
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(OutgoingRemoteCallSensor.get(),
					"+ traceOutgoingRemoteCall " + remoteCallClientImpl.internalName() + ": " + remoteMethod + "/"
							+ remoteService + "@" + serverEndpoint);

		return remoteCallClientImpl;
	}

	IncomingRemoteCallTracerImpl traceIncomingRemoteCall(String remoteMethod, String remoteService, String serverEndpoint) {
		if (remoteMethod == null || remoteService == null || serverEndpoint == null) {
			if (shouldLog())
				logError(IncomingRemoteCallSensor.get(), "traceIncomingRemoteCall: can't create - null value provided.");
			return null;
		}

		final IncomingRemoteCallTracerImpl remoteCallServerImpl = new IncomingRemoteCallTracerImpl(this, remoteMethod,
				remoteService, serverEndpoint);

		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(IncomingRemoteCallSensor.get(),
					"+ traceIncomingRemoteCall " + remoteCallServerImpl.internalName() + ": " + remoteMethod + "/"
							+ remoteService + "@" + serverEndpoint);

		return remoteCallServerImpl;
	}

	IncomingWebRequestTracerImpl traceIncomingWebRequest(String webServerName, String applicationID,
			String contextRoot, String url, String method) {
		// All five arguments are required here, including the HTTP method, although the debug line
		// below omits it.
		if (webServerName == null || applicationID == null || contextRoot == null || url == null || method == null) {
			if (shouldLog())
				logError(IncomingWebRequestSensor.get(), "traceIncomingWebRequest: can't create - null value provided.");

			return null;
		}

		IncomingWebRequestTracerImpl incomingWebRequestTracerImpl = new IncomingWebRequestTracerImpl(this, webServerName,
				applicationID, contextRoot, url, method);
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(IncomingWebRequestSensor.get(),
					"+ traceIncomingWebRequest " + incomingWebRequestTracerImpl.internalName() + ": " + webServerName
							+ "/" + applicationID + "/" + contextRoot + "/" + url);

		return incomingWebRequestTracerImpl;
	}

	OutgoingWebRequestTracerImpl traceOutgoingWebRequest(String url, String method) {
		if (url == null || method == null) {
			if (shouldLog())
				logError(OutgoingWebRequestSensor.get(), "traceOutgoingWebRequest: can't create - null value provided.");
			return null;
		}

		// The URL is parsed before any tracer exists, so a malformed URL yields null rather than a
		// half-built tracer; for example "localhost/path" has no protocol, so new URL throws
		// MalformedURLException.
		URL parsedUrl;
		try {
			parsedUrl = new URL(url);
		} catch (MalformedURLException e) {
			// The shouldLog guard skips building the concatenated message when neither debug
			// output nor a callback would receive it.
			if (shouldLog())
				logError(OutgoingWebRequestSensor.get(),
						"traceOutgoingWebRequest: failed to parse URL '" + url + "': " + e.getClass() + ": " + e.getMessage());
			return null;
		}

		final OutgoingWebRequestTracerImpl outgoingWebRequestTracerImpl = new OutgoingWebRequestTracerImpl(this,
				parsedUrl, method);

		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(OutgoingWebRequestSensor.get(),
					"+ traceOutgoingWebRequest " + outgoingWebRequestTracerImpl.internalName() + ": " + url);

		return outgoingWebRequestTracerImpl;
	}

	IncomingMessageReceiveTracerImpl traceIncomingMessageReceive(String vendorName, String destinationName,
			String destinationType, ProtobufEnums.CallChannelType fromSdkStubConstant, String channelEndpoint) {
		// channelEndpoint is optional; the message tracer gives it to EndpointParser only when it
		// creates its entry attachment.
		if (vendorName == null || destinationName == null || destinationType == null || fromSdkStubConstant == null) {
			if (shouldLog())
				logError(IncomingMessageSensor.get(), "traceIncomingMessageReceive: can't create - null value provided.");
			return null;
		}

		IncomingMessageReceiveTracerImpl incomingMessageReceiveTracerImpl = new IncomingMessageReceiveTracerImpl(this,
				vendorName, destinationName, destinationType, fromSdkStubConstant, channelEndpoint);
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(IncomingMessageSensor.get(),
					"+ traceIncomingMessageReceive " + incomingMessageReceiveTracerImpl.internalName() + ": " + vendorName + "/"
							+ destinationName);

		return incomingMessageReceiveTracerImpl;
	}

	IncomingMessageProcessTracerImpl traceIncomingMessageProcess(String vendorName, String destinationName,
			String destinationType, ProtobufEnums.CallChannelType fromSdkStubConstant, String channelEndpoint) {
		if (vendorName == null || destinationName == null || destinationType == null || fromSdkStubConstant == null) {
			if (shouldLog())
				logError(IncomingMessageSensor.get(), "traceIncomingMessageProcess: can't create - null value provided.");
			return null;
		}

		IncomingMessageProcessTracerImpl incomingMessageProcessTracerImpl = new IncomingMessageProcessTracerImpl(this,
				vendorName, destinationName, destinationType, fromSdkStubConstant, channelEndpoint);
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(IncomingMessageSensor.get(),
					"+ traceIncomingMessageProcess " + incomingMessageProcessTracerImpl.internalName() + ": " + vendorName + "/"
							+ destinationName);

		return incomingMessageProcessTracerImpl;
	}

	OutgoingMessageTracerImpl traceOutgoingMessage(String vendorName, String destinationName, String destinationType,
			ProtobufEnums.CallChannelType fromSdkStubConstant, String channelEndpoint) {
		if (vendorName == null || destinationName == null || destinationType == null || fromSdkStubConstant == null) {
			if (shouldLog())
				logError(OutgoingMessageSensor.get(), "traceOutgoingMessage: can't create - null value provided.");
			return null;
		}

		OutgoingMessageTracerImpl outgoingMessageTracerImpl = new OutgoingMessageTracerImpl(this, vendorName, destinationName,
				destinationType, fromSdkStubConstant, channelEndpoint);
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(OutgoingMessageSensor.get(),
					"+ traceOutgoingMessage " + outgoingMessageTracerImpl.internalName() + ": " + vendorName + "/"
							+ destinationName);

		return outgoingMessageTracerImpl;
	}

	DatabaseRequestTracerImpl traceDatabaseRequest(String dbName, String dbVendor, ProtobufEnums.CallChannelType channelType,
			String channelEndpoint, String statement) {
		// The statement is required, but channelEndpoint may be null.
		if (dbName == null || dbVendor == null || channelType == null || statement == null) {
			if (shouldLog())
				logError(DatabaseRequestSensor.get(), "traceDatabaseRequest: can't create - null value provided.");
			return null;
		}

		DatabaseRequestTracerImpl databaseRequestTracerImpl = new DatabaseRequestTracerImpl(this, dbName, dbVendor,
				channelType, channelEndpoint, statement);
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(DatabaseRequestSensor.get(),
					"+ traceDatabaseRequest " + databaseRequestTracerImpl.internalName() + ": " + dbName + "/"
							+ dbVendor);

		return databaseRequestTracerImpl;
	}

	/**
	 * Returns the link blob only when capturing is on, the linking sensor is enabled and a sub
	 * path is started; otherwise it returns null.
	 */
	byte[] createInProcessLink() {
		// With capture off this returns null silently, unlike the logged failures below.
		if (!isCapturing())
			return null;

		InProcessLinkingSensor sensor = InProcessLinkingSensor.get();
		if (!sensor.isCapture()) {
			if (shouldLog())
				logError(InProcessLinkingSensor.get(), "failed to createLink: sensor is disabled");
			return null;
		}

		TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
		if (!tag.isSubPathStarted()) {
			if (shouldLog())
				logError(InProcessLinkingSensor.get(), "failed to createLink: not on path");
			return null;
		}

		// The blob is tied to the in-process linking sensor's ID; a null result is still returned
		// to the caller after only a warning.
		byte[] link = tag.insertAsyncLinkAndGetBlob(InProcessLinkingSensor.get().getSensorId());
		if (link == null) {
			if (shouldLog())
				logWarn(InProcessLinkingSensor.get(), "failed to create/insert link. tagging will fail.");
		}

		return link;
	}

	/**
	 * The parameter is an Object so any value can be passed in; anything that is not a byte array,
	 * null included, fails the instanceof test and gives null.
	 */
	InProcessLinkTracerImpl traceInProcessLink(Object inProcessLink) {
		if (!(inProcessLink instanceof byte[])) {
			if (shouldLog())
				logWarn(InProcessLinkingSensor.get(), "invalid inProcessLink provided: " + inProcessLink);
			return null;
		}

		InProcessLinkTracerImpl inProcessLinkTracerImpl = new InProcessLinkTracerImpl(this, (byte[]) inProcessLink);
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(InProcessLinkingSensor.get(), "+ traceInProcessLink");

		return inProcessLinkTracerImpl;
	}

	CustomServiceTracerImpl traceCustomService(String serviceMethod, String serviceName) {
		if (serviceMethod == null || serviceName == null) {
			if (shouldLog())
				logError(CustomSdkServiceSensor.get(), "traceCustomService: can't create - null value provided.");
			return null;
		}

		CustomServiceTracerImpl customServiceTracerImpl = new CustomServiceTracerImpl(this, serviceMethod, serviceName);
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(CustomSdkServiceSensor.get(),
					"+ traceCustomService " + customServiceTracerImpl.internalName() + ": " + serviceMethod + ", " + serviceName);

		return customServiceTracerImpl;
	}

	/**
	 * Acts as the shared precondition for the three addCustomRequestAttribute overloads. The null
	 * key is tested before capture, so it is reported even while capturing is off. Capture being
	 * off returns false without logging.
	 */
	private boolean check(String key) {
		if (key == null) {
			if (shouldLog())
				logError(SCAVSensor.get(), "operation failed: null provided for custom request attribute key");
			return false;
		}

		if (!isCapturing())
			return false;

		SCAVSensor sensor = SCAVSensor.get();
		if (!sensor.isCapture()) {
			if (shouldLog())
				logError(SCAVSensor.get(), "custom request attribute failed: SDK sensor disabled");
			return false;
		}

		// The overloads read the tag again with getTraceTag and use its sub path, relying on this
		// check having found a started sub path.
		TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
		if (!tag.isSubPathStarted()) {
			if (shouldLog())
				logError(SCAVSensor.get(), "custom request attribute failed: not on path");
			return false;
		}

		return true;
	}

	void addCustomRequestAttribute(String key, String value) {
		if (!check(key))
			return;

		// Only the key is validated; the value goes to Scav as given.
		Scav scav = Scav.newString(key, value);
		ServiceCallAttributesUtil.attachSdkScav(TraceTagStorage.getTraceTag().subPath, scav);

	}

	void addCustomRequestAttribute(String key, long value) {
		if (!check(key))
			return;

		Scav scav = Scav.newIntegerNumber(key, value);
		ServiceCallAttributesUtil.attachSdkScav(TraceTagStorage.getTraceTag().subPath, scav);
	}

	void addCustomRequestAttribute(String key, double value) {
		if (!check(key))
			return;

		Scav scav = Scav.newDoubleNumber(key, value);
		ServiceCallAttributesUtil.attachSdkScav(TraceTagStorage.getTraceTag().subPath, scav);
	}

	/**
	 * A null argument uninstalls the callback. If building the proxy throws, the assignment never
	 * happens, so the previous callback stays installed and the failure is only visible with the
	 * debug flag.
	 */
	void installLoggingCallback(Object loggingCallback) {

		if (loggingCallback == null) {
			customersLoggingCallback = null;
			return;
		}

		try {
			customersLoggingCallback = new LoggingCallbackProxy(loggingCallback);
		} catch (NoSuchMethodException e) {
			if (DebugFlags.debugOneAgentSdkJava)
				Logger.logDebug("sdk       ", "- set logging callback failed, NoSuchMethodException: " + e.getMessage());
		} catch (SecurityException e) {
			if (DebugFlags.debugOneAgentSdkJava)
				Logger.logDebug("sdk       ", "- set logging callback failed, SecurityException: " + e.getMessage());
		}
	}

	/**
	 * The capture state is read from the agent config on every call and not cached here.
	 */
	boolean isCapturing() {
		return Agent.getConfig().isCapture();
	}

	/**
	 * Gives the trace ID as the key and the span ID as the value, both as hex strings, or null
	 * when capturing is off or there is no started path. Unlike check, this uses getTraceTag, so a
	 * missing tag must be handled as null.
	 */
	Map.Entry<String, String> getCurrentTraceAndSpanId() {
		if (!isCapturing())
			return null;

		TraceTag tag = TraceTagStorage.getTraceTag();

		if (tag == null || !tag.isSubPathStarted()) {
			if (shouldLog())
				logWarn(null, "no current trace or span ID to get: not on path");
			return null;
		}

		TraceIdAndSpanId traceIdAndSpanId = tag.subPath.getSubPathRef().getTraceIdAndSpanId();

		if (traceIdAndSpanId == null) {
			// this shouldn't happen
			if (shouldLog())
				logWarn(null, "failed get trace/span ID even though path is started");

			return null;
		}

		// Both IDs are copied into finals, so the returned entry is a snapshot that later span
		// changes do not affect.
		final String traceId = traceIdAndSpanId.getTraceIdAsHexString();
		final String spanId = traceIdAndSpanId.getSpanIdAsHexString();

		// The entry is read-only: setValue throws IllegalStateException. Since equals and hashCode
		// are not overridden, two entries holding the same IDs compare by identity only.
		return new Map.Entry<String, String>() {
			@Override
			public String setValue(String value) {
				throw new IllegalStateException("setValue not allowed");
			}

			@Override
			public String getValue() {
				return spanId;
			}

			@Override
			public String getKey() {
				return traceId;
			}
		};
	}

	/**
	 * True when either sink would receive a message; callers test it before building message
	 * strings.
	 */
	boolean shouldLog() {
		return customersLoggingCallback != null || DebugFlags.debugOneAgentSdkJava;
	}

	/**
	 * One message can reach both sinks: the debug log when the flag is set, and the customer
	 * callback when one is installed.
	 */
	void logError(SdkSensorBase sensor, String msg) {
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(sensor, msg);

		if (customersLoggingCallback != null)
			customersLoggingCallback.error(msg);
	}

	void logWarn(SdkSensorBase sensor, String msg) {
		if (DebugFlags.debugOneAgentSdkJava)
			logDebugViaAgent(sensor, msg);

		if (customersLoggingCallback != null)
			customersLoggingCallback.warn(msg);
	}

	/**
	 * A null sensor, as passed by getCurrentTraceAndSpanId, falls back to the agent Logger under
	 * the padded "sdk" tag.
	 */
	void logDebugViaAgent(SdkSensorBase sensor, String msg) {
		if (sensor != null)
			sensor.logDebug(msg);
		else
			Logger.logDebug("sdk       ", msg);
	}
}
