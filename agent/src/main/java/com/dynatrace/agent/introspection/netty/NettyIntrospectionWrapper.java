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
 * Static entry points called from instrumented code; each one performs the common checks and delegates to {@link NettyIntrospection}.
 */
public final class NettyIntrospectionWrapper {

	/**
	 * These fields are built once at class initialisation, so the sensor must exist before the
	 * first instrumented call arrives.
	 */
	private static final Sensor sensor = NettySensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final NettyIntrospection originalIntrospection = new NettyIntrospection();

	/**
	 * Throwing keeps the class purely static; no instance can be made even through reflection.
	 */
	private NettyIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 *
	 * Introspection for IsHttpRequestDecoder
	 *
	 * @param handler parameter handler of the instrumented method
	 * @param message parameter message of the instrumented method
	 * @return the boolean return value of the instrumented method
	 */
	@IntrospectionCall
	public static boolean IsHttpRequestDecoder(Object handler, Object message) {
		boolean retVal = false;
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "IsHttpRequestDecoder", null);
			}
			{
				// A null handler returns false, treating the object as not a request decoder.
				if (handler == null) {
					utils.logFailedNullCheck("handler");
					return retVal;
				}
			}
			// The debug trace runs before the null check, so a skipped call still appears in debug
			// output.
			retVal = originalIntrospection.IsHttpRequestDecoder(handler, message);
			return retVal;
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.IsHttpRequestDecoder", null, e);
			utils.rethrowIfNecessary(e);
			return retVal;
		}
	}

	/**
	 *
	 * Introspection for HttpRequestReceivedEnter
	 *
	 * @param sensors      the sensor flags that are active during the execution of the instrumented method
	 * @param traceTag     the TraceTag
	 * @param serialNo     parameter serialNo of the instrumented method
	 * @param methodHashId parameter methodHashId of the instrumented method
	 * @param channel      parameter channel of the instrumented method
	 * @param pipeline     parameter pipeline of the instrumented method
	 * @param request      parameter request of the instrumented method
	 * @param isChunked    parameter isChunked of the instrumented method
	 * @return the long flag of sensors after processing this event
	 */
	@IntrospectionCall
	public static long HttpRequestReceivedEnter(long sensors, Object traceTag, int serialNo, long methodHashId, Object channel, Object pipeline, Object request, boolean isChunked) {
		// The tag is kept outside the try so the catch can log it and the finally can end the
		// introspection.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "HttpRequestReceivedEnter", tag, serialNo);
			}
			// When this sensor's flag is not set in sensors, the flags come back unchanged and
			// nothing is recorded.
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			{
				if (tag == null) {
					return sensors;
				}
			}
			{
				// Calls outside the link insertion area are ignored without changing the flags.
				if (!utils.checkLinkInsertionArea(tag)) {
					return sensors;
				}
			}
			{
				// If introspection cannot begin on this tag, the sensor's flag is removed so later
				// events of this call skip it.
				if (!utils.beginIntrospection(tag)) {
					return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
				}
				// Set only after beginIntrospection succeeded, so endIntrospection in finally is
				// paired with exactly one successful begin.
				beganIntrospection = true;
			}
			IntrospectionResult retVal = originalIntrospection.HttpRequestReceivedEnter(tag, serialNo, methodHashId, channel, pipeline, request, isChunked);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.HttpRequestReceivedEnter", tag, e);
			utils.rethrowIfNecessary(e);
			// On failure the sensor flag is dropped and the top-most bit below the sign bit is set
			// to mark the error in the returned flags.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				{
					// Runs on every exit path, including early returns and exceptions, so the tag
					// is never left inside an introspection.
					tag.endIntrospection();
				}
			}
		}
	}

	/**
	 *
	 * Introspection for HttpChunkReceivedEnter
	 *
	 * @param sensors  the sensor flags that are active during the execution of the instrumented method
	 * @param traceTag the TraceTag
	 * @param channel  parameter channel of the instrumented method
	 * @param chunk    parameter chunk of the instrumented method
	 * @param isLast   parameter isLast of the instrumented method
	 * @return the long flag of sensors after processing this event
	 */
	@IntrospectionCall
	public static long HttpChunkReceivedEnter(long sensors, Object traceTag, Object channel, Object chunk, boolean isLast) {
		// Same guard sequence as HttpRequestReceivedEnter, so chunk events are recorded under the
		// same conditions as the request.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "HttpChunkReceivedEnter", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			{
				if (tag == null) {
					return sensors;
				}
			}
			{
				if (!utils.checkLinkInsertionArea(tag)) {
					return sensors;
				}
			}
			{
				if (!utils.beginIntrospection(tag)) {
					return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
				}
				beganIntrospection = true;
			}
			IntrospectionResult retVal = originalIntrospection.HttpChunkReceivedEnter(tag, channel, chunk, isLast);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.HttpChunkReceivedEnter", tag, e);
			utils.rethrowIfNecessary(e);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				{
					tag.endIntrospection();
				}
			}
		}
	}

	/**
	 *
	 * Introspection for HttpRequestReceivedExit
	 *
	 * @param sensors   the sensor flags that are active during the execution of the instrumented method
	 * @param traceTag  the TraceTag
	 * @param channel   parameter channel of the instrumented method
	 * @param isChunked parameter isChunked of the instrumented method
	 */
	@IntrospectionCall
	public static void HttpRequestReceivedExit(long sensors, Object traceTag, Object channel, boolean isChunked) {
		// Exit events return no flags, so a failed begin just returns instead of removing the
		// sensor flag.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "HttpRequestReceivedExit", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			{
				if (tag == null) {
					return;
				}
			}
			{
				if (!utils.checkLinkInsertionArea(tag)) {
					return;
				}
			}
			{
				if (!utils.beginIntrospection(tag)) {
					return;
				}
				beganIntrospection = true;
			}
			originalIntrospection.HttpRequestReceivedExit(tag, channel, isChunked);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.HttpRequestReceivedExit", tag, e);
			utils.rethrowIfNecessary(e);
		} finally {
			if (beganIntrospection) {
				{
					tag.endIntrospection();
				}
			}
		}
	}

	/**
	 *
	 * Introspection for HttpChunkReceivedExit
	 *
	 * @param sensors  the sensor flags that are active during the execution of the instrumented method
	 * @param traceTag the TraceTag
	 * @param channel  parameter channel of the instrumented method
	 * @param isLast   parameter isLast of the instrumented method
	 */
	@IntrospectionCall
	public static void HttpChunkReceivedExit(long sensors, Object traceTag, Object channel, boolean isLast) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "HttpChunkReceivedExit", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			{
				if (tag == null) {
					return;
				}
			}
			{
				if (!utils.checkLinkInsertionArea(tag)) {
					return;
				}
			}
			{
				if (!utils.beginIntrospection(tag)) {
					return;
				}
				beganIntrospection = true;
			}
			originalIntrospection.HttpChunkReceivedExit(tag, channel, isLast);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.HttpChunkReceivedExit", tag, e);
			utils.rethrowIfNecessary(e);
		} finally {
			if (beganIntrospection) {
				{
					tag.endIntrospection();
				}
			}
		}
	}

	/**
	 *
	 * Introspection for SetTracingResponseHeaders
	 *
	 * @param sensors  the sensor flags that are active during the execution of the instrumented method
	 * @param traceTag the TraceTag
	 * @param response parameter response of the instrumented method
	 */
	@IntrospectionCall
	public static void SetTracingResponseHeaders(long sensors, Object traceTag, Object response) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "SetTracingResponseHeaders", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			{
				if (tag == null) {
					return;
				}
			}
			{
				if (!utils.checkLinkInsertionArea(tag)) {
					return;
				}
			}
			{
				if (!utils.beginIntrospection(tag)) {
					return;
				}
				beganIntrospection = true;
			}
			originalIntrospection.SetTracingResponseHeaders(tag, response);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.SetTracingResponseHeaders", tag, e);
			utils.rethrowIfNecessary(e);
		} finally {
			if (beganIntrospection) {
				{
					tag.endIntrospection();
				}
			}
		}
	}

	/**
	 * Introspects encoding of HTTP response.
	 *
	 * @param sensors the sensor flags that are active during the execution of the instrumented method
	 * @param traceTag the TraceTag
	 * @param channel the channel
	 * @param response the response
	 * @param isChunked whether the response will be chunked
	 * @param isContentLengthSet true if the response contains a ContentLength header
	 */
	@IntrospectionCall
	public static void EncodeHttpResponse(long sensors, Object traceTag, Object channel, Object response, boolean isChunked, boolean isContentLengthSet) {
		// Encoding of the response skips the link insertion area check, so it is recorded even
		// outside that area.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "EncodeHttpResponse", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			{
				if (tag == null) {
					return;
				}
			}
			{
				if (!utils.beginIntrospection(tag)) {
					return;
				}
				beganIntrospection = true;
			}
			originalIntrospection.EncodeHttpResponse(tag, channel, response, isChunked, isContentLengthSet);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.EncodeHttpResponse", tag, e);
			utils.rethrowIfNecessary(e);
		} finally {
			if (beganIntrospection) {
				{
					tag.endIntrospection();
				}
			}
		}
	}

	/**
	 * Introspects encoding of HTTP chunk.
	 *
	 * @param sensors the sensor flags that are active during the execution of the instrumented method
	 * @param traceTag the TraceTag
	 * @param channel the channel
	 * @param chunk the chunk
	 * @param isLast whether it is the last chunk of a response
	 */
	@IntrospectionCall
	public static void EncodeHttpChunk(long sensors, Object traceTag, Object channel, Object chunk, boolean isLast) {
		// Like EncodeHttpResponse, chunk encoding does not check the link insertion area.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "EncodeHttpChunk", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			{
				if (tag == null) {
					return;
				}
			}
			{
				if (!utils.beginIntrospection(tag)) {
					return;
				}
				beganIntrospection = true;
			}
			originalIntrospection.EncodeHttpChunk(tag, channel, chunk, isLast);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.EncodeHttpChunk", tag, e);
			utils.rethrowIfNecessary(e);
		} finally {
			if (beganIntrospection) {
				{
					tag.endIntrospection();
				}
			}
		}
	}

	/**
	 *
	 * Introspection for ChannelClosed
	 *
	 * @param sensors the sensor flags that are active during the execution of the instrumented method
	 * @param traceTag the TraceTag
	 * @param channel parameter channel of the instrumented method
	 */
	@IntrospectionCall
	public static void ChannelClosed(long sensors, Object traceTag, Object channel) {
		// Channel close runs the full guard sequence, including the link insertion area check.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "ChannelClosed", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			{
				if (tag == null) {
					return;
				}
			}
			{
				if (!utils.checkLinkInsertionArea(tag)) {
					return;
				}
			}
			{
				if (!utils.beginIntrospection(tag)) {
					return;
				}
				beganIntrospection = true;
			}
			originalIntrospection.ChannelClosed(tag, channel);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.ChannelClosed", tag, e);
			utils.rethrowIfNecessary(e);
		} finally {
			if (beganIntrospection) {
				{
					tag.endIntrospection();
				}
			}
		}
	}

	/**
	 *
	 * Introspection for ElasticsearchMainEnter
	 *
	 */
	@IntrospectionCall
	public static void ElasticsearchMainEnter() {
		// Startup hooks take no tag and no sensor flags, so they run without the begin and end
		// pairing.
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NettyIntrospection.class, "ElasticsearchMainEnter", null);
			}
			originalIntrospection.ElasticsearchMainEnter();
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.ElasticsearchMainEnter", null, e);
			utils.rethrowIfNecessary(e);
		}
	}

	/**
	 *
	 * Introspection for LinkerdMainEnter
	 *
	 */
	@IntrospectionCall
	public static void LinkerdMainEnter() {
		// No debug trace is written here, unlike ElasticsearchMainEnter.
		try {
			originalIntrospection.LinkerdMainEnter();
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.LinkerdMainEnter", null, e);
			utils.rethrowIfNecessary(e);
		}
	}

	/**
	 *
	 * Introspection for ExceptionInInstrumentedCode
	 *
	 * @param t parameter t of the instrumented method
	 */
	@IntrospectionCall
	public static void ExceptionInInstrumentedCode(Throwable t) {
		// Exceptions from the handler are logged and passed to rethrowIfNecessary, so only errors
		// it selects reach the instrumented code.
		try {
			originalIntrospection.ExceptionInInstrumentedCode(t);
		} catch (Throwable e) {
			utils.logException("NettyIntrospection.ExceptionInInstrumentedCode", null, e);
			utils.rethrowIfNecessary(e);
		}
	}
}
