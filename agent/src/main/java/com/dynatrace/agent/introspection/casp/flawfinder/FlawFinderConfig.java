/*
 * Read-only view of two switches: vulnerability detection and attack detection.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

public interface FlawFinderConfig {

    boolean isVulnerabilityDetectionEnabled();

    boolean isAttackDetectionEnabled();
}
