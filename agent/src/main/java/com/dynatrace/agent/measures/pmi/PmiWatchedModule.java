package com.dynatrace.agent.measures.pmi;

import java.util.List;

/**
 * To access PMI data one needs a module path and a statDescriptor. This class holds both.
 */
public final class PmiWatchedModule {

	private final PmiModulePath key;
	private final Object statDescriptor;
	private final List<PmiSubscriptionInstance> subscriptionInstances;

	/**
	 * The stat descriptor is kept as Object because it is only passed back to PmiHelper.
	 */
	public PmiWatchedModule(PmiModulePath key, Object statDescriptor, List<PmiSubscriptionInstance> subscriptionInstances) {
		this.key = key;
		this.statDescriptor = statDescriptor;
		this.subscriptionInstances = subscriptionInstances;
	}

	public PmiModulePath getKey() {
		return key;
	}

	public Object getStatDescriptor() {
		return statDescriptor;
	}

	public List<PmiSubscriptionInstance> getSubscriptionInstances() {
		return subscriptionInstances;
	}

}
