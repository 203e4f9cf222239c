/*
 * Groups the statistic measurement instances that share one subscription and one set of
 * dimensions, and tracks which modules currently match. Callers fill the list returned by
 * getStatisticSubscriptionInstances and add or remove modules, and getNumMatchedModules reports
 * how many remain.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.measures.core.Dimension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collection of PmiStatisticSubscriptionInstance and the modules matching this configuration
 */
public final class PmiSubscriptionInstance {
	private final PmiSubscription subscription;
	private final Dimension[] dimensions;
	/**
	 * Starts empty; the getter returns this same mutable list, and callers add entries through it.
	 */
	private final List<PmiStatisticSubscriptionInstance> statisticSubscriptionInstances;

	/**
	 * As a set, adding a module that is already present leaves the count unchanged, and removing
	 * an absent one has no effect.
	 */
	private final Set<PmiModulePath> matchedModules = new HashSet<PmiModulePath>();

	public PmiSubscriptionInstance(PmiSubscription subscription, Dimension[] dimensions) {
		this.subscription = subscription;
		this.dimensions = dimensions;
		statisticSubscriptionInstances = new ArrayList<PmiStatisticSubscriptionInstance>();
	}

	public PmiSubscription getSubscription() {
		return subscription;
	}

	public Dimension[] getDimensions() {
		return dimensions;
	}

	public List<PmiStatisticSubscriptionInstance> getStatisticSubscriptionInstances() {
		return statisticSubscriptionInstances;
	}

	public void addMatchedModules(PmiModulePath module) {
		matchedModules.add(module);
	}

	public void removeMatchedModules(PmiModulePath module) {
		matchedModules.remove(module);
	}

	public int getNumMatchedModules() {
		return matchedModules.size();
	}

}
