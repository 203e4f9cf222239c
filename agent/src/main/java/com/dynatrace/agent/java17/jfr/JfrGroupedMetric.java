/*
 * JFR metric split by one event field: every event is filed under a StatCounter keyed by that
 * field's value, and toMintLines emits one gauge line per group, tagged with the group name as a
 * string dimension. After each report the whole map is emptied.
 */
package com.dynatrace.agent.java17.jfr;

import com.dynatrace.agent.measures.MintLineBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.jfr.consumer.RecordedClass;
import jdk.jfr.consumer.RecordedEvent;

public class JfrGroupedMetric extends JfrMetric {
    /**
     * Groups are created lazily on the first event for a key; the map only shrinks when
     * toMintLines clears it.
     */
    private final Map<String, StatCounter> groups = new HashMap<>();
    private final String dimensionKey;
    private final String groupBy;
    private final long divisor;
    private final long minValue;

    public JfrGroupedMetric(String metricKey, String dimensionKey, String groupBy, long divisor, long minValue) {
        super(metricKey);
        this.dimensionKey = dimensionKey;
        this.groupBy = groupBy;
        this.divisor = divisor;
        this.minValue = minValue;
    }

    public synchronized void set(RecordedEvent event, long value) {
        getStatCounter(event).set(value);
    }

    public synchronized void add(RecordedEvent event, long value) {
        getStatCounter(event).add(value);
    }

    private StatCounter getStatCounter(RecordedEvent event) {
        String group = getGroup(event);
        return groups.computeIfAbsent(group, k -> new StatCounter());
    }

    /**
     * A RecordedClass field is grouped by its class name, and any other value is cast to String,
     * so a field of another type throws ClassCastException inside the event handler. A null value
     * becomes a null key, which HashMap accepts.
     */
    private String getGroup(RecordedEvent event) {
        Object groupObj = event.getValue(groupBy);
        String group;
        if (groupObj instanceof RecordedClass) {
            group = ((RecordedClass) groupObj).getName();
        } else {
            group = (String) groupObj;
        }
        return group;
    }

    @Override
    public synchronized List<String> toMintLines() {
        if (groups.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> res = new ArrayList<>();
        for (Map.Entry<String, StatCounter> entry : groups.entrySet()) {
            StatCounter statCounter = entry.getValue();
            if (statCounter.getCount() == 0) {
                continue;
            }
            // Same scaling as the single-value metric: with divisor 1 and minValue 1,048,576, a
            // group summing to 500,000 is skipped.
            long value = statCounter.getSum() / divisor;
            if (value < minValue) {
                continue;
            }
            MintLineBuilder builder = new MintLineBuilder(metricKey);
            builder.pgiDimension();
            builder.stringDimension(dimensionKey, entry.getKey());
            builder.gauge(value);
            res.add(builder.build());
        }
        // Unlike JfrBasicMetric, groups skipped for count or minValue are dropped here too, so
        // nothing carries over to the next report.
        groups.clear();
        return res;
    }
}
