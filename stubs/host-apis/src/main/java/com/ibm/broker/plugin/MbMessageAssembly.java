// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.ibm.broker.plugin;

/**
 * Stand-in for the IBM Integration Bus / App Connect Enterprise class of the same name
 * (commercial, served by no registry): the message trees a node propagates, here only the local
 * environment that the agent reads.
 */
public class MbMessageAssembly {

    private final MbMessage localEnvironment;

    public MbMessageAssembly(MbMessage localEnvironment) {
        this.localEnvironment = localEnvironment;
    }

    public MbMessage getLocalEnvironment() {
        return localEnvironment;
    }
}
