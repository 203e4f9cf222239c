/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.websphere.pmi.stat;

/** The statistic ids enabled for one module path. */
public class StatLevelSpec {
    private final String[] path;
    private final int[] enabled;

    public StatLevelSpec(String[] path, int[] enabled) {
        this.path = path;
        this.enabled = enabled;
    }

    public String[] getPath() { return path; }
    public int[] getEnabled() { return enabled; }
}
