/*
 * Pairs a module path query with an optional list of splitting providers and the statistic
 * subscriptions to read from each matching module. The constructor sets itself as the parent of
 * every statistic subscription. getDimensions turns a module's path into dimensions, one per
 * provider that produces one.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.measures.core.Dimension;

import java.util.ArrayList;
import java.util.List;

/**
 * Configured PMI metric subscription for a specific metric.
 */
public final class PmiSubscription {

	private final PmiModulePathQuery modulePathQuery;
	private final List<PmiSplittingProvider> splittingConfig;

	private final List<PmiStatisticSubscription> statisticSubscriptions;

	public PmiSubscription(PmiModulePathQuery modulePathQuery, List<PmiSplittingProvider> splittingConfig, List<PmiStatisticSubscription> statisticSubscriptions) {
		this.modulePathQuery = modulePathQuery;
		this.splittingConfig = splittingConfig;
		this.statisticSubscriptions = statisticSubscriptions;
		// Sets the back-reference that PmiStatisticSubscription.getSubscription relies on.
		for (PmiStatisticSubscription statisticSubscription : statisticSubscriptions) {
			statisticSubscription.setSubscription(this);
		}
	}

	public boolean matches(PmiModulePath module) {
		return modulePathQuery.matches(module);
	}

	public PmiModulePathQuery getModulePathQuery() {
		return modulePathQuery;
	}

	public List<PmiStatisticSubscription> getStatisticSubscriptions() {
		return statisticSubscriptions;
	}

	/**
	 * A null splitting config yields an empty array. Providers that return null for this path are
	 * skipped, so the array can be shorter than the provider list; for example, three providers
	 * with one returning null give two dimensions, in provider order.
	 */
	public Dimension[] getDimensions(PmiModulePath module) {
		if (splittingConfig == null) {
			return new Dimension[0];
		} else {
			List<Dimension> dimensions = new ArrayList<Dimension>();
			for (PmiSplittingProvider splittingProvider : splittingConfig) {
				Dimension dimension = splittingProvider.getDimension(module.getPath());
				if (dimension != null) {
					dimensions.add(dimension);
				}
			}
			return dimensions.toArray(new Dimension[dimensions.size()]);
		}
	}

}
