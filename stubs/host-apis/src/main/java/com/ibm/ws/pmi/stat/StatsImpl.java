/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSStats;

/** A snapshot of the enabled statistics of one module. */
public class StatsImpl implements WSStats {
    private final String name;
    private final String statsType;
    private final WSStatistic[] statistics;

    public StatsImpl(String name, String statsType, WSStatistic[] statistics) {
        this.name = name;
        this.statsType = statsType;
        this.statistics = statistics;
    }

    public String getName() { return name; }
    public String getStatsType() { return statsType; }
    public WSStatistic[] getStatistics() { return statistics; }

    public WSStatistic getStatistic(int id) {
        for (WSStatistic s : statistics) {
            if (s.getDataInfo().getId() == id) {
                return s;
            }
        }
        return null;
    }

    public WSStatistic getStatistic(String name) {
        for (WSStatistic s : statistics) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }
}
