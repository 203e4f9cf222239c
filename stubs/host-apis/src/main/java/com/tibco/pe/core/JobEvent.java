// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.tibco.pe.core;

import com.tibco.xml.datamodel.XiNode;

/**
 * Stand-in for the TIBCO BusinessWorks 5 engine class of the same name (commercial, served by no
 * registry): an execution event of one track of a job, with the fields and getter that the agent
 * reads.
 */
public class JobEvent {

    public final int trackId;
    public final String rc;
    public final String activityName;
    public final XiNode errorReport;
    private final String actualProcessName;

    public JobEvent(int trackId, String actualProcessName, String activityName, String rc, XiNode errorReport) {
        this.trackId = trackId;
        this.actualProcessName = actualProcessName;
        this.activityName = activityName;
        this.rc = rc;
        this.errorReport = errorReport;
    }

    public String getActualProcessName() {
        return actualProcessName;
    }
}
