/*
 * Static entry points take calls from instrumented servlet, filter, request-dispatcher, response
 * and framework code and forward each one to a single shared ServletIntrospection. Each call is
 * wrapped so that any Throwable is logged and handed to IntrospectionUtils.rethrowIfNecessary
 * rather than escaping directly. Methods that receive a trace tag cast it from Object and run a
 * chain of guards, in a fixed order per method, drawn from wrapper null checks, checkSensorFlag,
 * the tag null check, checkSubPathStarted, checkLinkInsertionArea and beginIntrospection; the
 * first guard that fails returns early. Once beginIntrospection succeeds, a finally block calls
 * endIntrospection on the same tag, so every successful begin is matched by one end. Methods
 * without a tag skip the guards and the begin/end pair, and the static sensor, utils and delegate
 * are shared by all calls.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;

/**
 * Introspection wrapper for ServletIntrospection.
 *
 * The main purpose of this class is to handle throwables gracefully before delegating to {@link ServletIntrospection}.
 */
public final class ServletIntrospectionWrapper {
	/**
	 * Static fields initialise in textual order. LOGGING_PREFIX and utils both read sensor, so
	 * they must stay below it; moving them up would leave them working from a null sensor.
	 */
	private final static Sensor sensor = ServletSensor.get();

	/**
	 * The prefix is read once, when the class initialises, and handed to the utils constructor
	 * below; a later change in what the sensor returns is not seen by this field.
	 */
	private final static String LOGGING_PREFIX = sensor.getLoggingPrefix();
	/**
	 * One shared utils instance serves every entry point. It does all logging, guard checks and
	 * the rethrow decision.
	 */
	private final static IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * This is the single delegate. Every public method here forwards to the method of the same
	 * name on it, once its own guards pass.
	 */
	private final static ServletIntrospection originalIntrospection = new ServletIntrospection();

