/*
 * Names one module by its PMI path plus the ids of its module types, each id being an index into
 * the typeDescriptors array of the same PmiBrowsingResult.
 */
package com.dynatrace.agent.measures.pmi.browse;

import com.dynatrace.agent.CalledByNativeAgent;

/**
 * Holds path and PmiModuleTypeDescriptor id of one specific module.
 *
 */
public final class PmiModuleDescriptor {

	private final String[] path;
	private final int[] moduleTypeIds;

	public PmiModuleDescriptor(String[] path, int[] moduleTypeIds) {
		this.path = path;
		this.moduleTypeIds = moduleTypeIds;
	}

	@CalledByNativeAgent
	public String[] getPath() {
		return path;
	}

	@CalledByNativeAgent
	public int[] getModuleTypeIds() {
		return moduleTypeIds;
	}

}
