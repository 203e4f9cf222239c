/*
 * Base for JFR metrics: holds the metric key and has each subclass render its mint lines.
 */
package com.dynatrace.agent.java17.jfr;

import java.util.List;

public abstract class JfrMetric {
    protected final String metricKey;

    public JfrMetric(String metricKey) {
        this.metricKey = metricKey;
    }

    abstract public List<String> toMintLines();
}
