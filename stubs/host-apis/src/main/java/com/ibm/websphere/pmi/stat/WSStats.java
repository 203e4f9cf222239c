/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.websphere.pmi.stat;

/** Current statistics of one module; only the enabled statistics are present. */
public interface WSStats {
    String getName();
    /** Module type uid(s), comma separated. */
    String getStatsType();
    WSStatistic[] getStatistics();
    WSStatistic getStatistic(int id);
    WSStatistic getStatistic(String name);
}
