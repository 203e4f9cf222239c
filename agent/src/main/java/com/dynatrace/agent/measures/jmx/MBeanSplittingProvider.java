/*
 * Maps an MBean's server proxy and ObjectName to a Dimension for splitting.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.Dimension;

import javax.management.ObjectName;

public interface MBeanSplittingProvider {
	public Dimension getDimension(MBeanServerProxy myMBeanServer, ObjectName name);
}
