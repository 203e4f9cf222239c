/*
 * Fixed numeric ids for the statistic kinds, passed to the native agent through
 * PmiStatisticDescriptor.getTypeId.
 */
package com.dynatrace.agent.measures.pmi.browse;

/**
 * Avoid magic numbers by using a enum.
 *
 */
public enum PmiStatisticType {

	/**
	 * Not produced by PmiBrowsing.getStatisticType, which returns null for unmapped PMI types.
	 */
	Unknown(0),
	CountStatistic(1),
	DoubleStatistic(2),
	BoundedRangeStatistic(3),
	TimeStatistic(4),
	AverageStatistic(5),
	RangeStatistic(6);

	private final int id;


	PmiStatisticType(int id) {
		this.id = id;
	}


	public int getId() {
		return id;
	}

}
