/*
 * Immutable value for one browsed attribute: the native agent reads its name, type and primitive
 * flag through the three getters, and equals and hashCode compare all three fields, with name and
 * type allowed to be null, so descriptors can key hash-based sets and maps.
 */
package com.dynatrace.agent.measures.jmx.browse;

import com.dynatrace.agent.CalledByNativeAgent;

/**
 * Name and type of one browsed MBean attribute; primitive means a string or a type that converts to
 * a number.
 */
public final class JmxAttributeDescriptor {

	private final String name;

	private final String type;

	private final boolean primitive;

	public JmxAttributeDescriptor(final String name, final String type, final boolean primitive) {
		super();
		this.name = name;
		this.type = type;
		this.primitive = primitive;
	}

	@CalledByNativeAgent
	public String getName() {
		return name;
	}

	@CalledByNativeAgent
	public String getType() {
		return type;
	}

	@CalledByNativeAgent
	public boolean isPrimitive() {
		return primitive;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false, so two
		// descriptors differing only in the flag usually hash apart.
		result = prime * result + (primitive ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final JmxAttributeDescriptor other = (JmxAttributeDescriptor) obj;
		return primitive == other.primitive && (name == null ? other.name == null : name.equals(other.name))
				&& (type == null ? other.type == null : type.equals(other.type));
	}

}
