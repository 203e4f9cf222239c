/*
 * Static entry points that forward each hooked URLConnection event to one shared
 * UrlConnectionHttpIntrospection instance after guard checks. Most wrappers cast the trace tag,
 * check the sensor flag, a non-null tag and the subpath or link-insertion state, then begin an
 * introspection on the tag and end it in finally only if that begin succeeded. Any Throwable is
 * logged and handed to rethrowIfNecessary, so a failure that is not rethrown leaves the hooked
 * call running. GetInputStreamExit reaches GetInputStreamExitCaptureHeaders through the shared
 * instance, but only after the tracked entry is left.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class UrlConnectionHttpIntrospectionWrapper {
	/**
	 * Built once at class load; every call on every thread goes through this one sensor, prefix,
	 * helper and introspection instance, so none of them may hold per-request state.
	 */
	private static final Sensor sensor = HttpSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final UrlConnectionHttpIntrospection originalIntrospection = new UrlConnectionHttpIntrospection();

	/**
	 * Throws so the class is only used through its static methods.
	 */
	private UrlConnectionHttpIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static void ConnectEnter(final long sensors, Object traceTag, Object httpUrlConnection, boolean connected) {
		TraceTag tag = null;
		// Set only after beginIntrospection returns true, so the finally block calls
		// endIntrospection exactly once per successful begin and never on a null tag.
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, UrlConnectionHttpIntrospection.class, "ConnectEnter", tag);
			}
			// Early returns happen before beginIntrospection, so the finally block has nothing to
			// end.
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			
			if (!utils.checkSubPathStarted(tag)) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			
			originalIntrospection.ConnectEnter(tag, httpUrlConnection, connected);
		} catch (Throwable ex) {
			utils.logException("UrlConnectionHttpIntrospection.ConnectEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}
	
	@IntrospectionCall
	public static boolean IsSettingOfRequestPropertyBlocked(final boolean isInsideConnectOrGetInputStream, String key) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, UrlConnectionHttpIntrospection.class, "IsSettingOfRequestPropertyBlocked", null);
			}
			boolean retVal = originalIntrospection.IsSettingOfRequestPropertyBlocked(isInsideConnectOrGetInputStream, key);

			return retVal;
		} catch (Throwable ex) {
			utils.logException("UrlConnectionHttpIntrospection.IsSettingOfRequestPropertyBlocked", null, ex);
			utils.rethrowIfNecessary(ex);
			// Reached only when rethrowIfNecessary does not rethrow; false means the request
			// property is not blocked, so a failure never suppresses a header set by the
			// application.
			return false;
		}
	}

	@IntrospectionCall
	public static long GetInputStreamEnter(final long sensors, Object traceTag, int serialNo, Object introspectionName) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, UrlConnectionHttpIntrospection.class, "GetInputStreamEnter", tag, serialNo);
			}
			// Failed checks return the incoming flags unchanged, while a failed beginIntrospection
			// below also strips this sensor's flag from the returned value.
			if (!utils.checkSensorFlag(sensors)) return sensors;
			if (tag == null) return sensors;
			
			if (!utils.checkLinkInsertionArea(tag)) return sensors;
			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;
			
			IntrospectionResult retVal = originalIntrospection.GetInputStreamEnter(tag, serialNo, introspectionName);

			// The ON or OFF result from the shared instance is turned into the flag word handed
			// back to the caller.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("UrlConnectionHttpIntrospection.GetInputStreamEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// On an error the sensor's flag is removed and FLAG_ABORTED is added, so with sensors
			// holding only this sensor's flag the result is just FLAG_ABORTED.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
}
	}
	
	@IntrospectionCall
	public static void GetInputStreamInsertLink(final long sensors, Object traceTag, int serialNo, Object introspectionName) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, UrlConnectionHttpIntrospection.class, "GetInputStreamInsertLink", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			
			if (!utils.checkSubPathStarted(tag)) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			
			originalIntrospection.GetInputStreamInsertLink(tag, serialNo, introspectionName);
		} catch (Throwable ex) {
			utils.logException("UrlConnectionHttpIntrospection.GetInputStreamInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void GetInputStreamExit(final long sensors, Object traceTag, int serialNo, Object introspectionName) {
		try {
			if (sensor.isDebug()) {
				// The tag is not cast here, so tracing gets null; the cast and the entry-tracker
				// check happen inside GetInputStreamExit through leaveEntryPoint.
				Logger.traceMethodCall(sensor, UrlConnectionHttpIntrospection.class, "GetInputStreamExit", null, serialNo);
			}
			originalIntrospection.GetInputStreamExit(sensors, traceTag, serialNo, introspectionName);
		} catch (Throwable ex) {
			utils.logException("UrlConnectionHttpIntrospection.GetInputStreamExit", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	
	/**
	 * Has no subpath or link-insertion check because the shared method checks isSubPathStarted and
	 * endLinkInsertionArea itself before reading the response code and headers.
	 */
	public static void GetInputStreamExitCaptureHeaders(final long sensors, Object traceTag, int serialNo, Object introspectionName) {
		TraceTag tag= null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, UrlConnectionHttpIntrospection.class, "GetInputStreamExitCaptureHeaders", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			
			originalIntrospection.GetInputStreamExitCaptureHeaders(tag, serialNo, introspectionName);
		} catch (Throwable ex) {
			utils.logException("UrlConnectionHttpIntrospection.GetInputStreamExitCaptureHeaders", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection)
			{
				tag.endIntrospection();
			}
		}
	}
}
