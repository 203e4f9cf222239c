/*
 * Reports how much the aggregated value grew since the previous interval, giving NaN until a
 * previous interval exists or when the value drops.
 */
package com.dynatrace.agent.measures.core;

public final class AggregatedValueDelta extends AggregatedValue {

	private double lastValue = Double.NaN;

	public AggregatedValueDelta(AggregationType aggregationType) {
		super(aggregationType, Double.NaN, Double.NaN);
	}

	@Override
	public void initForNewMeasurments() {
		// The baseline must be read before the reset clears it; an interval with no values leaves
		// a NaN baseline. Example: 100, then 130, gives 30.
		lastValue = super.getValue();
		super.initForNewMeasurments();
	}

	@Override
	public double getValue() {
		if (Double.isNaN(lastValue)) {
			return Double.NaN;
		}

		double currentValue = super.getValue();

		if (currentValue < lastValue) {
			// Counter reset detected: discard this interval and return NaN.
			return Double.NaN;
		}

		return super.getValue() - lastValue;
	}

	@Override
	public int getNrOfValues() {
		// No count is reported until a baseline exists.
		if (Double.isNaN(lastValue)) {
			return 0;
		}

		return super.getNrOfValues();
	}
}
