/*
 * Extends single-job tracking with a stack of nested subprocess calls, so links and names reported
 * during the job follow the innermost running subprocess. startSubprocess prepares a subprocess
 * against the job's synthetic path, records a workflow attachment, starts it and pushes it.
 * endSubprocess pops the top entry only when the given track id matches it. currentLocalLink and
 * currentSubprocessName read the top of the stack and fall back to the job's own values when it is
 * empty, and endJob ends and discards any subprocesses still on the stack before ending the job
 * itself.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;

import java.util.Stack;

public class MonitoredTibcoJobWithSubprocesses extends MonitoredTibcoJob {

	private static final int SUBPROCESS_STACK_LIMIT = 100;

	private final Stack<TibcoSubprocess> calledSubprocessesStack = new Stack<TibcoSubprocess>();

	public MonitoredTibcoJobWithSubprocesses(final String workflowName) {
		super(workflowName);
	}

	public boolean startSubprocess(final int callerTrackId, final String callerActivity, final String processName,
			final int processTrackId) {
		// Refuses to nest when the job has no call link yet, or when the stack holds more than
		// SUBPROCESS_STACK_LIMIT entries; a push is still allowed at exactly 100, so the stack can
		// reach 101.
		if ((getJobCalled() == null) || (calledSubprocessesStack.size() > SUBPROCESS_STACK_LIMIT)) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug("tibco     ", Logger.Padding.ABORT, "subprocess#prepare call stack limited exceeded");
			}
			return false;
		}

		final TibcoSubprocess sp = new TibcoSubprocess(callerTrackId, callerActivity, processName, processTrackId);
		// If preparation against the job's synthetic path fails, nothing is attached, started or
		// pushed.
		if (!sp.prepare(getJobCalled().getSyntheticPath())) {
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebug("tibco     ", Logger.Padding.INFO, "subprocess#prepare returned false");
			}
			return false;
		}

		TibcoIntrospection.createEsbWorkflowAttachment(getJobCalled().getSyntheticPath(), sp.getSerialNo(), processName,
			getApplicationName(), true);

		sp.start();
		// Pushed only after start, so every entry the stack exposes has already been started.
		calledSubprocessesStack.push(sp);

		if (DebugFlags.debugTibcoIntrospectionJava) {
			Logger.logDebugF("tibco     ", Logger.Padding.INFO,
			                 "START sub activity %s, trackId=%d", processName, processTrackId);
		}

		return true;
	}

	public void endSubprocess(final int trackId, final boolean isError, final TibcoErrorReportDetails errorReport) {
		if (calledSubprocessesStack.isEmpty()) {
			return;
		}

		final TibcoSubprocess tibcoSubprocess = calledSubprocessesStack.peek();
		// Only the innermost subprocess can be ended; a track id that does not match the top
		// leaves the stack unchanged, so subprocesses must close in reverse order of starting.
		if ((tibcoSubprocess != null) && (tibcoSubprocess.getTrackId() == trackId)) {
			tibcoSubprocess.end(isError, errorReport);
			calledSubprocessesStack.pop();
		} else {
			TibcoSensor
			    .get()
			    .logThrottledWarning("Subprocess#endSubprocess not ending trackId " + trackId + ", isError=" + isError);
		}
	}

	@Override
	public void endJob(final boolean isFailed, final TibcoErrorReportDetails errorReport) {
		if (!calledSubprocessesStack.isEmpty()) {
			TibcoSensor
			    .get()
			    .logThrottledWarning("Subprocess#endJob not all tracked subprocesses where finished correctly, number unfinished="
			        + calledSubprocessesStack.size());

			// Leftovers are ended as not failed with no report, innermost first, before the job's
			// own link is closed.
			while (!calledSubprocessesStack.isEmpty()) {
				final TibcoSubprocess subprocess = calledSubprocessesStack.pop();
				if (subprocess != null) {
					subprocess.end(false, null);
				}
			}
		}

		super.endJob(isFailed, errorReport);
	}

	@Override
	public LocalLink currentLocalLink() {
		if (!calledSubprocessesStack.isEmpty()) {
			final TibcoSubprocess tibcoSubprocess = calledSubprocessesStack.peek();
			if (DebugFlags.debugTibcoIntrospectionJava) {
				Logger.logDebugF("tibco     ", Logger.Padding.INFO,
				                 "will use tag of MonitoredEsbWorkflowJob current subprocess %s tag=%s",
				                 calledSubprocessesStack, tibcoSubprocess.getLocalLink());
			}

			return tibcoSubprocess.getLocalLink();
		}

		return super.currentLocalLink();
	}

	@Override
	public String currentSubprocessName() {
		if (!calledSubprocessesStack.isEmpty()) {
			final TibcoSubprocess tibcoSubprocess = calledSubprocessesStack.peek();
			// For application name app and innermost subprocess sub this yields app>sub.
			return getApplicationName() + ">" + tibcoSubprocess.getName();
		}

		return super.currentSubprocessName();
	}

	public void internalHandleAfterExecutionError(final int trackId, final String activity,
			final TibcoErrorReportDetails errorReport) {
		if (!calledSubprocessesStack.isEmpty()) {
			final TibcoSubprocess tibcoSubprocess = calledSubprocessesStack.peek();
			// An error on the innermost subprocess's own track is only stored on it and does not
			// end it here.
			if (tibcoSubprocess.getTrackId() == trackId) {
				if (DebugFlags.debugTibcoIntrospectionJava) {
					Logger.logDebugF("tibco     ", Logger.Padding.INFO,
					                 "store errorReport for trackId=%d, activity=%s", trackId, activity);
				}
				tibcoSubprocess.setErrorReport(errorReport);
			} else {
				if (DebugFlags.debugTibcoIntrospectionJava) {
					Logger.logDebugF("tibco     ", Logger.Padding.INFO,
					                 "check, if event on trackId=%d, activity=%s should end subprocess=%s", trackId,
					                 activity, tibcoSubprocess);
				}
				// When the error arrives on the caller track and caller activity that started the
				// innermost subprocess, that subprocess is ended as an error with this report.
				if ((tibcoSubprocess.getCallerTrackId() == trackId)
				        && StringUtils.isEqual(tibcoSubprocess.getCallerActivity(), activity)) {
					endSubprocess(tibcoSubprocess.getTrackId(), true, errorReport);
				}
			}
		}
	}
}
