// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.tibco.pe.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TIBCO BusinessWorks 5 engine class of the same name (commercial, served by no
 * registry): a job of a process definition and the listeners registered for its events.
 */
public class Job {

    private final Workflow workflow;
    protected final List<JobListener> listeners = new ArrayList<JobListener>();

    public Job(Workflow workflow) {
        this.workflow = workflow;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void addJobListener(JobListener listener) {
        listeners.add(listener);
    }
}
