// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.ibm.ims.connect.impl;

/**
 * Stand-in for the IMS Connect API class of the same name (commercial, served by no registry): the
 * settings of one interaction with IMS Connect, with the fields and getters that the agent reads.
 */
public class TmInteractionImpl {

    private String interactionTypeDescription;
    private String imsConnectCodepage;
    private String imsDatastoreName;
    private byte commitMode;
    private byte syncLevel;

    public TmInteractionImpl(String interactionTypeDescription, String imsConnectCodepage, String imsDatastoreName,
            byte commitMode, byte syncLevel) {
        this.interactionTypeDescription = interactionTypeDescription;
        this.imsConnectCodepage = imsConnectCodepage;
        this.imsDatastoreName = imsDatastoreName;
        this.commitMode = commitMode;
        this.syncLevel = syncLevel;
    }

    public String getInteractionTypeDescription() {
        return interactionTypeDescription;
    }

    public String getImsConnectCodepage() {
        return imsConnectCodepage;
    }
}
