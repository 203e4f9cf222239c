/*
 * Holds one browse outcome: an error code, the table of bean types, and the bean list whose type
 * ids index that table. Both arrays are null for the not-ready result. The getters hand out the
 * stored arrays themselves.
 */
package com.dynatrace.agent.measures.jmx.browse;

import com.dynatrace.agent.CalledByNativeAgent;

public final class JmxBrowsingResult {

	private final int errorCode;

	private final JmxBeanTypeDescriptor[] typeDescriptors;

	private final JmxBeanDescriptor[] beanDescriptors;

	public JmxBrowsingResult(final int errorCode, final JmxBeanTypeDescriptor[] typeDescriptors, final JmxBeanDescriptor[] beanDescriptors) {
		super();
		this.errorCode = errorCode;
		this.typeDescriptors = typeDescriptors;
		this.beanDescriptors = beanDescriptors;
	}

	@CalledByNativeAgent
	public int getErrorCode() {
		return errorCode;
	}

	@CalledByNativeAgent
	public JmxBeanTypeDescriptor[] getTypeDescriptors() {
		return typeDescriptors;
	}

	@CalledByNativeAgent
	public JmxBeanDescriptor[] getBeanDescriptors() {
		return beanDescriptors;
	}

}
