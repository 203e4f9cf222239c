/*
 * Forwards Apache async HTTP client hook calls to one shared ApacheAsyncHttpIntrospection
 * instance, wrapping each call in debug tracing, guard checks and exception handling. Hooks that
 * receive a sensor mask and a tag check the sensor flag, the tag and the link-insertion area
 * before calling beginIntrospection, and pair a successful begin with endIntrospection in a
 * finally block. The two Enter hooks that return a long fold the introspection result back into
 * the caller's sensor mask and clear this sensor's flag on null arguments, a refused begin or a
 * thrown failure. Hooks without a tag only trace, delegate and log failures, with no begin/end
 * pairing. The static fields must initialize in declaration order: the sensor, then its logging
 * prefix, then the utils built from both.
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

/**
 * Static entry points for the Apache async HTTP client hooks. Each method casts the raw tag, runs
 * its guard checks, and delegates to ApacheAsyncHttpIntrospection, catching every Throwable so a
 * failure in the sensor is logged and rethrown only when utils decides it must be.
 */
public final class ApacheAsyncHttpIntrospectionWrapper {

	/**
	 * Resolved once at class load; LOGGING_PREFIX and utils read it during static initialization,
	 * which follows declaration order, so this field must stay declared before them or they would
	 * see null.
	 */
	private static final Sensor sensor = HttpSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	/**
	 * Every guard check, exception log and rethrow decision in the hooks goes through this single
	 * instance, so changing its behaviour changes every hook at once.
	 */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * Shared by all threads; the wrapper keeps no per-call state, so everything per call travels
	 * in the arguments and the tag.
	 */
	private static final ApacheAsyncHttpIntrospection originalIntrospection = new ApacheAsyncHttpIntrospection();
	
