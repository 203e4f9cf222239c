/*
 * Single-value JFR metric: event handlers feed a StatCounter through set or add, and toMintLines
 * turns the sum into at most one gauge line per call.
 */
package com.dynatrace.agent.java17.jfr;

import com.dynatrace.agent.measures.MintLineBuilder;

import java.util.Collections;
import java.util.List;

public class JfrBasicMetric extends JfrMetric {
    private final StatCounter statCounter = new StatCounter();
    private final long divisor;
    private final long minValue;

    public JfrBasicMetric(String metricKey, long divisor, long minValue) {
        super(metricKey);
        this.divisor = divisor;
        this.minValue = minValue;
    }

    public synchronized void set(long value) {
        statCounter.set(value);
    }

    public synchronized void add(long value) {
        statCounter.add(value);
    }

    @Override
    public synchronized List<String> toMintLines() {
        if (statCounter.getCount() == 0) {
            return Collections.emptyList();
        }
        // Integer division, so 2,500,000 ns with a divisor of 1,000,000 reports 2 ms.
        long value = statCounter.getSum() / divisor;
        // This early return skips the reset below, so a small sum stays in the counter and is
        // still there on the next call.
        if (value < minValue) {
            return Collections.emptyList();
        }
        MintLineBuilder builder = new MintLineBuilder(metricKey);
        builder.pgiDimension();
        builder.gauge(value);
        statCounter.reset();
        return Collections.singletonList(builder.build());
    }
}
