// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.tibco.pe.core;

import com.tibco.xml.datamodel.XiNode;

/**
 * Stand-in for the TIBCO BusinessWorks 5 engine interface of the same name (commercial, served by
 * no registry): the job events that the agent's listener handles.
 */
public interface JobListener {

    boolean beforeExecution(JobEvent event);

    boolean afterExecution(JobEvent event);

    void errorLogged(String jobName, String processName, XiNode errorReport, long trackId);
}
