// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.ibm.broker.plugin;

/**
 * Stand-in for the IBM Integration Bus / App Connect Enterprise class of the same name
 * (commercial, served by no registry): a message tree under its root element.
 */
public class MbMessage {

    private final MbElement root = new MbElement("Root", null);

    public MbElement getRootElement() {
        return root;
    }
}
