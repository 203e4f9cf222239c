/*
 * Base for mutable counters that add up a call count and a total duration under a CounterKey
 * identity; the static factories pick whether the duration is stored as a long or a double. Each
 * counter can also hold child counters keyed by an int sub-id. The children reuse the parent's
 * typeId and id, so they are equal to the parent and add accepts merging them into it.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.util.IntHashMap;

public abstract class CounterValue extends CounterKey
{
    /**
     * Number of recorded calls; the subclasses change it directly in increase and add.
     */
    public int count;

    /**
     * Created on the first sub-counter request and null until then.
     */
    private IntHashMap<CounterValue> subCounters;

    protected CounterValue(short typeId, int id)
    {
        super(typeId, id);
    }

    /**
     * Implementations add to the count and duration in place and return this, so calls can be
     * chained.
     */
    public abstract CounterValue increase(int count, long duration);

    public abstract CounterValue increase(long duration);

    public abstract void add(CounterValue other);

    public abstract long longDuration();

    public abstract double doubleDuration();

    /**
     * Replaces the stored duration instead of adding to it.
     */
    public abstract CounterValue withDuration(long duration);

    public abstract CounterValue withDuration(double duration);

    /**
     * Prints typeId:id=count/duration, for example 2:5=3/12.0 for a long counter with 3 calls and
     * a total of 12.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        return buffer.append(super.toString()).append("=").append(count).append("/").append(doubleDuration())
                .toString();
    }

    public static CounterValue newLong(short typeId, int id)
    {
        return new LongCounterValue(typeId, id);
    }

    public static CounterValue newDouble(short typeId, int id)
    {
        return new DoubleCounterValue(typeId, id);
    }

    public static CounterValue newDouble(short typeId, int id, int count, double duration)
    {
        return new DoubleCounterValue(typeId, id, count, duration);
    }

    /**
     * Returns whatever child already sits at subId, even one made by getDoubleSubCounter; only a
     * missing child is created, and then as a long counter.
     */
    public CounterValue getLongSubCounter(int subId)
    {
        if (subCounters == null)
        {
            subCounters = new IntHashMap<CounterValue>();
        }

        CounterValue counterValue = subCounters.get(subId);

        if (counterValue == null)
        {
            counterValue = newLong(typeId, id);
            subCounters.put(subId, counterValue);
        }

        return counterValue;
    }

    /**
     * Same lookup as getLongSubCounter, but a missing child is created as a double counter.
     */
    public CounterValue getDoubleSubCounter(int subId)
    {
        if (subCounters == null)
        {
            subCounters = new IntHashMap<CounterValue>();
        }

        CounterValue counterValue = subCounters.get(subId);

        if (counterValue == null)
        {
            counterValue = newDouble(typeId, id);
            subCounters.put(subId, counterValue);
        }

        return counterValue;
    }

    /**
     * Returns the live map, or null if no sub-counter was ever requested, so callers must check.
     */
    public IntHashMap<CounterValue> getSubCounters()
    {
        return subCounters;
    }
}
