/*
 * Keeps the two flags fixed at construction together with a result and a log that callers fill in
 * later through setters; getHealthCheckLog chooses between the explicit log and the result's
 * reporting string.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.util.StringUtils;

/**
 * Wrapper class to store intermediate results of health checks.
 *
 */
public final class HealthCheckInfo {

	private final boolean isHealthCheckEnabled;
	private final boolean isDebugLogEnabled;
	private HealthCheckResult result;
	private String healthCheckLog;

	public HealthCheckInfo(final boolean isDebugLogEnabled, final boolean isHealthCheckEnabled) {
		this.isDebugLogEnabled = isDebugLogEnabled;
		this.isHealthCheckEnabled = isHealthCheckEnabled;
	}

	public boolean isHealthCheckEnabled() {
		return isHealthCheckEnabled;
	}

	public boolean isDebugLogEnabled() {
		return isDebugLogEnabled;
	}

	public void setHealthCheckResult(final HealthCheckResult result) {
		this.result = result;
	}

	public void setHealthCheckLog(final String log) {
		this.healthCheckLog = log;
	}

	public HealthCheckResult getHealthCheckResult() {
		return result;
	}

	/**
	 * @return either the provided log, the result or null
	 */
	public String getHealthCheckLog() {
		// A null or empty log falls back to the result, so with no log and result NO_HTML this
		// returns "NO_HTML"; with neither set it returns null.
		return StringUtils.isNullOrEmpty(this.healthCheckLog)
				? this.result != null ? this.result.toString() : null
				: this.healthCheckLog;
	}
}
