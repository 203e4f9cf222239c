/*
 * Static entry points that forward Netty HTTP/2 hook calls to one shared NettyH2Introspection
 * instance: incoming headers, data and stream resets, outgoing headers and data, and the channel
 * going inactive. Each entry casts the raw trace tag, logs the call when the sensor is in debug
 * mode, and then runs a chain of guards. If any guard fails, the entry returns early without
 * reaching the delegate. The delegate runs only after utils.beginIntrospection succeeds, and the
 * finally block then calls tag.endIntrospection once, so every begin is paired with an end even if
 * the delegate throws. The two methods that return long hand back a possibly updated sensor
 * bitmask.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Introspection method wrapper for methods from: NettyH2Introspection
 */
public final class NettyH2IntrospectionWrapper {
	/**
	 * Static fields initialise in textual order, and LOGGING_PREFIX and utils both read sensor, so
	 * sensor must stay declared first.
	 */
	private static final Sensor sensor = NettySensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final NettyH2Introspection originalIntrospection = new NettyH2Introspection();

	/**
	 * This class must not be instanced.
	 */
	private NettyH2IntrospectionWrapper() {
		// This is the only constructor and it throws, so reflective instantiation also fails.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}
	
	/**
	 * This method is called if a method should be traced. It will invoked exactly before the
	 * body of a traced method.
	 */
	@IntrospectionCall
	public static long Http2FrameListenerOnHeadersEnter(long sensors, Object traceTag, int serialNo, long methodHashId, Object ctx, int streamId, Object http2Headers) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyH2Introspection.class, "Http2FrameListenerOnHeadersEnter", tag, serialNo);
			}

			// A cleared sensor flag, a null tag or a failed link-insertion check all return the
			// mask unchanged; only a refused beginIntrospection removes this sensor's flag from
			// the result.
			if (!utils.checkSensorFlag(sensors)) return sensors;

			// If the user did not pass a TraceTag, this is an invalid state.
			if (tag == null) return sensors;
			if (!utils.checkLinkInsertionArea(tag)) return sensors;
			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			
			// The flag is set only after begin succeeded, so the finally block never ends an
			// introspection that was not started, and tag is known to be non-null there.
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.Http2FrameListenerOnHeadersEnter(tag, serialNo, methodHashId, ctx, streamId, http2Headers);
			// The delegate's result is turned into the returned mask by handleIntrospectionResult,
			// starting from the incoming sensors value.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			// The tag logged here may still be null if the cast failed; rethrowIfNecessary decides
			// whether the Throwable propagates, and if it does not, the sensor flag is removed and
			// FLAG_ABORTED is OR-ed into the result.
			utils.logException("NettyH2Introspection.Http2FrameListenerOnHeadersEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	
	/**
	 * No sensors mask reaches this exit hook, so it skips the flag, link-area and begin/end steps
	 * and calls the delegate whenever a tag is present.
	 */
	@IntrospectionCall
	public static void Http2FrameListenerOnHeadersExit(Object traceTag, int serialNo, Object ctx, int streamId, boolean endOfStream) {
		TraceTag tag = null;

		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyH2Introspection.class, "Http2FrameListenerOnHeadersExit", tag, serialNo);
			}

			if (tag == null) return;
			
			originalIntrospection.Http2FrameListenerOnHeadersExit(tag, serialNo, ctx, streamId, endOfStream);
		} catch (Throwable ex) {
			utils.logException("NettyH2Introspection.Http2FrameListenerOnHeadersExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	
	/**
	 * Same guard chain and result handling as the headers enter hook, for data frames; the
	 * delegate gets only the context and stream id, no payload.
	 */
	@IntrospectionCall
	public static long Http2FrameListenerOnDataEnter(long sensors, Object traceTag, int serialNo, Object ctx, int streamId) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyH2Introspection.class, "Http2FrameListenerOnDataEnter", tag, serialNo);
			}

			if (!utils.checkSensorFlag(sensors)) return sensors;

			// If the user did not pass a TraceTag, this is an invalid state.
			if (tag == null) return sensors;
			if (!utils.checkLinkInsertionArea(tag)) return sensors;
			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.Http2FrameListenerOnDataEnter(tag, serialNo, ctx, streamId);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("NettyH2Introspection.Http2FrameListenerOnDataEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	
	/**
	 * Void hooks keep the same guards, but a refused beginIntrospection simply returns because
	 * there is no mask to clear; a Throwable that is not rethrown is swallowed after logging.
	 */
	@IntrospectionCall
	public static void Http2FrameListenerOnDataExit(long sensors, Object traceTag, int serialNo, Object ctx, int streamId, boolean endOfStream) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyH2Introspection.class, "Http2FrameListenerOnDataExit", tag, serialNo);
			}

			if (!utils.checkSensorFlag(sensors)) return;

			// If the user did not pass a TraceTag, this is an invalid state.
			if (tag == null) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;

			beganIntrospection = true;
			originalIntrospection.Http2FrameListenerOnDataExit(tag, serialNo, ctx, streamId, endOfStream);
		} catch (Throwable ex) {
			utils.logException("NettyH2Introspection.Http2FrameListenerOnDataExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	
	/**
	 * The tag gates the call and is bracketed by begin and end, yet the delegate itself receives
	 * only the serial number, context, stream id and error code.
	 */
	@IntrospectionCall
	public static void Http2FrameListenerOnRstStreamReadEnter(long sensors, Object traceTag, int serialNo, Object ctx, int streamId, long errorCode) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyH2Introspection.class, "Http2FrameListenerOnRstStreamReadEnter", tag, serialNo);
			}

			if (!utils.checkSensorFlag(sensors)) return;

			// If the user did not pass a TraceTag, this is an invalid state.
			if (tag == null) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;

			beganIntrospection = true;
			originalIntrospection.Http2FrameListenerOnRstStreamReadEnter(serialNo, ctx, streamId, errorCode);
		} catch (Throwable ex) {
			utils.logException("NettyH2Introspection.Http2FrameListenerOnRstStreamReadEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Writer-side hooks carry no serial number, so the debug trace omits it and the delegate gets
	 * only the frame arguments.
	 */
	@IntrospectionCall
	public static void Http2FrameWriterWriteHeadersExit(long sensors, Object traceTag, Object ctx, int streamId, Object http2Headers,
		boolean endStream) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyH2Introspection.class, "Http2FrameWriterWriteHeadersExit", tag);
			}

			if (!utils.checkSensorFlag(sensors)) return;

			// If the user did not pass a TraceTag, this is an invalid state.
			if (tag == null) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;

			beganIntrospection = true;
			originalIntrospection.Http2FrameWriterWriteHeadersExit(ctx, streamId, http2Headers, endStream);
		} catch (Throwable ex) {
			utils.logException("NettyH2Introspection.Http2FrameWriterWriteHeadersExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void Http2DataWriterWriteDataExit(long sensors, Object traceTag, Object ctx, int streamId, boolean endStream) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyH2Introspection.class, "Http2DataWriterWriteDataExit", tag);
			}

			if (!utils.checkSensorFlag(sensors)) return;

			// If the user did not pass a TraceTag, this is an invalid state.
			if (tag == null) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;

			beganIntrospection = true;
			originalIntrospection.Http2DataWriterWriteDataExit(ctx, streamId, endStream);
		} catch (Throwable ex) {
			utils.logException("NettyH2Introspection.Http2DataWriterWriteDataExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guard chain for the channel becoming inactive; the delegate receives only the context.
	 */
	@IntrospectionCall
	public static void Http2ChannelHandlerFireChannelInactiveEnter(long sensors, Object traceTag, Object ctx) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyH2Introspection.class, "Http2ChannelHandlerFireChannelInactiveEnter", tag);
			}

			if (!utils.checkSensorFlag(sensors)) return;

			// If the user did not pass a TraceTag, this is an invalid state.
			if (tag == null) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;

			beganIntrospection = true;
			originalIntrospection.Http2ChannelHandlerFireChannelInactiveEnter(ctx);
		} catch (Throwable ex) {
			utils.logException("NettyH2Introspection.Http2ChannelHandlerFireChannelInactiveEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
