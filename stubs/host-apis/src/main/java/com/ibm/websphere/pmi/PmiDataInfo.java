/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.websphere.pmi;

/** Static description of one statistic of a module type. */
public class PmiDataInfo {
    private final int id;
    private final String name;
    private final int type;
    private final String submoduleName;
    private final String description;

    public PmiDataInfo(int id, String name, int type, String submoduleName, String description) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.submoduleName = submoduleName;
        this.description = description;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    /** Data type: 2 long, 3 double, 4 time, 5 bounded range, 6 average, 7 range. */
    public int getType() { return type; }
    /**
     * These are fixed for every statistic in this stub; the real class returns per-statistic
     * values.
     */
    public int getLevel() { return 1; }
    public String getStatisticSet() { return "basic"; }
    public String getCategory() { return "all"; }
    public String getSubmoduleName() { return submoduleName; }
    public String getDescription() { return description; }
    public String getComment() { return description; }
}
