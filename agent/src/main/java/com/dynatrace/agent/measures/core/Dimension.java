/*
 * Instances are made only through from and never change. equals and hashCode cover both key and
 * value, so dimensions can serve as map or set keys. Either field may be null and then matches
 * only null.
 */
package com.dynatrace.agent.measures.core;

import com.dynatrace.agent.CalledByNativeAgent;

/**
 * One key/value pair a measurement is split by; equal key and value make equal dimensions.
 */
public final class Dimension {

	private final String key;
	private final String value;

	private Dimension(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public static Dimension from(String key, String value) {
		return new Dimension(key, value);
	}

	@CalledByNativeAgent
	public String getKey() {
		return key;
	}

	@CalledByNativeAgent
	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field contributes 0; key and value both null give 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The getClass comparison agrees with instanceof here because the class is final.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Dimension other = (Dimension) obj;
		return (key == null ? other.key == null : key.equals(other.key))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
