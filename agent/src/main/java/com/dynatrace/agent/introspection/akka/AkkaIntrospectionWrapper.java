/*
 * Routes each Akka hook to the matching method on one shared AkkaIntrospection delegate, but only
 * after a fixed series of gates pass. The gates are: the sensor flag check on the caller's sensors
 * mask where one is passed, a non-null trace tag, per-hook checks of the tag's subpath and
 * link-insertion state, and finally beginIntrospection on the tag. Every Throwable is logged and
 * passed to rethrowIfNecessary. The finally block calls endIntrospection only when
 * beginIntrospection succeeded, so begin and end stay paired for each call. Hooks returning long
 * hand back an adjusted sensors mask, and hooks returning Object hand back unknownFields unchanged
 * whenever they do not reach the delegate.
 */
package com.dynatrace.agent.introspection.akka;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class AkkaIntrospectionWrapper {
	/**
	 * Static initializers run in textual order, so the sensor must be assigned before
	 * LOGGING_PREFIX and utils, which both read it.
	 */
	private static final Sensor sensor = AkkaSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * One delegate instance is shared by every hook and every thread; per-call context travels in
	 * the tag argument.
	 */
	private static final AkkaIntrospection originalIntrospection = new AkkaIntrospection();

	private AkkaIntrospectionWrapper() {
		// Every entry point is static, so any attempt to create an instance fails, reflection
		// included.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static void MessageSendInsertLink(long sensors, Object traceTag, Object envelope, Object message) {
		// Declared outside the try so catch and finally can use them; if the cast throws, tag
		// stays null and the exception is logged without a tag.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "MessageSendInsertLink", tag);
			}
			// When the flag check fails, the hook returns before the tag is even examined, so no
			// per-tag state is touched.
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			// This hook only acts inside a started subpath, and it skips the link-insertion check
			// that the serialized-message hooks add.
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			// Set only after beginIntrospection succeeded and before the delegate runs, so a throw
			// inside the delegate still reaches endIntrospection.
			beganIntrospection = true;
			originalIntrospection.MessageSendInsertLink(tag, envelope, message);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.MessageSendInsertLink", tag, ex);
			// If rethrowIfNecessary does not throw, the void hook completes normally and the
			// instrumented code carries on.
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long MessageReceiveEnter(long sensors, Object traceTag, int serialNo, Object envelope, Object actor, Object storedLinkObj, boolean remotingEnabled) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "MessageReceiveEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				// A failed flag check or a null tag leaves the mask untouched.
				return sensors;
			}

			if (tag == null) {
				return sensors;
			}
			if (!utils.beginIntrospection(tag)) {
				// Only a refused beginIntrospection strips this sensor's flag from the mask.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.MessageReceiveEnter(tag, serialNo, envelope, actor, storedLinkObj, remotingEnabled);
			// handleIntrospectionResult turns the delegate's result into the mask to return; the
			// literal 0 and false are passed through as they stand.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.MessageReceiveEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// On a swallowed exception the mask loses this sensor's flag and gains FLAG_ABORTED,
			// so the caller sees both the disabled sensor and the abort.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void MessageReceiveExit(Object traceTag, int serialNo, Object envelope, Object storedLink) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "MessageReceiveExit", tag, serialNo);
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.MessageReceiveExit(tag, serialNo, envelope, storedLink);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.MessageReceiveExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static Object SerializedMessageInitMiddleBefore24(Object unknownFields, Object thisSerializedMessage, long sensors, Object traceTag) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "SerializedMessageInitMiddleBefore24", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return unknownFields;
			}

			if (tag == null) {
				return unknownFields;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return unknownFields;
			}
			// Both the subpath check and the link-insertion check must pass, in that order, before
			// the delegate is reached.
			if (!utils.checkLinkInsertionArea(tag)) {
				return unknownFields;
			}
			if (!utils.beginIntrospection(tag)) {
				return unknownFields;
			}

			beganIntrospection = true;
			// The original sensors mask and the cast tag are forwarded, and the delegate's return
			// value is passed back without being inspected.
			Object retVal = originalIntrospection.SerializedMessageInitMiddleBefore24(unknownFields, thisSerializedMessage, sensors, tag);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.SerializedMessageInitMiddleBefore24", tag, ex);
			utils.rethrowIfNecessary(ex);
			return unknownFields;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static Object SerializedMessageInitMiddle(Object unknownFields, Object thisSerializedMessage, long sensors, Object traceTag) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "SerializedMessageInitMiddle", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return unknownFields;
			}

			if (tag == null) {
				return unknownFields;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return unknownFields;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return unknownFields;
			}
			if (!utils.beginIntrospection(tag)) {
				return unknownFields;
			}

			beganIntrospection = true;
			Object retVal = originalIntrospection.SerializedMessageInitMiddle(unknownFields, thisSerializedMessage, sensors, tag);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.SerializedMessageInitMiddle", tag, ex);
			utils.rethrowIfNecessary(ex);
			return unknownFields;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void SerializedMessageInitExitSince26(long sensors, Object traceTag, Object thisSerializedMessage) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "SerializedMessageInitExitSince26", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.SerializedMessageInitExitSince26(sensors, tag, thisSerializedMessage);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.SerializedMessageInitExitSince26", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void SerializedMessageGetSerializedSize(long sensors, Object traceTag, int returnValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "SerializedMessageGetSerializedSize", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.SerializedMessageGetSerializedSize(tag, returnValue);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.SerializedMessageGetSerializedSize", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void MessageSerializerDeserialize(long sensors, Object traceTag, Object returnValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "MessageSerializerDeserialize", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			// Unlike the send-side hooks, this one does not require a started subpath; only the
			// link-insertion area is checked.
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.MessageSerializerDeserialize(tag, returnValue);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.MessageSerializerDeserialize", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static Object EndpointWriterGetSerializedLink(Object endpointManagerSend) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "EndpointWriterGetSerializedLink", null);
			}

			Object retVal = originalIntrospection.EndpointWriterGetSerializedLink(endpointManagerSend);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.EndpointWriterGetSerializedLink", null, ex);
			utils.rethrowIfNecessary(ex);
			return null;
		}
	}

	@IntrospectionCall
	public static long EndpointWriterWriteSendEnter(long sensors, Object traceTag, int serialNo, Object serializedLinkObject, Object message, Object remoteActorRef,
			Object remoteAddress) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "EndpointWriterWriteSendEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}

			if (tag == null) {
				return sensors;
			}
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			beganIntrospection = true;
			// serialNo is passed along with the serialized link object, message and remote target.
			IntrospectionResult retVal = originalIntrospection.EndpointWriterWriteSendEnter(sensors, tag, serialNo, serializedLinkObject, message, remoteActorRef, remoteAddress);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.EndpointWriterWriteSendEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void EndpointWriterWriteSendExit(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "EndpointWriterWriteSendExit", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.EndpointWriterWriteSendExit(tag, serialNo);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.EndpointWriterWriteSendExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void EndpointWriterEnqueueInBufferInsertLink(long sensors, Object traceTag, Object msg) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "EndpointWriterEnqueueInBufferInsertLink", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.EndpointWriterEnqueueInBufferInsertLink(tag, msg);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.EndpointWriterEnqueueInBufferInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void EndpointReaderAroundReceiveEnter(long sensors, Object traceTag, Object localAddress) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "EndpointReaderAroundReceiveEnter", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.EndpointReaderAroundReceiveEnter(tag, localAddress);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.EndpointReaderAroundReceiveEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void DefaultMessageDispatcherDispatchEnter(long sensors, Object traceTag, Object internalActorRef, Object serializedMessage) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "DefaultMessageDispatcherDispatchEnter", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.DefaultMessageDispatcherDispatchEnter(tag, internalActorRef, serializedMessage);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.DefaultMessageDispatcherDispatchEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void DefaultMessageDispatcherDispatchExit(long sensors, Object traceTag) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "DefaultMessageDispatcherDispatchExit", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.DefaultMessageDispatcherDispatchExit(tag);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.DefaultMessageDispatcherDispatchExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void StashStashExit(long sensors, Object traceTag, Object envelope) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "StashStashExit", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;
			originalIntrospection.StashStashExit(tag, envelope);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.StashStashExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long MessageSendEnter(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "MessageSendEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}

			if (tag == null) {
				return sensors;
			}
			// A failed link-insertion check returns the mask unchanged; only a refused
			// beginIntrospection strips the sensor flag.
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.MessageSendEnter(tag, serialNo);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.MessageSendEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Same abort encoding as the other long-returning hooks.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void LogException(Throwable exception, String methodName) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, AkkaIntrospection.class, "LogException", null);
			}

			originalIntrospection.LogException(exception, methodName);
			return;
		} catch (Throwable ex) {
			utils.logException("AkkaIntrospection.LogException", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
}
