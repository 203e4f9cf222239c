/*
 * Holds two flags, one for attack detection and one for vulnerability detection, as a
 * FlawFinderConfig; both are fixed at construction and only read afterwards.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

public class FlawFinderSinkConfig implements FlawFinderConfig {
	private final boolean attackDetectionEnabled;
	private final boolean vulnerabilityDetectionEnabled;

	public FlawFinderSinkConfig(boolean attackDetectionEnabled, boolean vulnerabilityDetectionEnabled) {
		this.attackDetectionEnabled = attackDetectionEnabled;
		this.vulnerabilityDetectionEnabled = vulnerabilityDetectionEnabled;
	}

	public boolean isVulnerabilityDetectionEnabled() {
		return vulnerabilityDetectionEnabled;
	}

	public boolean isAttackDetectionEnabled() {
		return attackDetectionEnabled;
	}
}
