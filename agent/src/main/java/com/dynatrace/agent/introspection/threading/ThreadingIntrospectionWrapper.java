/*
 * Routes threading instrumentation callbacks into one shared ThreadingIntrospection instance. Some
 * @IntrospectionCall methods only forward their arguments, while the do-prefixed methods and a few
 * entry points first run a subset of these gates in fixed order: debug trace, parameter null
 * checks, sensor flag, sub-path started, link insertion area, then beginIntrospection on the tag.
 * Once beginIntrospection succeeds, a finally block calls endIntrospection, so the tag's
 * introspection is closed even if the delegate throws. Caught Throwables are logged under the
 * qualified method name and handed to rethrowIfNecessary; if that returns, the method falls
 * through to a neutral result such as false or the unchanged task.
 */
package com.dynatrace.agent.introspection.threading;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;

import java.util.Collection;

public final class ThreadingIntrospectionWrapper {

	/**
	 * Static fields initialize in textual order, so sensor must stay above LOGGING_PREFIX and
	 * utils, which both read it during class initialization.
	 */
	private static final Sensor sensor = ThreadingSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	/**
	 * All gate checks, null-check logging and exception handling go through this one helper, bound
	 * to the threading sensor and its prefix.
	 */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * Every static method delegates to this single instance, so any state it keeps is shared by
	 * all calling threads.
	 */
	private static final ThreadingIntrospection originalIntrospection = new ThreadingIntrospection();

	/**
	 * Throwing here makes the class unusable as an instance, even if the constructor is reached by
	 * reflection; it is only a holder of static entry points.
	 */
	private ThreadingIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Forwards all arguments without any gate; the tag is not cast here, so a failure is logged
	 * with a null tag.
	 */
	@IntrospectionCall
	public static void ThreadStartEnter(long sensors, Object traceTag, Thread thread, Runnable runnable) {
		try {
			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "ThreadStartEnter", null);

			originalIntrospection.ThreadStartEnter(sensors, traceTag, thread, runnable);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.ThreadStartEnter", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Uses the fullest gate of the do-prefixed methods: null tag (logged), sensor flag, sub-path
	 * started, link insertion area, then beginIntrospection. A traceTag that is not a TraceTag
	 * makes the cast throw, which the catch logs with tag still null.
	 */
	public static void doThreadStartEnter(long sensors, Object traceTag, Thread thread, Runnable runnable) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "doThreadStartEnter", tag);

			/* parameter checks */
			if (tag == null) {
				utils.logFailedNullCheck("tag");
				return;
			}

