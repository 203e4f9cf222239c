/*
 * Tracks one called subprocess, identified by its name and track id, along with the caller's track
 * id and activity. It records the subprocess in a path as an artificial method node. Callers must
 * go in order: prepare against a parent path reference, then start, then end with either a normal
 * exit or an error. getLocalLink and getSerialNo rely on a successful prepare. The inner node
 * enforces this order with a phase counter and throws IllegalStateException on any step out of
 * sequence.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.ExceptionAttachmentWriter;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.SubPathReference;

class TibcoSubprocess {
	private final int callerTrackId;
	private final String callerActivity;
	private final String name;
	private final int trackId;
	private final ArtificialMethodNode node;
	
	/**
	 * Set through setErrorReport; when present, end reports it instead of the report passed to
	 * end.
	 */
	private TibcoErrorReportDetails errorReport;
	
	// ~ Methods =======================================================================================================
	
	TibcoSubprocess(int callerTrackId, String callerActivity, String name, int trackId) {
		this.callerTrackId = callerTrackId;
		this.callerActivity = callerActivity;
		this.name = name;
		this.trackId = trackId;
		// The node holds no path until prepare stores one, so it starts in the unprepared phase.
		this.node = new ArtificialMethodNode(TibcoSensor.get(), TibcoIntrospection.TIBCO_JOB_CALL_PROCESS_METHOD_HASH.get());
	}

	public String getName() {
		return name;
	}

	public int getTrackId() {
		return trackId;
	}

	public int getCallerTrackId() {
		return callerTrackId;
	}
	
	public String getCallerActivity() {
		return callerActivity;
	}
	
	/**
	 * Uses only name and trackId, matching equals, so callerTrackId and callerActivity do not
	 * affect identity; with a null name the result is 31 * (31 * 1 + 0) + trackId, that is 961 +
	 * trackId.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + trackId;
		return result;
	}
	
	/**
	 * Requests a synchronous link; the inner node caches it, so repeated calls return the same
	 * link.
	 */
	public LocalLink getLocalLink() {
		return node.getOrInsertLocalLink(true);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		final TibcoSubprocess other = (TibcoSubprocess) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;

		if (trackId != other.trackId)
			return false;
		
		return true;
	}
	
	/**
	 * identityHashCode tells apart instances that equals treats as the same.
	 */
	@Override
	public String toString() {
		return "TibcoSubprocess{"
				+ "callerTrackId=" + callerTrackId 
				+ ", callerActivity='" + callerActivity + '\'' 
				+ ", name='" + name + '\''
				+ ", trackId=" + trackId 
				+ ", identityHashCode=" + System.identityHashCode(this) 
				+ '}';
	}
	
	/**
	 * Returns false when the parent path is ignored; the node then stays unprepared, so start must
	 * not be called.
	 */
	public boolean prepare(SubPathReference parentReference) {
		return node.prepare(parentReference);
	}

	public void start() {
		node.start();
	}

	/**
	 * For an error, a report stored earlier wins over anErrorReport: after setErrorReport(a),
	 * end(true, b) builds the artificial exception from a.
	 */
	public void end(boolean isError, TibcoErrorReportDetails anErrorReport) {
		if (isError) {
			node.exception(TibcoIntrospection.createOneagentArtificialException(errorReport != null ? errorReport : anErrorReport));
		} else {
			node.end();
		}
	}

	public int getSerialNo() {
		return node.getArtificialNodeSerialNo();
	}

	public void setErrorReport(TibcoErrorReportDetails errorReport) {
		this.errorReport = errorReport;
	}
	
	/**
	 * Drives one artificial method through phases 0 to 3 on the path reference; each public step
	 * checks the phase first, so calls must come as prepare, start, then end or exception.
	 */
	private static class ArtificialMethodNode {
		private static final String UNEXPECTED_PHASE = "Unexpected phase ";
		
		private static final int PHASE_0 = 0; // initial phase
		private static final int PHASE_1 = 1; // prepared
		private static final int PHASE_2 = 2; // started
		private static final int PHASE_3 = 3; // ended
		
		private final Sensor sensor;
		private final long methodHashId;
		
		private int currentPhase = PHASE_0;
		private SubPathReference pathReference;
		private int artificialNodeSerialNo;
		private LocalLink localLink;
		
		public ArtificialMethodNode(Sensor sensor, long methodHashId) {
			this.sensor = sensor;
			this.methodHashId = methodHashId;
		}
		
		/**
		 * An ignored reference returns false without changing state, so prepare can be retried; on
		 * success the serial number drawn here identifies the node in every later path call.
		 */
		public boolean prepare(SubPathReference pathReference) {
			if (currentPhase != PHASE_0) {
				throw new IllegalStateException(UNEXPECTED_PHASE + currentPhase);
			}
			if (pathReference.isIgnored()) {
				return false;
			}
			this.pathReference = pathReference;
			this.artificialNodeSerialNo = Agent.getNextSerialNumber();
			this.currentPhase = PHASE_1;
			return true;
		}
		
		/**
		 * Enters the method and then suspends it, leaving the node open until end or exception
		 * resumes it.
		 */
		public void start() {
			if (currentPhase != PHASE_1) {
				throw new IllegalStateException(UNEXPECTED_PHASE + currentPhase);
			}
			boolean entered = pathReference.methodEnter(methodHashId, artificialNodeSerialNo, CorrelationInterface.METHOD_CATEGORY_NONE, true, false, false, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
			// On a failed enter the phase stays at prepared, so a later end or exception throws
			// IllegalStateException.
			if (!entered) {
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Failed to enter artificial method node" + " serialNo=%d, %s", artificialNodeSerialNo, pathReference);
				}
				return;
			}
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Created artificial method node" + " serialNo=%d, %s", artificialNodeSerialNo, pathReference);
			}

			// A failed suspend is only logged; the phase still advances to started.
			boolean success = pathReference.methodSuspendNoAutoSensor(artificialNodeSerialNo);
			if (sensor.isDebug()) {
				if (success) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Suspended artificial method node" + " serialNo=%d, %s", artificialNodeSerialNo, pathReference);
				} else {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Failed to suspended artificial method node" + " serialNo=%d, %s", artificialNodeSerialNo, pathReference);
				}
			}
			this.currentPhase = PHASE_2;
		}
		
		public void end() {
			if (currentPhase != PHASE_2) {
				throw new IllegalStateException(UNEXPECTED_PHASE + currentPhase);
			}
			// Resume must come before exit because start left the method suspended; the finally
			// block marks the node ended even if either call throws, so a second end is rejected.
			try {
				pathReference.methodResumeNoAutoSensor(artificialNodeSerialNo);
				pathReference.methodExit(artificialNodeSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Resumed and ended artificial method" + " serialNo=%d, %s", artificialNodeSerialNo, pathReference);
				}
			} finally {
				this.currentPhase = PHASE_3;
			}
		}
		
		public void exception(Throwable exception) {
			if (currentPhase != PHASE_2) {
				throw new IllegalStateException(UNEXPECTED_PHASE + currentPhase);
			}
			try {
				// A null exception skips the attachment but still closes the node through
				// methodException.
				if (exception != null) {
					ExceptionAttachmentWriter.writeCapturedException(pathReference, artificialNodeSerialNo, exception, ExceptionAttachmentWriter.KIND_EXIT_BY_EXCEPTION);
				}
				pathReference.methodResumeNoAutoSensor(artificialNodeSerialNo);
				pathReference.methodException(artificialNodeSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Resumed and ended artificial method" + " serialNo=%d, %s", artificialNodeSerialNo, pathReference);
				}
			} finally {
				this.currentPhase = PHASE_3;
			}
		}
		
		/**
		 * Needs the path reference from a successful prepare; the first call adds a link handle
		 * under this node and caches it, and later calls return the cached link whatever
		 * isSyncLink they pass.
		 */
		public LocalLink getOrInsertLocalLink(boolean isSyncLink) {
			if (localLink != null) {
				return localLink;
			}
			final long localPathHandle = pathReference.addLocalLinkHandle(sensor.getSensorId(), isSyncLink, 0);
			localLink = new LocalLink(localPathHandle, 1);
			
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Inserted local link (sync=%b) under artificial node." + " tag=%s", isSyncLink, localLink);

			}
			return localLink;
		}
		
		public int getArtificialNodeSerialNo() {
			return artificialNodeSerialNo;
		}
	}
}
