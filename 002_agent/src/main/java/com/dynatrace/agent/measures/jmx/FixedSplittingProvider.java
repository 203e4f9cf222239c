package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.Dimension;

import javax.management.ObjectName;

/**
 * Gives every MBean the same dimension, a fixed key and value.
 */
public final class FixedSplittingProvider implements MBeanSplittingProvider {

	private final String dimensionKey;
	private final String dimensionValue;

	public FixedSplittingProvider(String dimensionKey, String dimensionValue) {
		this.dimensionKey = dimensionKey;
		this.dimensionValue = dimensionValue;
	}

	@Override
	public Dimension getDimension(MBeanServerProxy mBeanServerProxy, ObjectName objectName) {
		return Dimension.from(dimensionKey, dimensionValue);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimensionKey == null) ? 0 : dimensionKey.hashCode());
		result = prime * result + ((dimensionValue == null) ? 0 : dimensionValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		FixedSplittingProvider other = (FixedSplittingProvider) obj;
		return (dimensionKey == null ? other.dimensionKey == null : dimensionKey.equals(other.dimensionKey))
				&& (dimensionValue == null ? other.dimensionValue == null : dimensionValue.equals(other.dimensionValue));
	}

	@Override
	public String toString() {
		return dimensionKey + "=" + dimensionValue;
	}
}
