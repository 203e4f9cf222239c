/*
 * Counter that keeps its duration as a double, so fractional totals survive addition. The methods
 * that take a long widen it, and longDuration truncates toward zero when the value is read.
 */
package com.dynatrace.agent.introspection.mongodb;

class DoubleCounterValue extends CounterValue
{
    private double duration;

    public DoubleCounterValue(short typeId, int id)
    {
        super(typeId, id);
    }

    /**
     * Starts from the given count and duration instead of zero.
     */
    public DoubleCounterValue(short typeId, int id, int count, double duration)
    {
        super(typeId, id);
        this.count = count;
        this.duration = duration;
    }

    public void add(CounterValue counter)
    {
        // Uses CounterKey equality, so only counters with the same typeId and id can be merged; a
        // long counter with a matching key is accepted and its duration added exactly.
        if (!equals(counter))
            throw new IllegalArgumentException("Can only add same subject counters");

        this.count += counter.count;
        this.duration += counter.doubleDuration();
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
        // The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
        return (long) this.duration;
    }

    public double doubleDuration()
    {
        return this.duration;
    }

    public CounterValue withDuration(long duration)
    {
        this.duration = duration;
        return this;
    }

    public CounterValue withDuration(double duration)
    {
        this.duration = duration;
        return this;
    }
}
