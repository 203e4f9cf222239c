/*
 * Holds two final flags saying whether attack detection and vulnerability detection are on, read
 * through the FlawFinderConfig getters. Instances come only from the nested builder, whose chained
 * setters collect the flags and whose build() hands out a single config per builder.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

public class FlawFinderTrackingConfig implements FlawFinderConfig {
    private final boolean attackDetectionEnabled;

    private final boolean vulnerabilityDetectionEnabled;

    /**
     * Private, so every config comes from FlawFinderConfigBuilder.build().
     */
    private FlawFinderTrackingConfig(boolean attackDetectionEnabled, boolean vulnerabilityDetectionEnabled) {
        this.attackDetectionEnabled = attackDetectionEnabled;
        this.vulnerabilityDetectionEnabled = vulnerabilityDetectionEnabled;
    }

    public boolean isVulnerabilityDetectionEnabled() {
        return vulnerabilityDetectionEnabled;
    }

    public boolean isAttackDetectionEnabled() {
        return attackDetectionEnabled;
    }

    public static class FlawFinderConfigBuilder {
        // a builder produces at most one config; later build() calls return null
        private boolean isDone = false;

        private boolean attackDetectionEnabled;
        private boolean vulnerabilityDetectionEnabled;

        /**
         * A flag whose setter is never called stays false in the built config.
         */
        public FlawFinderConfigBuilder setVulnerabilityDetectionEnabled(boolean vulnerabilityDetectionEnabled) {
            this.vulnerabilityDetectionEnabled = vulnerabilityDetectionEnabled;
            return this;
        }

        public FlawFinderConfigBuilder setAttackDetectionEnabled(boolean attackDetectionEnabled) {
            this.attackDetectionEnabled = attackDetectionEnabled;
            return this;
        }

        public FlawFinderTrackingConfig build() {
            if (isDone) {
                return null;
            }
            // Setters still change the builder after this point, but no later build() reflects the
            // change.
            isDone = true;
            // Argument order matches the constructor: attack flag first, then vulnerability flag.
            return new FlawFinderTrackingConfig(attackDetectionEnabled, vulnerabilityDetectionEnabled);
        }
    }
}
