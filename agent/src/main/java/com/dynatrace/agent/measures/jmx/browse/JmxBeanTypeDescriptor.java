/*
 * Value for one browsed MBean type: a class name plus an ordered list of attribute descriptors,
 * compared by both, so beans with the same class and attributes collapse into one entry of a
 * hash-based collection.
 */
package com.dynatrace.agent.measures.jmx.browse;

import com.dynatrace.agent.CalledByNativeAgent;

import java.util.List;

/**
 * A browsed MBean type: its class name and its attributes; beans of equal class and attributes share
 * one type.
 */
public final class JmxBeanTypeDescriptor {

	private final String className;

	private final List<JmxAttributeDescriptor> attributes;

	public JmxBeanTypeDescriptor(final String className, final List<JmxAttributeDescriptor> attributes) {
		super();
		this.className = className;
		this.attributes = attributes;
	}

	@CalledByNativeAgent
	public String getClassName() {
		return className;
	}

	@CalledByNativeAgent
	public JmxAttributeDescriptor[] getAttributes() {
		// The native agent gets a new array sized to the list; writing into it leaves the stored
		// list unchanged.
		return attributes.toArray(new JmxAttributeDescriptor[attributes.size()]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((className == null) ? 0 : className.hashCode());
		// The attribute list must not be null, as hashCode and equals call it directly; list hash
		// and equality depend on order, so the same attributes in another order count as a
		// different type.
		result = prime * result + attributes.hashCode();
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
		final JmxBeanTypeDescriptor other = (JmxBeanTypeDescriptor) obj;
		return (className == null ? other.className == null : className.equals(other.className))
				&& attributes.equals(other.attributes);
	}

}