	private ApacheAsyncHttpIntrospectionWrapper() {
		// Only static methods are used; constructing an instance is treated as an error.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}
	
	/**
	 * Returns the sensor mask for the rest of this call: unchanged when a flag, tag or link-area
	 * guard declines, and otherwise the value handleIntrospectionResult builds from the 4.0
	 * introspection result.
	 */
	@IntrospectionCall
	public static long ClientExecPrepareEnter40(long sensors, Object traceTag, int serialNo, Object state, Object httpHost, Object request) {
		// Both locals are declared outside the try so the catch and finally blocks can read them;
		// tag stays null until the cast succeeds.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// The cast sits inside the try so a tag of the wrong type is logged like any other
			// failure; tag stays null in that case, so the finally block does nothing.
			tag = (TraceTag)traceTag;
			// Tracing runs only in debug mode and sits inside the try, so a failure while tracing
			// is logged and handled like an introspection failure.
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecPrepareEnter40", tag, serialNo);
			}
			// A null state or request clears this sensor's flag from the returned mask, which
			// disables the remaining hooks of this call; the checks run before the sensor flag
			// test, so they are logged even when the sensor is already off.
			if (state == null) { utils.logFailedNullCheck("state"); return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			if (request == null) { utils.logFailedNullCheck("request"); return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			// From here on an early return passes the mask back unchanged, unlike the null checks
			// above, which clear the flag.
			if (!utils.checkSensorFlag(sensors)) { return sensors; }
			// A null traceTag also gets here, because casting null succeeds; this test must come
			// before checkLinkInsertionArea, which is handed the tag.
			if (tag == null) { return sensors; }
			if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
			// A refused beginIntrospection clears the sensor flag instead of returning the mask
			// unchanged, so later hooks of this call see the sensor as off.
			if (!utils.beginIntrospection(tag)) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			// Set only after beginIntrospection has returned true; no guard can return between the
			// begin and this line.
			beganIntrospection = true;
			// The 4.0 introspection is not given the sensor mask, unlike the 4.1 variant, which
			// passes sensors in first.
			IntrospectionResult retVal = originalIntrospection.ClientExecPrepareEnter40(tag, serialNo, state, httpHost, request);
			// Offset 0 and false are passed for every Enter hook in this class; the result is
			// folded into the incoming mask.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			// The tag may still be null here if the cast itself failed, so the log call must
			// accept a null tag.
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecPrepareEnter40", tag, ex);
			// If this rethrows, the return below is skipped, but the finally block still ends any
			// introspection that was begun.
			utils.rethrowIfNecessary(ex);
			// On failure the sensor flag is cleared and bit 62 (0x4000000000000000L) is set in the
			// returned mask, marking that this call threw; the bit is ORed after removal so it
			// survives even if it overlaps nothing else in the mask.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			// endIntrospection runs only when beginIntrospection succeeded, so every begin is
			// paired with exactly one end even if the introspection throws; an early return before
			// the flag is set must not end anything.
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Unlike the Enter hooks, this void hook also requires checkSubPathStarted, and a guard
	 * failure or a logged exception leaves nothing in a mask for later hooks to see.
	 */
	@IntrospectionCall
	public static void ClientExecPrepareInsertLink40(long sensors, Object traceTag, Object state, Object httpHost, Object request) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecPrepareInsertLink40", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			// Runs after the null-tag test, so it is never handed a null tag.
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			// State, host and request are forwarded without any null checks in this hook.
			originalIntrospection.ClientExecPrepareInsertLink40(tag, state, httpHost, request);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecPrepareInsertLink40", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * A pure pass-through: the raw mask and the untyped tag go straight to the introspection, with
	 * no cast, no guards and no begin/end pairing in this wrapper, so trace and log calls get a
	 * null tag.
	 */
	@IntrospectionCall
	public static void ClientExecPrepareExit40(long sensors, Object tagO, Object state, Object httpHost, Object request) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecPrepareExit40", null);
			}
			originalIntrospection.ClientExecPrepareExit40(sensors, tagO, state, httpHost, request);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecPrepareExit40", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * Takes no sensor mask or tag, so it runs whatever the sensor flag is and without begin/end
	 * pairing.
	 */
	@IntrospectionCall
	public static void ClientExecPrepareRequestEnter40(Object state) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecPrepareRequestEnter40", null);
			}
			// Null state is logged and skipped; the other state-taking hooks below pass a null
			// state on unchecked.
			if (state == null) { utils.logFailedNullCheck("state"); return; }
			originalIntrospection.ClientExecPrepareRequestEnter40(state);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecPrepareRequestEnter40", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * The response is forwarded unchecked as well, so a null can reach the introspection.
	 */
	@IntrospectionCall
	public static void ClientExecResponseReceivedEnter40(Object state, Object response) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecResponseReceivedEnter40", null);
			}
			originalIntrospection.ClientExecResponseReceivedEnter40(state, response);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecResponseReceivedEnter40", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * Only tracing and the catch surround the delegation; a failure is logged with a null tag
	 * because this hook has none.
	 */
	@IntrospectionCall
	public static void ClientExecResponseCompletedEnter40(Object state) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecResponseCompletedEnter40", null);
			}
			originalIntrospection.ClientExecResponseCompletedEnter40(state);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecResponseCompletedEnter40", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * The exception parameter is a value handed to the hook and is forwarded as-is; it is separate
	 * from ex in the catch, which is only a failure thrown by the hook itself.
	 */
	@IntrospectionCall
	public static void ClientExchangeHandlerFailedEnter40(Object outerHandler, Exception exception) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExchangeHandlerFailedEnter40", null);
			}
			originalIntrospection.ClientExchangeHandlerFailedEnter40(outerHandler, exception);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExchangeHandlerFailedEnter40", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * Same guard order and mask rules as ClientExecPrepareEnter40, but the null checks test
	 * request and handler instead of state and request.
	 */
	@IntrospectionCall
	public static long ClientExecPrepareEnter41(long sensors, Object traceTag, int serialNo, Object httpHost, Object request, Object handler) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecPrepareEnter41", tag, serialNo);
			}
			// The request check comes first, so a call where both request and handler are null
			// logs only the request failure.
			if (request == null) { utils.logFailedNullCheck("request"); return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			if (handler == null) { utils.logFailedNullCheck("handler"); return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			if (!utils.checkSensorFlag(sensors)) { return sensors; }
			if (tag == null) { return sensors; }
			if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
			if (!utils.beginIntrospection(tag)) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			beganIntrospection = true;
			// The 4.1 introspection also receives the incoming mask, which the 4.0 call does not.
			IntrospectionResult retVal = originalIntrospection.ClientExecPrepareEnter41(sensors, tag, serialNo, httpHost, request, handler);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecPrepareEnter41", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Same failure encoding as the 4.0 variant: sensor flag cleared, then bit 62
			// (0x4000000000000000L) set, so callers can tell a thrown introspection from a normal
			// early return.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Guards mirror ClientExecPrepareInsertLink40 step for step; only the state argument is
	 * replaced by handler.
	 */
	@IntrospectionCall
	public static void ClientExecPrepareInsertLink41(long sensors, Object traceTag, Object httpHost, Object request, Object handler) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecPrepareInsertLink41", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.ClientExecPrepareInsertLink41(tag, httpHost, request, handler);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecPrepareInsertLink41", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Like ClientExecPrepareExit40, a pure pass-through; ClientExecPrepareExitCommon, which
	 * applies the full guard set, is a separate public method.
	 */
	@IntrospectionCall
	public static void ClientExecPrepareExit41(long sensors, Object tagO, Object httpHost, Object request, Object handler) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecPrepareExit41", null);
			}
			originalIntrospection.ClientExecPrepareExit41(sensors, tagO, httpHost, request, handler);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecPrepareExit41", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * Tagless like the 4.0 response hook; response and handler are both forwarded without null
	 * checks.
	 */
	@IntrospectionCall
	public static void ClientExecResponseReceivedEnter41(Object response, Object handler) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecResponseReceivedEnter41", null);
			}
			originalIntrospection.ClientExecResponseReceivedEnter41(response, handler);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecResponseReceivedEnter41", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * State and handler are forwarded unchecked; a failure is logged with a null tag.
	 */
	@IntrospectionCall
	public static void ClientExecResponseCompletedEnter41(Object state, Object handler) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecResponseCompletedEnter41", null);
			}
			originalIntrospection.ClientExecResponseCompletedEnter41(state, handler);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecResponseCompletedEnter41", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * Tagless 4.1 counterpart of ClientExchangeHandlerFailedEnter40, taking a handler in place of
	 * the outer handler.
	 */
	@IntrospectionCall
	public static void ClientExchangeHandlerFailedEnter41(Object handler, Exception exception) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExchangeHandlerFailedEnter41", null);
			}
			originalIntrospection.ClientExchangeHandlerFailedEnter41(handler, exception);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExchangeHandlerFailedEnter41", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * Guarded like the InsertLink hooks but without checkSubPathStarted; handler is forwarded even
	 * when it is null.
	 */
	@IntrospectionCall
	public static void ClientExchangeHandlerResponseCompletedEnter(long sensors, Object traceTag, Object handler) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExchangeHandlerResponseCompletedEnter", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.ClientExchangeHandlerResponseCompletedEnter(tag, handler);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExchangeHandlerResponseCompletedEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Takes no sensor mask, so the sensor flag cannot gate it; only a non-null tag is required,
	 * and there is no begin/end pairing.
	 */
	@IntrospectionCall
	public static void ClientExchangeHandlerResponseCompletedExit(Object traceTag) {
		TraceTag tag = null;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExchangeHandlerResponseCompletedExit", tag);
			}
			// A failed cast is caught below, so only a null tag reaches this return.
			if (tag == null) { return; }
			originalIntrospection.ClientExchangeHandlerResponseCompletedExit(tag);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExchangeHandlerResponseCompletedExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * This hook and the five after it share one guard sequence of flag, non-null tag,
	 * link-insertion area and begin, with no subpath check.
	 */
	@IntrospectionCall
	public static void FutureCallbackCompletedEnter(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "FutureCallbackCompletedEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			// serialNo is forwarded with the tag unchanged and is also part of the debug trace
			// above.
			originalIntrospection.FutureCallbackCompletedEnter(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.FutureCallbackCompletedEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Identical guards to FutureCallbackCompletedEnter; only the delegated method differs.
	 */
	@IntrospectionCall
	public static void FutureCallbackFailedEnter(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "FutureCallbackFailedEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.FutureCallbackFailedEnter(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.FutureCallbackFailedEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Same guards as ClientExchangeHandlerResponseCompletedEnter; the handler is forwarded without
	 * a null check.
	 */
	@IntrospectionCall
	public static void ClientExchangeHandlerResponseReceivedEnter(long sensors, Object traceTag, Object handler) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExchangeHandlerResponseReceivedEnter", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.ClientExchangeHandlerResponseReceivedEnter(tag, handler);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExchangeHandlerResponseReceivedEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Guarded like the future-callback hooks, so a response is not reported when the flag is off
	 * or the tag is null or outside the link-insertion area.
	 */
	@IntrospectionCall
	public static void ResponseConsumerResponseReceivedEnter(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ResponseConsumerResponseReceivedEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.ResponseConsumerResponseReceivedEnter(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ResponseConsumerResponseReceivedEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Same guard sequence as ResponseConsumerResponseReceivedEnter; only the delegated method
	 * differs.
	 */
	@IntrospectionCall
	public static void ResponseConsumerResponseCompletedEnter(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ResponseConsumerResponseCompletedEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.ResponseConsumerResponseCompletedEnter(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ResponseConsumerResponseCompletedEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Guarded the same as the completed hook, so a consumer failure is not reported when the flag
	 * is off or the tag is null or outside the link-insertion area.
	 */
	@IntrospectionCall
	public static void ResponseConsumerFailedEnter(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ResponseConsumerFailedEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.ResponseConsumerFailedEnter(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ResponseConsumerFailedEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	/**
	 * Shared Exit logic for both client versions. It has no IntrospectionCall marker, and the tag
	 * is used only for the guards; the introspection receives just host, request and handler. A
	 * null handler is logged and skipped before any flag check.
	 */
	public static void ClientExecPrepareExitCommon(long sensors, Object traceTag, Object httpHost, Object request, Object handler) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ApacheAsyncHttpIntrospection.class, "ClientExecPrepareExitCommon", tag);
			}
			if (handler == null) { utils.logFailedNullCheck("handler"); return; }
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			// As with the InsertLink hooks, the subpath check applies here, which the response and
			// callback hooks do not require.
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.ClientExecPrepareExitCommon(httpHost, request, handler);
		} catch (Throwable ex) {
			utils.logException("ApacheAsyncHttpIntrospection.ClientExecPrepareExitCommon", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				// Reached even when the introspection throws and rethrowIfNecessary propagates the
				// failure, so a begun introspection is always ended.
				tag.endIntrospection();
			}
		}
	}
	
}
