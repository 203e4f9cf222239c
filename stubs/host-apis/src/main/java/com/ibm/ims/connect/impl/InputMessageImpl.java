// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.ibm.ims.connect.impl;

/**
 * Stand-in for the IMS Connect API class of the same name (commercial, served by no registry): the
 * request message of an interaction, with its IRM header architecture level and tag map.
 */
public class InputMessageImpl {

    private TmInteractionImpl myTmInteractionImpl;
    private byte irmArch;
    private String irmTagMap;

    public InputMessageImpl(TmInteractionImpl interaction, byte irmArch) {
        this.myTmInteractionImpl = interaction;
        this.irmArch = irmArch;
    }

    public void setIrmTagMap(String irmTagMap) {
        this.irmTagMap = irmTagMap;
    }

    public String getIrmTagMap() {
        return irmTagMap;
    }
}
