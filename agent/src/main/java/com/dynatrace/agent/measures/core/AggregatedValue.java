/*
 * Accumulates numeric samples for one interval under a SUM, AVG, MIN or MAX rule and reports the
 * result clamped to optional bounds. addValue folds each sample into a single accumulator and
 * count, getValue derives the interval result from them, and initForNewMeasurments clears both so
 * the next interval starts fresh.
 */
package com.dynatrace.agent.measures.core;

public class AggregatedValue {

	private final AggregationType aggregationType;
	private final double minValue;
	private final double maxValue;
	private double internalValue;
	private int nrOfValues;

	public AggregatedValue(AggregationType aggregationType) {
		// NaN bounds mean getValue clamps on neither side.
		this(aggregationType, Double.NaN, Double.NaN);
	}

	public AggregatedValue(AggregationType aggregationType, double minValue, double maxValue) {
		super();
		this.aggregationType = aggregationType;
		this.minValue = minValue;
		this.maxValue = maxValue;
		nrOfValues = 0;
		internalValue = Double.NaN;
	}

	public AggregationType getAggregationType() {
		return aggregationType;
	}

	/**
	 * Available means at least one value was accepted and the clamped result is finite.
	 */
	public boolean isAvailable() {
		double value = getValue();

		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	public double getValue() {
		if (nrOfValues == 0) {
			return Double.NaN;
		}

		final double res;

		// AVG divides the running sum by the count; with one value the sum already is the mean.
		// Example: AVG after 2, 4 and 9 gives 15 / 3 = 5, and with maxValue 4 the clamp below
		// returns 4.
		if (aggregationType == AggregationType.AVG && nrOfValues > 1) {
			res = internalValue / nrOfValues;
		} else {
			res = internalValue;
		}

		double rv;

		// minValue is applied before maxValue, so if minValue exceeds maxValue the result is
		// always maxValue.
		if (!Double.isNaN(minValue)) {
			rv = Math.max(minValue, res);
		} else {
			rv = res;
		}
		if (!Double.isNaN(maxValue)) {
			rv = Math.min(maxValue, rv);
		}

		return rv;
	}

	public void addValue(Number value) {
		double newValue = value.doubleValue();

		// reject NaN and invalid (extreme) values
		if (Double.isNaN(newValue) || newValue == Double.MIN_VALUE || newValue == Double.MAX_VALUE) {
			return;
		}

		// The count rises only for accepted values and before the switch, so MIN and MAX count
		// every accepted value too.
		++nrOfValues;

		switch (aggregationType) {
		case MIN:
			if (Double.isNaN(internalValue) || newValue < internalValue) {
				internalValue = newValue;
			}
			return;
		case MAX:
			// MAX falls through to the greater-than check below.
			break;
		case AVG:
		case SUM:
			if (Double.isNaN(internalValue)) {
				internalValue = newValue;
			} else {
				internalValue += newValue;
			}
			return;
		default:
			return;
		}

		if (Double.isNaN(internalValue) || newValue > internalValue) {
			internalValue = newValue;
		}
	}

	/**
	 * Type and bounds stay; only the count and accumulator are reset.
	 */
	public void initForNewMeasurments() {
		nrOfValues = 0;
		internalValue = Double.NaN;
	}

	public int getNrOfValues() {
		return nrOfValues;
	}

}