	/**
	 * The class only has static entry points. The constructor throws so that no instance is ever
	 * created.
	 */
	private ServletIntrospectionWrapper() {
		// Only code inside this class, or reflection, can reach a private constructor, and the
		// throw makes either attempt fail immediately.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static void OnWrapperCreateInstanceException(final Throwable throwable) {
		// This entry point writes no debug trace and runs no guard, so the throwable reaches the
		// delegate exactly as given, null included.
		try {
			originalIntrospection.OnWrapperCreateInstanceException(throwable);
		} catch (Throwable ex) {
			// There is no tag in this method, so null is logged in its place. If
			// rethrowIfNecessary returns instead of throwing, the method returns normally and the
			// caller never sees the failure.
			utils.logException("ServletIntrospection.OnWrapperCreateInstanceException", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	@IntrospectionCall
	public static void FilterInit(Object filter, Object filterConfig) {
		try {
			// Filter lifecycle calls carry no trace tag, so the debug trace is written with null
			// where other entry points pass the tag.
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterInit", null); }
			// A null filterConfig is logged and the delegate is skipped. FilterInit on the
			// delegate therefore never sees a null config.
			if (filterConfig == null) {
				utils.logFailedNullCheck("filterConfig");
				return;
			}
			// Only the config is checked for null; filter reaches the delegate as given.
			originalIntrospection.FilterInit(filter, filterConfig);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.FilterInit", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	@IntrospectionCall
	public static void FilterDestroy(Object filter) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterDestroy", null); }
			// FilterDestroy has no guard at all, so a null filter is passed straight to the
			// delegate.
			originalIntrospection.FilterDestroy(filter);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.FilterDestroy", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	/**
	 * This returns the delegate's long value. It returns 0 when the tag is null, when
	 * beginIntrospection refuses, or when a throwable is swallowed.
	 */
	@IntrospectionCall
	public static long FilterOrServletEnter(long sensors, Object traceTag, int serialNo, Object thisObject, ServletRequestWrapperInterface requestWrapper, ServletResponseWrapperInterface responseWrapper) {
		// tag and beganIntrospection are declared outside the try so that catch and finally can
		// read them. A failed cast leaves tag null, and that null is what gets logged.
		TraceTag tag = null;
		// The finally block reads this flag, so it must start false. Otherwise an early return or
		// an exception before beginIntrospection would end an introspection that was never begun.
		boolean beganIntrospection = false;
		try {
			// The cast sits inside the try, so a ClassCastException is caught and logged like any
			// other throwable.
			tag = (TraceTag) traceTag;
			// The trace is written before the null check, so with debug on, a call with a null tag
			// is still recorded before it returns 0.
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterOrServletEnter", tag, serialNo); }
			// This method has no checkSensorFlag guard. The full sensors mask goes to the delegate
			// unfiltered, and a null tag yields 0 rather than sensors.
			if (tag == null) { return 0; }
			// beganIntrospection is set only after beginIntrospection returns true. If begin
			// refuses or throws, finally does not call endIntrospection, which keeps begin and end
			// calls paired.
			if (!utils.beginIntrospection(tag)) { return 0; }
			beganIntrospection = true;
			// The request and response wrappers are not null-checked here, so the delegate must
			// accept nulls in them.
			long retVal = originalIntrospection.FilterOrServletEnter(sensors, tag, serialNo, thisObject, requestWrapper, responseWrapper);
			return retVal;
		} catch (Throwable ex) {
			// After a failed cast, tag is still null and is logged as null. Also,
			// beganIntrospection stays false in that case, so finally does nothing.
			utils.logException("ServletIntrospection.FilterOrServletEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				// Because this sits in finally, it also runs on the normal return above, after
				// retVal has been computed. It also runs when rethrowIfNecessary throws, so a
				// rethrown failure still closes the introspection.
				tag.endIntrospection();
			}
		}
		// This is reached only when a caught throwable was not rethrown.
		return 0;
	}
	/**
	 * Works as a filter on the incoming mask and never calls beginIntrospection, so it has no
	 * finally block to pair with endIntrospection. Each guard path returns either sensors or a
	 * mask built from it, never 0 as FilterOrServletEnter does.
	 */
	public static long doFilterOrServletEnter(long sensors, Object traceTag, int serialNo, Object thisObject, ServletRequestWrapperInterface requestWrapper, ServletResponseWrapperInterface responseWrapper) {
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "doFilterOrServletEnter", tag, serialNo); }
			// A null requestWrapper clears this sensor's flag from the mask, while the later
			// guards return the mask unchanged. Do not merge these branches.
			if (requestWrapper == null) {
				utils.logFailedNullCheck("requestWrapper");
				// This return is reached before checkSensorFlag runs, so the flag is cleared even
				// when the sensor is not enabled in the incoming mask.
				return com.dynatrace.agent.util.FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			// The sensor flag check runs before the tag check, so a disabled sensor returns
			// sensors as given even when the tag is null.
			if (!utils.checkSensorFlag(sensors)) { return sensors; }
			if (tag == null) { return sensors; }
			// A refused link insertion area leaves sensors untouched, so later calls that receive
			// this mask still pass their own checkSensorFlag guard.
			if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
			IntrospectionResult retVal;
			// The delegate never sees sensors. The mask reaches the result only through
			// handleIntrospectionResult on the next line.
			retVal = originalIntrospection.doFilterOrServletEnter(tag, serialNo, thisObject, requestWrapper, responseWrapper);
			// The delegate's result is folded into the incoming mask by handleIntrospectionResult.
			// The 0 and false arguments are passed as they stand.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			// A null tag, left so by a failed cast, is logged as null. If rethrowIfNecessary
			// returns, control falls through to the fallback return below.
			utils.logException("ServletIntrospection.doFilterOrServletEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		}
		// After a swallowed throwable, this sensor's flag is cleared and bit 62 is set. For
		// example, with a sensor flag of 0x1 and sensors = 0x3, the result is 0x2 |
		// 0x4000000000000000.
		return com.dynatrace.agent.util.FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
	}
	@IntrospectionCall
	public static void ServletCaptureInfo(Object traceTag, int serialNo, ServletWrapperInterface servletWrapper, ServletRequestWrapperInterface requestWrapper) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// This method has no sensors parameter, so there is no sensor flag guard; the chain
			// runs wrapper nulls, tag, link insertion area, then begin.
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "ServletCaptureInfo", tag, serialNo); }
			// Both wrappers are checked before the tag. A null wrapper is logged through
			// logFailedNullCheck, while a null tag returns silently.
			if (servletWrapper == null) {
				utils.logFailedNullCheck("servletWrapper");
				return;
			}
			if (requestWrapper == null) {
				utils.logFailedNullCheck("requestWrapper");
				return;
			}
			if (tag == null) { return; }
			// checkLinkInsertionArea runs before beginIntrospection, so a refused area never opens
			// an introspection that would then need ending.
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			// The flag is set immediately after begin succeeds and before the delegate runs, so a
			// throwable from the delegate still triggers endIntrospection in finally.
			beganIntrospection = true;
			originalIntrospection.ServletCaptureInfo(tag, serialNo, servletWrapper, requestWrapper);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.ServletCaptureInfo", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void FilterCaptureInfo(Object traceTag, int serialNo, Object filter, ServletRequestWrapperInterface requestWrapper) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterCaptureInfo", tag, serialNo); }
			// Neither filter nor requestWrapper is null-checked here; both are passed to the
			// delegate as they are.
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.FilterCaptureInfo(tag, serialNo, filter, requestWrapper);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.FilterCaptureInfo", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void FilterOrServletInjectResponseTaggingHeaders(long sensors, Object traceTag, int serialNo, ServletResponseWrapperInterface responseWrapper) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterOrServletInjectResponseTaggingHeaders", tag, serialNo); }
			// Only responseWrapper is checked, because it is the only wrapper this method
			// receives.
			if (responseWrapper == null) {
				utils.logFailedNullCheck("responseWrapper");
				return;
			}
			// Here sensors is used only for this guard and is not passed on to the delegate.
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			// checkSubPathStarted needs a non-null tag, which is why it comes after the tag check.
			if (!utils.checkSubPathStarted(tag)) { return; }
			// The guard order here is sensor flag, tag, sub path, link insertion area, then begin.
			// A tag whose sub path has not started never reaches checkLinkInsertionArea.
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.FilterOrServletInjectResponseTaggingHeaders(tag, serialNo, responseWrapper);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.FilterOrServletInjectResponseTaggingHeaders", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void FilterOrServletExit(long sensors, Object traceTag, int serialNo, ServletRequestWrapperInterface requestWrapper, ServletResponseWrapperInterface responseWrapper) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterOrServletExit", tag, serialNo); }
			// Only requestWrapper is null-checked; a null responseWrapper still reaches the
			// delegate.
			if (requestWrapper == null) {
				utils.logFailedNullCheck("requestWrapper");
				return;
			}
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			// FilterOrServletEnter has no sub-path guard, but this exit method does. An exit call
			// returns early when the tag's sub path has not started.
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.FilterOrServletExit(tag, serialNo, requestWrapper, responseWrapper);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.FilterOrServletExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void FilterOrServletException(long sensors, Object traceTag, int serialNo, ServletRequestWrapperInterface requestWrapper, Throwable throwable) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterOrServletException", tag, serialNo); }
			// Neither requestWrapper nor throwable is null-checked, and there is no sub-path
			// guard, so the delegate gets both values as given.
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.FilterOrServletException(tag, serialNo, requestWrapper, throwable);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.FilterOrServletException", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void FilterOrServletCaptureInnerException(Object traceTag, int serialNo, Throwable thrownException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterOrServletCaptureInnerException", tag, serialNo); }
			// Here a null tag is logged through logFailedNullCheck. Most other tag-taking entry
			// points return silently on a null tag.
			if (tag == null) {
				utils.logFailedNullCheck("tag");
				return;
			}
			if (thrownException == null) {
				utils.logFailedNullCheck("thrownException");
				return;
			}
			if (tag == null) { return; }
			// There is no link insertion area check in this method; only the two null checks and
			// beginIntrospection stand before the delegate.
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.FilterOrServletCaptureInnerException(tag, serialNo, thrownException);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.FilterOrServletCaptureInnerException", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void FilterOrServletAfterMethodExit(Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "FilterOrServletAfterMethodExit", tag, serialNo); }
			// The guards are only the tag null check and beginIntrospection: no sensor flag, sub
			// path or link insertion area check.
			if (tag == null) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.FilterOrServletAfterMethodExit(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.FilterOrServletAfterMethodExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void RequestDispatcherIncludeEnter(long sensors, Object traceTag, int serial) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			// The debug trace here omits the serial number that the filter and servlet entry
			// points include.
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "RequestDispatcherIncludeEnter", tag); }
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.RequestDispatcherIncludeEnter(tag, serial);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.RequestDispatcherIncludeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void RequestDispatcherIncludeExitOrException(Object traceTag, int serial) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "RequestDispatcherIncludeExitOrException", tag); }
			// Without a sensors parameter there is no sensor flag guard, so this exit path depends
			// only on the tag, the link insertion area and beginIntrospection.
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.RequestDispatcherIncludeExitOrException(tag, serial);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.RequestDispatcherIncludeExitOrException", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void HttpServletResponseSetStatus(Object responseObject, boolean isCommitted, int status) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "HttpServletResponseSetStatus", null); }
			// None of the HttpServletResponse entry points take a tag or run guards. Whether to
			// act on isCommitted or the status is left entirely to the delegate.
			originalIntrospection.HttpServletResponseSetStatus(responseObject, isCommitted, status);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.HttpServletResponseSetStatus", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	@IntrospectionCall
	public static void HttpServletResponseSendError(Object responseObject, boolean isCommitted, int status, String errorMessage) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "HttpServletResponseSendError", null); }
			// A null errorMessage is passed through unchecked.
			originalIntrospection.HttpServletResponseSendError(responseObject, isCommitted, status, errorMessage);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.HttpServletResponseSendError", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	@IntrospectionCall
	public static void HttpServletResponseSendRedirect(Object responseObject, boolean isCommitted, String redirect) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "HttpServletResponseSendRedirect", null); }
			// A null redirect is passed through unchecked.
			originalIntrospection.HttpServletResponseSendRedirect(responseObject, isCommitted, redirect);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.HttpServletResponseSendRedirect", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	@IntrospectionCall
	public static void HttpServletResponseSetHeader(boolean isCommitted, String headerName, String headerValue) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "HttpServletResponseSetHeader", null); }
			// Header name and value are passed through without null checks.
			originalIntrospection.HttpServletResponseSetHeader(isCommitted, headerName, headerValue);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.HttpServletResponseSetHeader", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	@IntrospectionCall
	public static void HttpServletResponseAddHeader(boolean isCommitted, String headerName, String headerValue) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "HttpServletResponseAddHeader", null); }
			// Header name and value are passed through without null checks, as in
			// HttpServletResponseSetHeader.
			originalIntrospection.HttpServletResponseAddHeader(isCommitted, headerName, headerValue);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.HttpServletResponseAddHeader", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	@IntrospectionCall
	public static void JspPageContextHandleException(long sensors, Object tagO, Throwable throwable) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "JspPageContextHandleException", null); }
			// The raw sensors mask and the uncast tag object go straight to the delegate. The
			// companion doJspPageContextHandleException below runs the full guard chain on the
			// same three kinds of argument.
			originalIntrospection.JspPageContextHandleException(sensors, tagO, throwable);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.JspPageContextHandleException", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	public static void doJspPageContextHandleException(long sensors, Object traceTag, Throwable throwable) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "doJspPageContextHandleException", tag); }
			// Guard order is sensor flag, tag, sub path, link insertion area, then begin, the same
			// chain used by the exit and framework handlers below.
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			// The delegate receives the cast tag but not sensors, which is consumed by the guard
			// above.
			originalIntrospection.doJspPageContextHandleException(tag, throwable);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.doJspPageContextHandleException", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void SpringDispatcherServletProcessHandlerException(long sensors, Object traceTag, Exception exception) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "SpringDispatcherServletProcessHandlerException", tag); }
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			// Only the tag and the exception are forwarded; sensors is consumed by checkSensorFlag
			// and is not passed on.
			originalIntrospection.SpringDispatcherServletProcessHandlerException(tag, exception);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.SpringDispatcherServletProcessHandlerException", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void MuleWriteResponse(long sensors, Object traceTag, Object httpServerConnection, Object httpResponse) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "MuleWriteResponse", tag); }
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			// The delegate receives neither the tag nor sensors. The tag serves only the guards
			// and the begin/end pairing around this call.
			originalIntrospection.MuleWriteResponse(httpServerConnection, httpResponse);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.MuleWriteResponse", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void MuleProcessRequest(long sensors, Object traceTag, Object httpServerConnection) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "MuleProcessRequest", tag); }
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			// This entry point adds the sub-path guard that MuleWriteResponse does not run.
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.MuleProcessRequest(tag, httpServerConnection);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.MuleProcessRequest", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void UndertowResourceHandlerResponseCode(long sensors, Object traceTag, Object httpServerExchange) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "UndertowResourceHandlerResponseCode", tag); }
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			// Only the tag and the exchange object are forwarded to the delegate.
			originalIntrospection.UndertowResourceHandlerResponseCode(tag, httpServerExchange);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.UndertowResourceHandlerResponseCode", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static long CamelUndertowConsumerHandle(long sensors, Object traceTag, Object httpServerExchange) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "CamelUndertowConsumerHandle", tag); }
			// A disabled sensor, a null tag or a refused link insertion area all return sensors
			// unchanged, leaving the mask exactly as the caller passed it.
			if (!utils.checkSensorFlag(sensors)) { return sensors; }
			if (tag == null) { return sensors; }
			if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
			// Unlike the guards above it, a refused beginIntrospection clears this sensor's flag
			// instead of returning sensors unchanged.
			if (!utils.beginIntrospection(tag)) { return com.dynatrace.agent.util.FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			beganIntrospection = true;
			// The delegate receives only the exchange object; the tag is used just for the guards
			// and for endIntrospection.
			IntrospectionResult retVal = originalIntrospection.CamelUndertowConsumerHandle(httpServerExchange);
			// handleIntrospectionResult runs before finally, so the introspection is still open
			// while the result is folded into the mask.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.CamelUndertowConsumerHandle", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
		// The fallback after a swallowed throwable is the same as in doFilterOrServletEnter: this
		// sensor's flag is cleared and bit 62 is set.
		return com.dynatrace.agent.util.FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
	}
	@IntrospectionCall
	public static void WebMethodsHttpHandlerCaptureResponseCode(long sensors, Object traceTag, Object protocolState) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "WebMethodsHttpHandlerCaptureResponseCode", tag); }
			// Guard order matches the other response-code handlers: sensor flag, tag, sub path,
			// link insertion area, then begin.
			if (!utils.checkSensorFlag(sensors)) { return; }
			if (tag == null) { return; }
			if (!utils.checkSubPathStarted(tag)) { return; }
			if (!utils.checkLinkInsertionArea(tag)) { return; }
			if (!utils.beginIntrospection(tag)) { return; }
			beganIntrospection = true;
			originalIntrospection.WebMethodsHttpHandlerCaptureResponseCode(tag, protocolState);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.WebMethodsHttpHandlerCaptureResponseCode", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	@IntrospectionCall
	public static void SpringDelegatingFilterInitDelegate(Object filter, Object webApplicationContext) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "SpringDelegatingFilterInitDelegate", null); }
			// Neither argument is null-checked, and there is no tag, so no begin/end pair
			// surrounds the delegate call.
			originalIntrospection.SpringDelegatingFilterInitDelegate(filter, webApplicationContext);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.SpringDelegatingFilterInitDelegate", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
	@IntrospectionCall
	public static void ExceptionInInstrumentedCode(Exception exception) {
		try {
			if (sensor.isDebug()) { Logger.traceMethodCall(sensor, ServletIntrospection.class, "ExceptionInInstrumentedCode", null); }
			// The exception is forwarded as given, null included, with no guard and no
			// introspection pairing.
			originalIntrospection.ExceptionInInstrumentedCode(exception);
		} catch (Throwable ex) {
			utils.logException("ServletIntrospection.ExceptionInInstrumentedCode", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
}
