/*
 * Carries a browsing error code, the module type descriptors and the module descriptors back to
 * the native agent. Both arrays are null when no PMI helper was available.
 */
package com.dynatrace.agent.measures.pmi.browse;

import com.dynatrace.agent.CalledByNativeAgent;

/**
 * Container for the browsing result.
 *
 */
public final class PmiBrowsingResult {

	private final int errorCode;
	private final PmiModuleTypeDescriptor[] typeDescriptors;
	private final PmiModuleDescriptor[] moduleDescriptors;

	public PmiBrowsingResult(int errorCode, PmiModuleTypeDescriptor[] typeDescriptors, PmiModuleDescriptor[] moduleDescriptors) {
		this.errorCode = errorCode;
		this.typeDescriptors = typeDescriptors;
		this.moduleDescriptors = moduleDescriptors;
	}

	@CalledByNativeAgent
	public int getErrorCode() {
		return errorCode;
	}

	@CalledByNativeAgent
	public PmiModuleTypeDescriptor[] getTypeDescriptors() {
		return typeDescriptors;
	}

	@CalledByNativeAgent
	public PmiModuleDescriptor[] getModuleDescriptors() {
		return moduleDescriptors;
	}

}
