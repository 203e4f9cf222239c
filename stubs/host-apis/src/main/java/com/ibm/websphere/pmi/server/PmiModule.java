/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.websphere.pmi.server;

import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.ws.pmi.stat.StatisticImpl;

/** One live module of the PMI tree: its path, its type and its statistics, of which the enabled ones are reported. */
public class PmiModule {
    private final String[] path;
    private final PmiModuleConfig config;
    private final StatisticImpl[] statistics;
    private int[] enabled = new int[0];

    public PmiModule(String[] path, PmiModuleConfig config, StatisticImpl... statistics) {
        this.path = path;
        this.config = config;
        this.statistics = statistics;
    }

    public String[] getPath() { return path; }
    public PmiModuleConfig getConfig() { return config; }
    public StatisticImpl[] getStatistics() { return statistics; }
    public int[] getEnabled() { return enabled; }
    public void setEnabled(int[] enabled) { this.enabled = enabled; }
}
