/*
 * Counter that keeps its duration as a whole long, so any double input is truncated and fractions
 * of a unit are lost.
 */
package com.dynatrace.agent.introspection.mongodb;

class LongCounterValue extends CounterValue
{
    private long duration;

    public LongCounterValue(short typeId, int id)
    {
        super(typeId, id);
    }

    public CounterValue increase(int count, long by)
    {
        this.count += count;
        this.duration += by;
        return this;
    }

    public CounterValue increase(long by)
    {
        this.count += 1;
        this.duration += by;
        return this;
    }

    public long longDuration()
    {
        return this.duration;
    }

    public double doubleDuration()
    {
        return this.duration;
    }

    public void add(CounterValue counter)
    {
        // Merging a double counter with the same key adds its duration truncated, so 2.9 adds 2.
        if (!equals(counter))
            throw new IllegalArgumentException("Can only add same subject counters");

        this.count += counter.count;
        this.duration += counter.longDuration();
    }

    public CounterValue withDuration(long duration)
    {
        this.duration = duration;
        return this;
    }

    public CounterValue withDuration(double duration)
    {
        // The cast truncates, so withDuration(7.8) stores 7.
        this.duration = (long) duration;
        return this;
    }
}
