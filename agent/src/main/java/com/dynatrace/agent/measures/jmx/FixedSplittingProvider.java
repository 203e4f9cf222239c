/*
 * The Dimension is built once in the constructor, and that same instance is returned for every
 * proxy and ObjectName, whose arguments are ignored. Equality, hash and text are taken from the
 * dimension, so providers with equal key and value are interchangeable.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.Dimension;

import javax.management.ObjectName;

/**
 * Gives every MBean the same dimension, a fixed key and value.
 */
public final class FixedSplittingProvider implements MBeanSplittingProvider {

	private final Dimension dimension;

	public FixedSplittingProvider(String dimensionKey, String dimensionValue) {
		this.dimension = Dimension.from(dimensionKey, dimensionValue);
	}

	@Override
	public Dimension getDimension(MBeanServerProxy mBeanServerProxy, ObjectName objectName) {
		return dimension;
	}

	@Override
	public int hashCode() {
		return dimension.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return dimension.equals(((FixedSplittingProvider) obj).dimension);
	}

	@Override
	public String toString() {
		return dimension.toString();
	}
}
