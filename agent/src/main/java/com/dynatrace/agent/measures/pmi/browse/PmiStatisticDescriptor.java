/*
 * Describes one browsable statistic: its name, an optional sub-module name and its type, exposed
 * to the native agent as a numeric id.
 */
package com.dynatrace.agent.measures.pmi.browse;

import com.dynatrace.agent.CalledByNativeAgent;

/**
 * Holds name and type id of a statistic. 
 *
 */
public final class PmiStatisticDescriptor {

	private final String name;
	/**
	 * Null marks a root-level statistic. PmiBrowsing.addSpecialModules uses this to decide between
	 * the "uid#" collector and a "uid#sub" entry.
	 */
	private final String subModuleName;// optional, may be null
	private final PmiStatisticType type;

	public PmiStatisticDescriptor(String name, String subModule, PmiStatisticType type) {
		this.name = name;
		this.subModuleName = subModule;
		this.type = type;
	}

	@CalledByNativeAgent
	public String getName() {
		return name;
	}

	@CalledByNativeAgent
	public String getSubModuleName() {
		return subModuleName;
	}
	
	public PmiStatisticType getType() {
		return type;
	}

	@CalledByNativeAgent
	public int getTypeId() {
		// Requires a non-null type. PmiBrowsing only builds descriptors after getStatisticType
		// returned non-null.
		return type.getId();
	}

}
