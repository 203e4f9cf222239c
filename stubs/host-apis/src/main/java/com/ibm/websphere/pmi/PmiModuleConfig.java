/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.websphere.pmi;

import java.util.ArrayList;
import java.util.List;

/** Module type: its uid, short name and the statistics it defines. */
public class PmiModuleConfig {
    private final String uid;
    private final String shortName;
    private final String description;
    private final List<PmiDataInfo> data = new ArrayList<PmiDataInfo>();

    public PmiModuleConfig(String uid, String shortName, String description) {
        this.uid = uid;
        this.shortName = shortName;
        this.description = description;
    }

    public void addData(PmiDataInfo info) { data.add(info); }
    public String getUID() { return uid; }
    public String getShortName() { return shortName; }
    public String getDescription() { return description; }
    public PmiDataInfo[] listAllData() { return data.toArray(new PmiDataInfo[0]); }

    /** Id of the statistic with this name, -1 if the type has none. */
    public int getDataId(String name) {
        for (PmiDataInfo info : data) {
            if (info.getName().equals(name)) {
                return info.getId();
            }
        }
        return -1;
    }
}
