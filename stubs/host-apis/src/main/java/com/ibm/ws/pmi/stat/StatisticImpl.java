/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSBoundaryStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSDoubleStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;

/**
 * One statistic of any kind; its data info type tells which getters are meaningful. count/total/min/max/sum of
 * squares follow add(), current, the water marks and the time integral follow setCurrent(), the double value follows setDouble().
 */
public class StatisticImpl implements WSCountStatistic, WSDoubleStatistic, WSBoundaryStatistic, WSTimeStatistic,
        WSRangeStatistic, WSAverageStatistic {
    private final PmiDataInfo dataInfo;
    private final String unit;
    private long count;
    private long total;
    private long min;
    private long max;
    private double sumOfSquares;
    private double doubleValue;
    private long current;
    private long lowWaterMark;
    private long highWaterMark;
    private long lowerBound;
    private long upperBound;
    private long lastSampleTime;
    private double integral;

    public StatisticImpl(PmiDataInfo dataInfo, String unit) {
        this.dataInfo = dataInfo;
        this.unit = unit;
    }

    /** Records one sample (a count increment for count statistics, a time or value for the others). */
    public synchronized void add(long value) {
        min = count == 0 ? value : Math.min(min, value);
        max = count == 0 ? value : Math.max(max, value);
        count++;
        total += value;
        sumOfSquares += (double) value * value;
        lastSampleTime = System.currentTimeMillis();
    }

    public synchronized void setCurrent(long value) {
        long now = System.currentTimeMillis();
        if (lastSampleTime != 0) {
            integral += (double) current * (now - lastSampleTime);
        }
        lowWaterMark = lastSampleTime == 0 ? value : Math.min(lowWaterMark, value);
        highWaterMark = lastSampleTime == 0 ? value : Math.max(highWaterMark, value);
        current = value;
        lastSampleTime = now;
    }

    public synchronized void setDouble(double value) {
        doubleValue = value;
        lastSampleTime = System.currentTimeMillis();
    }

    public void setBounds(long lowerBound, long upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public String getName() { return dataInfo.getName(); }
    public String getDescription() { return dataInfo.getDescription(); }
    public String getUnit() { return unit; }
    public PmiDataInfo getDataInfo() { return dataInfo; }
    public synchronized long getLastSampleTime() { return lastSampleTime; }
    public synchronized long getCount() { return count; }
    public synchronized double getDouble() { return doubleValue; }
    public long getLowerBound() { return lowerBound; }
    public long getUpperBound() { return upperBound; }
    public synchronized long getMinTime() { return min; }
    public synchronized long getMaxTime() { return max; }
    public synchronized long getTotalTime() { return total; }
    public synchronized long getCurrent() { return current; }
    public synchronized double getMean() { return count == 0 ? current : (double) total / count; }
    public synchronized double getIntegral() { return integral; }
    public synchronized long getLowWaterMark() { return lowWaterMark; }
    public synchronized long getHighWaterMark() { return highWaterMark; }
    public synchronized long getTotal() { return total; }
    public synchronized long getMin() { return min; }
    public synchronized long getMax() { return max; }
    public synchronized double getSumOfSquares() { return sumOfSquares; }
}
