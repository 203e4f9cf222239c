/*
 * Immutable pair of one MBean's object name string and a type id that is its type's index in the
 * browsing result's type array.
 */
package com.dynatrace.agent.measures.jmx.browse;

import com.dynatrace.agent.CalledByNativeAgent;

public final class JmxBeanDescriptor {

	private final String name;

	private final int typeId;

	public JmxBeanDescriptor(final String name, final int typeId) {
		super();
		this.name = name;
		this.typeId = typeId;
	}

	@CalledByNativeAgent
	public String getName() {
		return name;
	}

	@CalledByNativeAgent
	public int getTypeId() {
		return typeId;
	}

}
