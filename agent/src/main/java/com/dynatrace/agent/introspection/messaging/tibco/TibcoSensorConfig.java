package com.dynatrace.agent.introspection.messaging.tibco;

/**
 * Sensor specific configuration for {@link TibcoSensor}.
 */
public class TibcoSensorConfig {
	/**
	 * The fields are plain and not volatile, so a setter call on one thread carries no visibility
	 * guarantee for readers on another.
	 */
	private boolean captureContents;
	private boolean traceBw5Workflows;
	private boolean traceBw5Subprocesses;
	
	/**
	 * Create a TibcoSensorConfig with default values.
	 */
	public TibcoSensorConfig() {
		// All three features start disabled, which matches the documented defaults of the setters.
		this(false, false, false);
	}

	/**
	 * Create a TibcoSensorConfig with the given values.
	 * @param captureContents True if message contents should be caputred (see {@link TibcoSensorConfig#captureContents}).
	 * @param traceBw5Workflows True if BW5 workflows should be traced (see {@link TibcoSensorConfig#traceBw5Workflows}).
	 * @param traceBw5Subprocesses True if BW5 subprocesses should be traced (see {@link TibcoSensorConfig#traceBw5Subprocesses}).
	 */
	public TibcoSensorConfig(boolean captureContents, boolean traceBw5Workflows, boolean traceBw5Subprocesses) {
		// The values are stored exactly as passed; no flag depends on another, so tracing
		// subprocesses does not require tracing workflows.
		this.captureContents = captureContents;
		this.traceBw5Workflows = traceBw5Workflows;
		this.traceBw5Subprocesses = traceBw5Subprocesses;
	}
	
	/**
	 * Returns true if message contents should be capured.
	 * @return True if message contents should be capured.
	 */
	public boolean isCaptureContents() {
		return captureContents;
	}
	
	/**
	 * If set to <i>true</i>, message contents will be captured and will be shown in the PurePath.</br>
	 * If set to <i>false</i>, message contents will not be captured and will not be shown in the PurePath.</br>
	 * The default value is <i>false</i>.
	 * @param captureContents If set to <i>true</i>, message contents will be captured and will be shown in the PurePath.
	 */
	public void setCaptureContents(boolean captureContents) {
		this.captureContents = captureContents;
	}
		
	/**
	 * Returns true if BW5 workflows should be traced. 
	 * @return True if BW5 workflows should be traced. 
	 */
	public boolean isTraceBw5Workflows() {
		return traceBw5Workflows;
	}

	/**
	 * If set to <i>true</i>, BW5 workflows will be traced.</br>
	 * If set to <i>false</i>, BW5 workflows will not be traced.
	 * The default value is <i>false</i>.
	 * @param traceBw5Workflows True if BW5 workflows should be traced.
	 */
	public void setTraceBw5Workflows(boolean traceBw5Workflows) {
		this.traceBw5Workflows = traceBw5Workflows;
	}
	
	/**
	 * Returns true BW5 subprocesses should be traced.
	 * @return True BW5 subprocesses should be traced.
	 */
	public boolean isTraceBw5Subprocesses() {
		return traceBw5Subprocesses;
	}

	/**
	 * If set to <i>true</i>, BW5 subprocesses will be traced.</br>
	 * If set to <i>false</i>, BW5 subprocesses will not be traced.
	 * The default value is <i>false</i>.
	 * @param traceBw5Subprocesses True if BW5 subprocesses should be traced.
	 */
	public void setTraceBw5Subprocesses(boolean traceBw5Subprocesses) {
		this.traceBw5Subprocesses = traceBw5Subprocesses;
	}

	/**
	 * The output lists all three flags in field order, for example "TibcoSensorConfig
	 * [captureContents=false, traceBw5Workflows=true, traceBw5Subprocesses=false]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TibcoSensorConfig [captureContents=");
		builder.append(captureContents);
		builder.append(", traceBw5Workflows=");
		builder.append(traceBw5Workflows);
		builder.append(", traceBw5Subprocesses=");
		builder.append(traceBw5Subprocesses);
		builder.append("]");
		return builder.toString();
	}
	
}
