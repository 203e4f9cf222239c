/*
 * Tracks one monitored job run: the workflow name fixed at construction, an application name, the
 * job's track id, a local link and the async call link that represents the job. The track id stays
 * at TRACK_ID_UNKNOWN_ID until a listener assigns one. currentLocalLink and currentSubprocessName
 * report the link and name to use for work inside the job. endJob closes the call link, either
 * with an artificial exception built from the error report or normally, so setJobCalled must run
 * before endJob.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.AsyncApiCallLinkAsLocalLink;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;

/**
 * Holds information about a job execution that is followed by the JobListener.
 */
public class MonitoredTibcoJob {
	/**
	 * Sentinel meaning no event track id has been adopted yet; listeners compare against it before
	 * storing an event's id.
	 */
	public static final int TRACK_ID_UNKNOWN_ID = -1;

	private final String workflowName;
	private String applicationName;

	private int jobTrackId = TRACK_ID_UNKNOWN_ID;
	private LocalLink localLink;

	private AsyncApiCallLinkAsLocalLink jobCalled;

	public MonitoredTibcoJob(final String workflowName) {
		this.workflowName = workflowName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(final String applicationName) {
		this.applicationName = applicationName;
	}

	public AsyncApiCallLinkAsLocalLink getJobCalled() {
		return jobCalled;
	}

	public void setJobCalled(final AsyncApiCallLinkAsLocalLink jobCalled) {
		this.jobCalled = jobCalled;
	}

	public void setLocalLink(final LocalLink localLink) {
		this.localLink = localLink;
	}

	public LocalLink getLocalLink() {
		return localLink;
	}

	public int getJobTrackId() {
		return jobTrackId;
	}

	public void setJobTrackId(final int jobTrackId) {
		this.jobTrackId = jobTrackId;
	}

	public LocalLink currentLocalLink() {
		if (DebugFlags.debugTibcoIntrospectionJava) {
			Logger.logDebugF("tibco     ", Logger.Padding.INFO,
			                 "will use local tag %s", getLocalLink());
		}

		return getLocalLink();

	}

	/**
	 * Plain jobs report the application name itself, without any subprocess suffix.
	 */
	public String currentSubprocessName() {
		// no subprocess support in MonitoredTibcoJob
		return applicationName;
	}

	public void endJob(final boolean isFailed, final TibcoErrorReportDetails errorReport) {
		if (isFailed) {
			jobCalled.exception(TibcoIntrospection.createOneagentArtificialException(errorReport));
		} else {
			jobCalled.end();
		}
	}
}
