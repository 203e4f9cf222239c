/*
 * Static entry points for instrumented Thrift code. Each one forwards to a single shared
 * ThriftIntrospection and reports the outcome as a sensor bitmask. The gates run in a fixed order:
 * sensor flag, null tag, link insertion area (plus a started subpath for link insertion), then
 * beginIntrospection. A finally block calls endIntrospection only when begin succeeded. When a
 * gate fails before begin, sensors is returned unchanged. When begin refuses, this sensor's flag
 * is removed. On any Throwable, the flag is removed and FLAG_ABORTED is set. The two logging entry
 * points skip all tag checks.
 */
package com.dynatrace.agent.introspection.thrift;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/** Wrapper for Thrift introspection class */
public final class ThriftIntrospectionWrapper {
	
	/**
	 * The singleton Thrift sensor; the logging prefix and the IntrospectionUtils gate helper are
	 * built from it.
	 */
	private final static Sensor sensor = ThriftSensor.get();
	private final static String LOGGING_PREFIX = sensor.getLoggingPrefix();
	
	private final static IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * One instance serves all calls, so its first-exception flag covers every call made through
	 * this wrapper.
	 */
	private final static ThriftIntrospection originalIntrospection = new ThriftIntrospection();

	/**
	 * The class is a static holder only; constructing it always throws.
	 */
	private ThriftIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static long ClientNodeEnter(long sensors, Object traceTag, int serialNo, String serviceName, String methodName, Object serviceClient, boolean isCassandra) {
		// Declared outside the try so that catch and finally can still see the tag and whether
		// introspection began.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// A wrong tag type throws ClassCastException here, which is caught below and reported
			// as an abort.
			tag = (TraceTag) traceTag;
			if(sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThriftIntrospection.class, "ClientNodeEnter", tag, serialNo);
			}

			if (!utils.checkSensorFlag(sensors)) return sensors;

			if (tag == null) return sensors;

			if (!utils.checkLinkInsertionArea(tag)) return sensors;

			// Clearing this sensor's flag from the mask tells the caller that this sensor did not
			// run.
			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.ClientNodeEnter(tag, serialNo, serviceName, methodName, serviceClient, isCassandra);
			// handleIntrospectionResult converts ON or OFF into the mask returned to the
			// instrumented code.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("ThriftIntrospection.ClientNodeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return (FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED);
		} finally {
			// Pairs endIntrospection with a successful beginIntrospection on every exit path,
			// whether a return or an exception.
			if (beganIntrospection) tag.endIntrospection();
		}
	}
			
	@IntrospectionCall
	public static void ClientInsertLinkAndSaveLinkToField(long sensors, Object traceTag, Object arguments) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if(sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThriftIntrospection.class, "ClientInsertLinkAndSaveLinkToField", tag);
			}

			if (!utils.checkSensorFlag(sensors)) return;

			if (tag == null) return;

			// Link insertion needs an existing subpath; unlike ClientNodeEnter, this path never
			// starts one.
			if (!utils.checkSubPathStarted(tag)) return;

			if (!utils.checkLinkInsertionArea(tag)) return;

			// With no mask to return, a refused begin simply ends the call.
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.ClientInsertLinkAndSaveLinkToField(tag, arguments);
			// there is no return value
			return;
		} catch (Throwable ex) {
			utils.logException("ThriftIntrospection.ClientInsertLinkAndSaveLinkToField", tag, ex);
			utils.rethrowIfNecessary(ex);
			// After logging, and rethrowing if needed, the exception is swallowed because a void
			// entry point has no abort flag to report.
			return;
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	@IntrospectionCall
	public static long ServerNodeEnter(long sensors, Object traceTag, int serialNo, String serializedLink, String serviceName, String methodName) {		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if(sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThriftIntrospection.class, "ServerNodeEnter", tag, serialNo);
			}

			if (!utils.checkSensorFlag(sensors)) return sensors;

			if (tag == null) return sensors;

			// The server uses the same gate order as the client, but it passes serializedLink so
			// the new subpath gets an uplink.
			if (!utils.checkLinkInsertionArea(tag)) return sensors;

			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.ServerNodeEnter(tag, serialNo, serializedLink, serviceName, methodName);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("ThriftIntrospection.ServerNodeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Same abort mask as the client: this sensor's flag is cleared and FLAG_ABORTED is
			// set.
			return (FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED);
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	@IntrospectionCall
	public static void LogFromInstrumentedCode(String msg) {
		try {
			if(sensor.isDebug()) {
				// No trace tag is available here, so null is passed for tracing and for exception
				// logging.
				Logger.traceMethodCall(sensor, ThriftIntrospection.class, "LogFromInstrumentedCode", null);
			}


			originalIntrospection.LogFromInstrumentedCode(msg);
			// there is no return value
			return;
		} catch (Throwable ex) {
			utils.logException("ThriftIntrospection.LogFromInstrumentedCode", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}
	
	@IntrospectionCall
	public static void ExceptionInInstrumentedCode(Throwable throwable) {
		try {
			if(sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThriftIntrospection.class, "ExceptionInInstrumentedCode", null);
			}


			// The delegate decides whether to log at warning or debug level, based on its
			// first-exception flag.
			originalIntrospection.ExceptionInInstrumentedCode(throwable);
			// there is no return value
			return;
		} catch (Throwable ex) {
			utils.logException("ThriftIntrospection.ExceptionInInstrumentedCode", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	} 
}
