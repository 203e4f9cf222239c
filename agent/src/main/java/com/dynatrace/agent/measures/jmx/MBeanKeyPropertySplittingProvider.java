/*
 * Turns the value of one ObjectName key property into a dimension for splitting metric results.
 * With the key property name "type", the ObjectName "d:type=Foo" yields a dimension with this
 * provider's dimension key and the value "Foo". A name without that property yields null. Equality
 * and hashing cover both configured strings, so identically configured providers compare equal.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.Dimension;

import javax.management.ObjectName;

/**
 * MBeanKeyPropertySplittingProvider extracts the value for a key property of
 * an MBean's ObjectName.
 * 
 * <pre>
 * &lt;metricsgroup>
 *     &lt;matchMBeanName>ObjectName&lt;/matchMBeanName>
 *     &lt;mergeResults>true&lt;/mergeResults>
 *     &lt;dimension>
 *       &lt;split key="dimensionKey" keypropertyname="MBeanKey"/>
 *     &lt;/dimension>
 * </pre>
 * 
 * 
 */
public final class MBeanKeyPropertySplittingProvider implements MBeanSplittingProvider {

	private final String dimensionKey;
	private final String keyPropertyName;

	public MBeanKeyPropertySplittingProvider(String dimensionKey, String keyPropertyName) {
		this.dimensionKey = dimensionKey;
		this.keyPropertyName = keyPropertyName;
	}

	public String getDimensionKey() {
		return dimensionKey;
	}

	public String getKeyPropertyName() {
		return keyPropertyName;
	}

	@Override
	public Dimension getDimension(MBeanServerProxy mBeanServerProxy, ObjectName objectName) {
		// getKeyProperty returns null when the property is absent, so such MBeans produce no
		// dimension; the server proxy is not consulted.
		String keyPropertyValue = objectName.getKeyProperty(keyPropertyName);
		if (keyPropertyValue == null) {
			return null;
		}
		// remove enclosing quotes of the key property value;
		// other quotes inside are not touched
		if (keyPropertyValue.length() > 1 && keyPropertyValue.startsWith("\"") && keyPropertyValue.endsWith("\"")) {
			keyPropertyValue = keyPropertyValue.substring(1, keyPropertyValue.length() - 1);
		}
		return Dimension.from(dimensionKey, keyPropertyValue);
	}

	/**
	 * Combines both configured strings, null-safe and matching what equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimensionKey == null) ? 0 : dimensionKey.hashCode());
		result = prime * result + ((keyPropertyName == null) ? 0 : keyPropertyName.hashCode());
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
		MBeanKeyPropertySplittingProvider other = (MBeanKeyPropertySplittingProvider) obj;
		if (dimensionKey == null) {
			if (other.dimensionKey != null) {
				return false;
			}
		} else if (!dimensionKey.equals(other.dimensionKey)) {
			return false;
		}
		if (keyPropertyName == null) {
			if (other.keyPropertyName != null) {
				return false;
			}
		} else if (!keyPropertyName.equals(other.keyPropertyName)) {
			return false;
		}
		return true;
	}

}
