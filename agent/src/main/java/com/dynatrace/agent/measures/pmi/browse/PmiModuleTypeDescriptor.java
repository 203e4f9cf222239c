package com.dynatrace.agent.measures.pmi.browse;

import com.dynatrace.agent.CalledByNativeAgent;

/**
 * Holds the name and an array of available statistics of a module.
 *
 */
public final class PmiModuleTypeDescriptor {

    /**
     * Split types carry a '#' name suffix, e.g. "Name#" for root statistics.
     */
    private final String name;
    private final PmiStatisticDescriptor[] statistics;

    public PmiModuleTypeDescriptor(String name, PmiStatisticDescriptor[] statistics) {
	    this.name = name;
	    this.statistics = statistics;
    }

    @CalledByNativeAgent
    public String getName() {
        return name;
    }

    @CalledByNativeAgent
    public PmiStatisticDescriptor[] getStatistics() {
        return statistics;
    }

}
