/*
 * Acts as a dynamic proxy handler for a job listener interface and feeds one MonitoredTibcoJob.
 * invoke dispatches on method name and argument count: beforeExecution adopts the event's track id
 * when its process name matches the watched workflow. afterExecution ends the job when rc is DEAD,
 * or hands an ERROR with its parsed error report to internalHandleAfterExecutionError. errorLogged
 * ends the job as failed when its track id matches. Event fields and error report nodes are read
 * by name through the sensor's ReflectiveInvoker, and the after-execution, process-called,
 * track-aborted and error-logged handlers catch every exception and only log it.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.NonDefaultInvocationHandler;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Method;

/**
 * Dynamic proxy handler class for JobListener
 */
class Tibco5JobListener extends NonDefaultInvocationHandler {
	/**
	 * Values of the event's rc field that afterExecution reacts to; any other rc, including null,
	 * does nothing.
	 */
	protected static final String RC_DEAD = "DEAD";
	protected static final String RC_ERROR = "ERROR";

	private final MonitoredTibcoJob monitoredJob;
	private final String workflowName;

	public Tibco5JobListener(final MonitoredTibcoJob monitoredJob) {
		super(null);
		this.monitoredJob = monitoredJob;
		// The name is cached once; a null name fails construction with IllegalArgumentException,
		// since beforeExecution calls equals on it.
		this.workflowName = monitoredJob.getWorkflowName();
		if (workflowName == null) {
			throw new IllegalArgumentException("Workflow name must not be null.");
		}
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		final String methodName = method.getName();

		if (DebugFlags.debugTibcoIntrospectionJava) {
			Logger.traceMethodCall(TibcoSensor.get(), Tibco5JobListener.class, "invoke " + methodName);
			Logger.logDebug("tibco     ", Logger.Padding.INFO, "Listener Instance: " + Reflection.getObjectId(this));
		}

		// Each callback is matched by name and exact argument count; the same name with another
		// arity falls through to the superclass handler. The first three answer TRUE, while
		// trackAborted and errorLogged return null.
		if ("beforeExecution".equals(methodName) && (args != null) && (args.length == 1)) {
			handleBeforeExecution(args[0]);
			return Boolean.TRUE;
		} else if ("afterExecution".equals(methodName) && (args != null) && (args.length == 1)) {
			handleAfterExecution(args[0]);
			return Boolean.TRUE;
		} else if ("processCalled".equals(methodName) && (args != null) && (args.length == 3)) {
			handleProcessCalled(args[0], args[1], args[2]);
			return Boolean.TRUE;
		} else if ("wantsActivityInput".equals(methodName)) {
			return Boolean.FALSE;
		} else if ("trackAborted".equals(methodName) && (args != null) && (args.length == 3)) {
			handleTrackAborted(args[0], args[1], args[2]);
			return null;
		} else if ("errorLogged".equals(methodName) && (args != null) && (args.length == 4)) {
			handleErrorLogged(args[0], args[1], args[2], args[3]);
			return null;
		}

		return super.invoke(proxy, method, args);
	}

	// ========================
	// handle methods
	// ========================

	protected void handleBeforeExecution(final Object jobEvent) {
		// Unlike the other handlers, this one has no catch block, so a reflective failure here
		// propagates out of invoke.
		if (DebugFlags.debugTibcoIntrospectionJava) {
			debugPrintJobEvent("beforeExecution", jobEvent, true);
		}

		// Only the first matching event is adopted; once an id is stored, later beforeExecution
		// events are ignored. With workflow name p, an event whose actual process name is p and
		// whose trackId is 7 sets the job's id to 7, while an event for another process leaves it
		// at -1.
		if (monitoredJob.getJobTrackId() == MonitoredTibcoJob.TRACK_ID_UNKNOWN_ID) {
			final ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();

			final String processName = getActualProcessName(invoker, jobEvent);
			if (workflowName.equals(processName)) { // we already know the name of the workflow, check if it's the one
				                                    // we're tracking
				final int jobEventTrackId = getTrackId(invoker, jobEvent);
				monitoredJob.setJobTrackId(jobEventTrackId);

				if (DebugFlags.debugTibcoIntrospectionJava) {

					Logger.logDebugF("tibco     ", Logger.Padding.INFO,
					                 "JobListener will track trackId=%d", jobEventTrackId);
				}
			}
		}
	}

