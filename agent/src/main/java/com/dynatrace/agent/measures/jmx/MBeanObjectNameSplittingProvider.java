/*
 * Builds a dimension whose value is the full canonical ObjectName, so each distinct MBean gets its
 * own dimension value. Equality and hashing depend only on the dimension key.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.Dimension;

import javax.management.ObjectName;

/**
 * MBeanObjectNameSplittingProvider creates a Dimension using the canonical
 * name of the MBean's ObjectName as value.
 * 
 * <pre>
 * &lt;metricsgroup>
 *     &lt;matchMBeanName>ObjectName&lt;/matchMBeanName>
 *     &lt;mergeResults>true&lt;/mergeResults>
 *     &lt;dimension>
 *       &lt;split key="dimensionKey" /&gt;
 *     &lt;/dimension>
 * </pre>
 * 
 * 
 */
public final class MBeanObjectNameSplittingProvider implements MBeanSplittingProvider {

	private final String dimensionKey;

	public MBeanObjectNameSplittingProvider(String dimensionKey) {
		this.dimensionKey = dimensionKey;
	}

	public String getDimensionKey() {
		return dimensionKey;
	}

	@Override
	public Dimension getDimension(MBeanServerProxy mBeanServerProxy, ObjectName objectName) {
		// The canonical form sorts key properties, so "d:type=Foo,name=Bar" and
		// "d:name=Bar,type=Foo" both give the value "d:name=Bar,type=Foo".
		String canonicalName = objectName.getCanonicalName();
		return Dimension.from(dimensionKey, canonicalName);
	}

	/**
	 * Only dimensionKey takes part, matching equals, and a null key hashes to the same value as an
	 * empty result.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimensionKey == null) ? 0 : dimensionKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MBeanObjectNameSplittingProvider other = (MBeanObjectNameSplittingProvider) obj;
		if (dimensionKey == null) {
			if (other.dimensionKey != null) {
				return false;
			}
		} else if (!dimensionKey.equals(other.dimensionKey)) {
			return false;
		}
		return true;
	}

}
