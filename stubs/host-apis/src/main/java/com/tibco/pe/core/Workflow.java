// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.tibco.pe.core;

/**
 * Stand-in for the TIBCO BusinessWorks 5 process definition of a job (commercial, served by no
 * registry): only its name, which the agent reads.
 */
public class Workflow {

    private final String name;

    public Workflow(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
