/*
 * Lifecycle states of a cloud event, decoded from integer status codes by their ordinal position.
 */
package com.dynatrace.agent.cloudevents;

public enum CloudEventStatus {
    needsData,
    eventCreated,
    eventDiscarded;

    private static final CloudEventStatus[] lookup = values();

    public static CloudEventStatus fromInteger(int x) {
        if (x < 0 || x >= lookup.length) {
            throw new IllegalArgumentException("Unknown CloudEventStatus " + x);
        }
        // Example: 1 maps to eventCreated; reordering the constants changes every mapping.
        return lookup[x];
    }
}