			/* sensor flag check */
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag==null) return;

			/* sub path started check */
			if (!utils.checkSubPathStarted(tag)) return;

			/* link insertion area check */
			if (!utils.checkLinkInsertionArea(tag)) return;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return;
			// Set only after beginIntrospection returned true, so each earlier return leaves it
			// false and the finally block never ends an introspection that was not begun.
			beganIntrospection = true;

			originalIntrospection.doThreadStartEnter(tag, thread, runnable);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.doThreadStartEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			// Runs after a normal return, after an early return and also when rethrowIfNecessary
			// throws from the catch block.
			if(beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Has no try block, so a failed cast or an exception from the delegate reaches the
	 * instrumented caller. A null tag returns the incoming sensors value unchanged; otherwise the
	 * delegate's IntrospectionResult is turned back into a long by handleIntrospectionResult with
	 * sensors, 0L and false.
	 */
	@IntrospectionCall
	public static long SubmitTaskEnter(long sensors, Object traceTag, int serialNo, boolean applyNodeLimit, Object task) {
		TraceTag tag = null;
		tag = (TraceTag) traceTag;
		
		/* parameter checks */
		if (tag == null) return sensors;

		IntrospectionResult retVal = originalIntrospection.SubmitTaskEnter(sensors, tag, serialNo, applyNodeLimit, task);
		return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
	}

	/**
	 * Returns false whenever a gate fails or an exception is caught and not rethrown; unlike
	 * doThreadStartEnter there is no null-tag logging and no link insertion area check.
	 */
	public static boolean doSubmitTaskEnter(long sensors, Object traceTag, int serialNo, boolean applyNodeLimit, Object task) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "doSubmitTaskEnter", tag, serialNo);

			/* sensor flag check */
			if (!utils.checkSensorFlag(sensors)) return false;
			if (tag==null) return false;

			/* sub path started check */
			if (!utils.checkSubPathStarted(tag)) return false;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return false;
			beganIntrospection = true;

			// The delegate's result is computed before the finally block ends the introspection
			// and the value is returned.
			return originalIntrospection.doSubmitTaskEnter(tag, serialNo, applyNodeLimit, task);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.doSubmitTaskEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection) tag.endIntrospection();
		}
		
		// Reached only when the catch block ran and rethrowIfNecessary did not throw.
		return false;
	}

	/**
	 * A null tag is skipped silently; the raw sensors value is passed on so the delegate can do
	 * its own flag handling.
	 */
	@IntrospectionCall
	public static void SubmitTaskCollectionEnter(long sensors, Object traceTag, int serialNo, Collection<?> collectionOfTasks) {
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;
			
			/* parameter checks */
			if (tag == null) return;

			originalIntrospection.SubmitTaskCollectionEnter(sensors, tag, serialNo, collectionOfTasks);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.SubmitTaskCollectionEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Same gate as doSubmitTaskEnter (sensor flag, tag, sub-path started, beginIntrospection), but
	 * without a result.
	 */
	public static void doSubmitTaskCollectionEnter(long sensors, Object traceTag, int serialNo, Collection<?> collectionOfTasks) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "doSubmitTaskCollectionEnter", tag, serialNo);

			/* sensor flag check */
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag==null) return;

			/* sub path started check */
			if (!utils.checkSubPathStarted(tag)) return;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.doSubmitTaskCollectionEnter(tag, serialNo, collectionOfTasks);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.doSubmitTaskCollectionEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Null tasks are checked and logged before the tag, so a missing task is reported even when
	 * there is no tag; a null tag returns silently.
	 */
	@IntrospectionCall
	public static void SubmitTwoForkJoinTasksEnter(long sensors, Object traceTag, int serialNo, Object task1, Object task2) {
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;
			
			/* parameter checks */
			if (task1 == null) {
				utils.logFailedNullCheck("task1");
				return;
			}
			
			if (task2 == null) {
				utils.logFailedNullCheck("task2");
				return;
			}
			if (tag == null) return;

			originalIntrospection.SubmitTwoForkJoinTasksEnter(sensors, tag, serialNo, task1, task2);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.SubmitTwoForkJoinTasksEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Only the tag is checked here; the tasks array reaches the delegate as given, null included.
	 */
	@IntrospectionCall
	public static void SubmitForkJoinTasksArrayEnter(long sensors, Object traceTag, int serialNo, Object[] tasks) {
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;
			
			/* parameter checks */
			if (tag == null) return;

			originalIntrospection.SubmitForkJoinTasksArrayEnter(sensors, tag, serialNo, tasks);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.SubmitForkJoinTasksArrayEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * The object to tag is forwarded as given; only a null tag stops the call.
	 */
	@IntrospectionCall
	public static void SubmitTaskExit(long sensors, Object traceTag, int serialNo, Object objectToBeTagged) {
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;
			
			/* parameter checks */
			if (tag == null) return;

			originalIntrospection.SubmitTaskExit(sensors, tag, serialNo, objectToBeTagged);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.SubmitTaskExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

    /**
     * Same gate as doSubmitTaskEnter, with no link insertion area check.
     */
    public static void doSubmitTaskExit(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "doSubmitTaskExit", tag, serialNo);

			/* sensor flag check */
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag==null) return;

			/* sub path started check */
			if (!utils.checkSubPathStarted(tag)) return;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.doSubmitTaskExit(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.doSubmitTaskExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Unlike SubmitTaskEnter, the traceTag is neither cast nor null-checked here and passes to the
	 * delegate as a plain Object; any exception from the delegate propagates.
	 */
	@IntrospectionCall
	public static long RunTaskEnter(long sensors, Object traceTag, int serialNo, Object runnable, Object storedLink) {
		IntrospectionResult retVal = originalIntrospection.RunTaskEnter(sensors, traceTag, serialNo, runnable, storedLink);
		return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
	}

    /**
     * The storedLink null check is logged and runs before the sensor flag; after that only the tag
     * and beginIntrospection are checked, with no sub-path or link insertion area gate.
     */
    public static boolean doRunTaskEnter(long sensors, Object traceTag, int serialNo, Object runnable, Object storedLink) {
		TraceTag tag = null;
        boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "doRunTaskEnter", tag, serialNo);

			/* parameter checks */
			if (storedLink == null) {
				utils.logFailedNullCheck("storedLink");
				return false;
			}

            /* sensor flag check */
			if (!utils.checkSensorFlag(sensors)) return false;
			if (tag==null) return false;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return false;
            beganIntrospection = true;

			return originalIntrospection.doRunTaskEnter(tag, serialNo, runnable, storedLink);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.doRunTaskEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
            if(beganIntrospection) tag.endIntrospection();
		}

		return false;
	}

	/**
	 * Takes no sensors argument, so there is no flag to forward; all arguments pass unchecked to
	 * the delegate.
	 */
	@IntrospectionCall
	public static void RunTaskExitBeforeDefault(Object traceTag, int serialNo, Object runnable, Object storedLink) {
		originalIntrospection.RunTaskExitBeforeDefault(traceTag, serialNo, runnable, storedLink);
	}

    /**
     * Having no sensors argument, this gate skips the sensor flag check: storedLink (logged), tag,
     * link insertion area, then beginIntrospection.
     */
    public static void doRunTaskExitBeforeDefault(Object traceTag, int serialNo, Object runnable, Object storedLink) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "doRunTaskExitBeforeDefault", tag, serialNo);

			/* parameter checks */
			if (storedLink == null) {
				utils.logFailedNullCheck("storedLink");
				return;
			}
			if (tag==null) return;

			/* link insertion area check */
			if (!utils.checkLinkInsertionArea(tag)) return;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.doRunTaskExitBeforeDefault(tag, serialNo, runnable, storedLink);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.doRunTaskExitBeforeDefault", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	@IntrospectionCall
	public static void RunTaskExitAfterDefault(Object traceTag, int serialNo, Object runnable, Object storedLink) {
		originalIntrospection.RunTaskExitAfterDefault(traceTag, serialNo, runnable, storedLink);
	}

    /**
     * Same gate as doRunTaskExitBeforeDefault, delegating to the after-default variant.
     */
    public static void doRunTaskExitAfterDefault(Object traceTag, int serialNo, Object runnable, Object storedLink) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "doRunTaskExitAfterDefault", tag, serialNo);

			/* parameter checks */
			if (storedLink == null) {
				utils.logFailedNullCheck("storedLink");
				return;
			}
			if (tag==null) return;

			/* link insertion area check */
			if (!utils.checkLinkInsertionArea(tag)) return;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.doRunTaskExitAfterDefault(tag, serialNo, runnable, storedLink);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.doRunTaskExitAfterDefault", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * The full gate runs inside this entry point itself rather than in a separate do-prefixed
	 * method: sensor flag, tag, link insertion area, beginIntrospection.
	 */
	@IntrospectionCall
	public static void DisableTaggingEnter(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "DisableTaggingEnter", tag, serialNo);

			/* sensor flag check */
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag==null) return;

			/* link insertion area check */
			if (!utils.checkLinkInsertionArea(tag)) return;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.DisableTaggingEnter(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.DisableTaggingEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Mirrors DisableTaggingEnter, with the same gate and endIntrospection handling.
	 */
	@IntrospectionCall
	public static void DisableTaggingExit(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "DisableTaggingExit", tag, serialNo);

			/* sensor flag check */
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag==null) return;

			/* link insertion area check */
			if (!utils.checkLinkInsertionArea(tag)) return;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.DisableTaggingExit(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.DisableTaggingExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * A failure while logging is itself logged with a null tag, since no tag is involved.
	 */
	@IntrospectionCall
	public static void LogException(Throwable exception) {
		try {
			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "LogException", null);

			originalIntrospection.LogException(exception);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.LogException", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * The task is returned unchanged when any gate fails or an exception is caught and not
	 * rethrown; only a fully gated call returns the delegate's result.
	 */
	@IntrospectionCall
	public static Object WorkQueueManagerScheduleWorkInsertLink(Object task, long sensors, Object traceTag) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug())
				Logger.traceMethodCall(sensor, ThreadingIntrospection.class, "WorkQueueManagerScheduleWorkInsertLink", tag);

			/* sensor flag check */
			if (!utils.checkSensorFlag(sensors)) return task;
			if (tag==null) return task;

			/* link insertion area check */
			if (!utils.checkLinkInsertionArea(tag)) return task;

			/* introspection start */
			if (!utils.beginIntrospection(tag)) return task;
			beganIntrospection = true;

			return originalIntrospection.WorkQueueManagerScheduleWorkInsertLink(task, sensors, tag);
		} catch (Throwable ex) {
			utils.logException("ThreadingIntrospection.WorkQueueManagerScheduleWorkInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}

		return task;
	}
}
