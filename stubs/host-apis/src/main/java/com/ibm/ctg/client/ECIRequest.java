// Stand-in for a commercial product's class that no registry serves (see the class comment); not shipped.
package com.ibm.ctg.client;

/**
 * Stand-in for the CICS Transaction Gateway client class of the same name (commercial, served by
 * no registry): an ECI program call request with only the public fields and getters that the
 * agent reads.
 */
public class ECIRequest {

    public String Server;
    public String Userid;
    public String Program;
    public String Transid;

    private final int callType;
    private final byte[] commarea;
    private final String gatewayUrl;
    /** the return code of the gateway reply; 0 (no error) until one arrives */
    private int rc;
    /** the flow to the gateway: a plain ECI request (1) unless set */
    private int flowType = 1;
    /** 0: no extended logical unit of work */
    private int extendMode;
    /** null for a COMMAREA request */
    private Object channel;

    public ECIRequest(int callType, String server, String userid, String program, String transid, byte[] commarea,
            String gatewayUrl) {
        this.callType = callType;
        this.Server = server;
        this.Userid = userid;
        this.Program = program;
        this.Transid = transid;
        this.commarea = commarea;
        this.gatewayUrl = gatewayUrl;
    }

    public String getRequestType() {
        return "ECI";
    }

    public int getFlowType() {
        return flowType;
    }

    public void setFlowType(int flowType) {
        this.flowType = flowType;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public int getCallType() {
        return callType;
    }

    public int getCommareaInboundLength() {
        return commarea == null ? 0 : commarea.length;
    }

    public int getExtendMode() {
        return extendMode;
    }

    public void setExtendMode(int extendMode) {
        this.extendMode = extendMode;
    }

    public Object getChannel() {
        return channel;
    }

    public void setChannel(Object channel) {
        this.channel = channel;
    }

    public int getRc() {
        return rc;
    }

    /** Sets the return code that the gateway's reply carries. */
    public void setRc(int rc) {
        this.rc = rc;
    }
}
