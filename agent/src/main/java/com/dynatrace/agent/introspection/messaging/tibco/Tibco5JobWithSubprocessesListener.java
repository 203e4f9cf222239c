/*
 * Extends the Tibco 5 job listener so that a process call made by an activity is linked to the
 * subprocess it starts. handleProcessCalled records the caller's activity name and track id, plus
 * a pending marker of the form "callerActivity>processName". handleBeforeExecution then waits for
 * the first activity whose name contains that marker, passes caller and subprocess details to the
 * monitored job's startSubprocess, and clears the pending state. After-execution results also go
 * to endSubprocess. Execution errors go only to the monitored job and skip the superclass handler.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

/**
 * Tibco 5 job listener that additionally traces called subprocesses.
 */
class Tibco5JobWithSubprocessesListener extends Tibco5JobListener {

	private static final String TAG = "tibco     ";

	/**
	 * The same object is passed to super; it is kept here with the type that offers subprocess
	 * tracing.
	 */
	private final MonitoredTibcoJobWithSubprocesses jobWithSubprocessTracing;

	/**
	 * Pending-call state: a null nameCalledProcess means no call is waiting. A new call overwrites
	 * an earlier one that never matched.
	 */
	private String nameCalledProcess;
	private String callerActivity;
	private int callerTrackId;

	public Tibco5JobWithSubprocessesListener(MonitoredTibcoJobWithSubprocesses monitoredJob) {
		super(monitoredJob);
		this.jobWithSubprocessTracing = monitoredJob;
	}

	@Override
	protected void handleBeforeExecution(Object jobEvent) {
		super.handleBeforeExecution(jobEvent);
		
		// a pending process call starts its subprocess once an activity of the called process shows up
		if (nameCalledProcess == null) return;
		
		ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();
		String activityName = getActivityName(invoker, jobEvent); 
		if (DebugFlags.debugTibcoIntrospectionJava) {
			Logger.logDebugF(TAG, Padding.INFO, "checkStartSubprocess activity=%s, calledProcess=%s, callerTrackId=%d, callerActivity+%s", activityName, nameCalledProcess, callerTrackId, callerActivity);
		}

		// Matching is by substring, so an activity name containing "CallA>Sub/Proc" matches a call
		// of "Sub/Proc" made from activity "CallA".
		if (activityName != null && activityName.contains(nameCalledProcess)) {
			int subActivityTrackId = getTrackId(invoker, jobEvent);
			String subprocessName = nameCalledProcess;
			// Keeps the text after the last '>', so "CallA>Sub/Proc" becomes "Sub/Proc".
			int n = subprocessName.lastIndexOf('>');
			if (n >= 0) {
				subprocessName = subprocessName.substring(n + 1);
			}
			jobWithSubprocessTracing.startSubprocess(callerTrackId, callerActivity, subprocessName, subActivityTrackId);
			// Clearing the state stops later activities of the same subprocess from starting it
			// again.
			nameCalledProcess = null;
			callerActivity = null;
			callerTrackId = -1;
		}
	}

	@Override
	protected void internalHandleAfterExecution(int trackId, boolean isFailed, TibcoErrorReportDetails errorReport) {
		super.internalHandleAfterExecution(trackId, isFailed, errorReport);
		jobWithSubprocessTracing.endSubprocess(trackId, isFailed, errorReport);
	}

	@Override
	protected void internalHandleAfterExecutionError(int trackId, String activity, TibcoErrorReportDetails errorReport) {
		jobWithSubprocessTracing.internalHandleAfterExecutionError(trackId, activity, errorReport);
	}

	@Override
	protected void handleProcessCalled(Object jobEvent, Object processName, Object startAsync) {
		super.handleProcessCalled(jobEvent, processName, startAsync);
		// Non-String process names are ignored and leave any earlier pending call in place.
		if (!(processName instanceof String)) return;
		ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();
		// A null caller activity becomes empty, so the marker then starts with '>'.
		nameCalledProcess = StringUtils.nullToEmpty(getActivityName(invoker, jobEvent)) + '>' + processName;
		callerTrackId = getTrackId(invoker, jobEvent);
		callerActivity = getActivityName(invoker, jobEvent);
		if (DebugFlags.debugTibcoIntrospectionJava) {
			Logger.logDebugF(TAG, Padding.INFO, "processCalled nameCalledProcess=%s, callerTrackId=%d, callerActivityName=%s", nameCalledProcess, callerTrackId, callerActivity);
		}
	}


}