	private void handleAfterExecution(final Object jobEvent) {
		try {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				debugPrintJobEvent("afterExecution", jobEvent, true);
			}

			final ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();

			final String rc = getRC(invoker, jobEvent);

			if (Tibco5JobListener.RC_DEAD.equals(rc)) {
				// DEAD ends the job as not failed with no report, but only if the event's track id
				// equals the job's.
				internalHandleAfterExecution(getTrackId(invoker, jobEvent), false, null);
			} else if (Tibco5JobListener.RC_ERROR.equals(rc)) {
				// ERROR does not end the job here; the track id, activity name and parsed report
				// go to internalHandleAfterExecutionError, which this class leaves empty and a
				// subclass may override.
				internalHandleAfterExecutionError(getTrackId(invoker, jobEvent), getActivityName(invoker, jobEvent),
				                                  extractErrorReportDetails(invoker, getFieldErrorReport(invoker, jobEvent)));
			}
		} catch (final Exception e) {
			// handle all exception here to not affect client process at all
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "tibco     ",
				                                  "exception handled in handleAfterExecution ", e);
			}
			TibcoSensor.get().logThrottledWarning("Tibco5JobListener caught an exception %s", e.getMessage());
		}
	}

	protected void internalHandleAfterExecution(final int trackId, final boolean isFailed,
			final TibcoErrorReportDetails errorReport) {
		// Events on other tracks are ignored; before an id is adopted, the stored id is
		// TRACK_ID_UNKNOWN_ID.
		if (monitoredJob.getJobTrackId() == trackId) {
			monitoredJob.endJob(isFailed, errorReport);
		}
	}

	protected void internalHandleAfterExecutionError(final int trackId, final String activity,
			final TibcoErrorReportDetails errorReport) {
		// do nothing for single Job
	}

	/**
	 * Only debug-logs the event and its two extra arguments; no job state changes.
	 */
	protected void handleProcessCalled(final Object jobEvent, final Object processName, final Object startAsync) {
		try {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				debugPrintJobEvent("processCalled", jobEvent, false);
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "var2=%s", processName);
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "var3=%s", startAsync);
			}
		} catch (final Exception e) {
			// handle all exception here to not affect client process at all
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "tibco     ",
				                                  "exception handled in handleProcessCalled ", e);
			}
			TibcoSensor.get().logThrottledWarning("Tibco5JobListener caught an exception %s", e.getMessage());
		}
	}

	/**
	 * Only debug-logs the aborted track's event and values; the job is not ended here.
	 */
	private void handleTrackAborted(final Object jobEvent, final Object longValue, final Object intValue) {
		try {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				debugPrintJobEvent("trackAborted", jobEvent, false);
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "var2=%s", longValue);
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "var4=%s", intValue);
			}
		} catch (final Exception e) {
			// handle all exception here to not affect client process at all
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "tibco     ",
				                                  "exception handled in handleTrackAborted ", e);
			}
			TibcoSensor.get().logThrottledWarning("Tibco5JobListener caught an exception %s", e.getMessage());
		}
	}

	private void handleErrorLogged(final Object jobName, final Object processName, final Object errorReport,
			final Object longValue) {
		try {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "jobName=%s", jobName);
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "processName=%s", processName);
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "var2=%s, %s", Reflection.getObjectId(errorReport), errorReport);
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "longValue (trackId) = %s", longValue);
			}

			final ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();
			// The track id is used only when the fourth argument is a Long; it is narrowed to int
			// to compare with the stored id, so values beyond int range wrap.
			if (longValue instanceof Long) {
				final int trackId = (int) ((Long) longValue).longValue();

				// A matching track ends the job as failed at once; the parsed report may be null
				// when the report has no document element.
				if (monitoredJob.getJobTrackId() == trackId) {
					final TibcoErrorReportDetails extractErrorReportDetails = extractErrorReportDetails(invoker, errorReport);
					monitoredJob.endJob(true, extractErrorReportDetails);
				}
			}
		} catch (final Exception e) {
			// handle all exception here to not affect client process at all
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "tibco     ",
				                                  "exception handled in handleErrorLogged ", e);
			}
			TibcoSensor.get().logThrottledWarning("Tibco5JobListener caught an exception %s", e.getMessage());
		}
	}

	private TibcoErrorReportDetails extractErrorReportDetails(final ReflectiveInvoker invoker, final Object errorReport) {
		// Returns null both for a missing report and for one without a document element, so
		// callers must accept a null report.
		if (errorReport == null) {
			return null;
		}

		final Object docElement = getDocumentElement(invoker, errorReport);
		if (docElement == null) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug("tibco     ", Logger.Padding.ABORT, "errorReport.getDocumentElement() is null");
			}

			return null;
		}

		final TibcoErrorReportDetails reportDetails = new TibcoErrorReportDetails();

		// Walks the document element's direct children in order using getFirstChild and
		// getNextSibling; children with a null name are skipped, and a later child with the same
		// name overwrites an earlier value.
		for (Object xiNode = getFirstChild(invoker, docElement); xiNode != null; xiNode = invoker.getMethod(
				Object.class, xiNode, "getNextSibling").invoke()) {
			final Object name = getName(invoker, xiNode);
			if (name != null) {
				final String toStrOfName = name.toString();
				final String value = getStringValue(invoker, xiNode);

				updateErrorReportField(reportDetails, toStrOfName, value);
			}
		}

		if (DebugFlags.debugTibcoIntrospectionJava) {
			Logger.logDebugF("tibco     ", Logger.Padding.INFO, "errorReport = %s", reportDetails);
		}

		return reportDetails;
	}

	private void updateErrorReportField(final TibcoErrorReportDetails reportDetails, final String fieldName,
			final String value) {
		// Child names map to report fields by exact, case-sensitive match; unknown names are only
		// logged.
		if ("Msg".equals(fieldName)) {
			reportDetails.setMsg(value);
		} else if ("MsgCode".equals(fieldName)) {
			// A missing, empty or "-" code is stored as an empty string, so "-" becomes "" while
			// "E42" is kept as is.
			if (StringUtils.isNullOrEmpty(value) || "-".equals(value)) {
				reportDetails.setMsgCode("");
			} else {
				reportDetails.setMsgCode(value);
			}
		} else if ("Class".equals(fieldName)) {
			reportDetails.setClassName(value);
		} else if ("FullClass".equals(fieldName)) {
			reportDetails.setFullClassName(value);
		} else if ("StackTrace".equals(fieldName)) {
			reportDetails.setStackTrace(value);
		} else if ("ProcessStack".equals(fieldName)) {
			reportDetails.setProcessStack(value);
		} else if ("Data".equals(fieldName)) {
			reportDetails.setData(value);
		} else {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "unhandled xiNode#getName=%s, value=%s", fieldName, value);
			}
		}
	}

	private void debugPrintJobEvent(final String eventName, final Object jobEvent, final boolean useCompactFormat) {
		final ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();

		Logger.logDebugF("tibco     ", Logger.Padding.INFO,
		                 "jobEvent=%s, %s, workflowName=%s, trackId=%d", Reflection.getObjectId(jobEvent), jobEvent,
		                 workflowName, monitoredJob.getJobTrackId());

		// The full format also reads process names, transition name, rc and trackId; both formats
		// end with the summary line built from trackId, rc and activity.
		if (!useCompactFormat) {
			Logger.logDebugF("tibco     ", Logger.Padding.INFO,
			                 "    actualProcessName=         %s",
			                 invoker.invokeGetter(String.class, jobEvent, "getActualProcessName"));
			Logger.logDebugF("tibco     ", Logger.Padding.INFO,
			                 "    fullyQualifiedProcessName= %s",
			                 invoker.invokeGetter(String.class, jobEvent, "getFullyQualifiedProcessName"));
			Logger.logDebugF("tibco     ", Logger.Padding.INFO,
			                 "    activityName=              %s",
			                 invoker.invokeGetter(String.class, jobEvent, "getActivityName"));
			Logger.logDebugF("tibco     ", Logger.Padding.INFO,
			                 "    transitionName=            %s",
			                 invoker.getField(String.class, jobEvent, "transitionName").get());
			Logger.logDebugF("tibco     ", Logger.Padding.INFO,
			                 "    rc=                        %s",
			                 invoker.getField(String.class, jobEvent, "rc").get());
			Logger.logDebugF("tibco     ", Logger.Padding.INFO,
			                 "    trackId=                   %s",
			                 invoker.getField(int.class, jobEvent, "trackId").get());
		}
		final int jobEventTrackId = getTrackId(invoker, jobEvent);
		final String rc = getRC(invoker, jobEvent);
		final String activity = getActivityName(invoker, jobEvent);
		Logger.logDebugF("tibco     ", Logger.Padding.INFO,
		                 "executionEvent: %15s, trackId=%d, activity=%s, rc=%s", eventName, jobEventTrackId, activity, rc);
	}

	// ================================
	// simplify object method calls
	// ================================
	protected static String getRC(final ReflectiveInvoker invoker, final Object jobEvent) {
		// These helpers read event members by fixed name: rc, trackId, activityName and
		// errorReport are fields, while the process name comes from the getActualProcessName
		// method.
		return invoker.getField(String.class, jobEvent, "rc").get();
	}

	protected static int getTrackId(final ReflectiveInvoker invoker, final Object jobEvent) {
		return invoker.getField(Integer.TYPE, jobEvent, "trackId").get();
	}

	protected static String getActualProcessName(final ReflectiveInvoker invoker, final Object jobEvent) {
		return invoker.invokeGetter(String.class, jobEvent, "getActualProcessName");
	}

	protected static String getActivityName(final ReflectiveInvoker invoker, final Object jobEvent) {
		return invoker.getField(String.class, jobEvent, "activityName").get();
	}

	protected static Object getFieldErrorReport(final ReflectiveInvoker invoker, final Object jobEvent) {
		return invoker.getField(Object.class, jobEvent, "errorReport").get();
	}

	protected static Object getDocumentElement(final ReflectiveInvoker invoker,
	                                           final Object xiNode) {
		// The node helpers call no-argument methods by name on the report's node objects; all
		// return untyped results except getStringValue, which expects a String.
		return invoker.getMethod(Object.class, xiNode, "getDocumentElement").invoke();
	}

	protected static Object getFirstChild(final ReflectiveInvoker invoker, final Object xiNode) {
		return invoker.getMethod(Object.class, xiNode, "getFirstChild").invoke();
	}

	protected static Object getName(final ReflectiveInvoker invoker, final Object xiNode) {
		return invoker.getMethod(Object.class, xiNode, "getName").invoke();
	}

	protected static String getStringValue(final ReflectiveInvoker invoker, final Object node) {
		return invoker.getMethod(String.class, node, "getStringValue").invoke();
	}

}
