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

    /** The flow to the gateway: a plain ECI request. */
    public int getFlowType() {
        return 1;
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

    /** No extended logical unit of work. */
    public int getExtendMode() {
        return 0;
    }

    /** A COMMAREA request carries no channel. */
    public Object getChannel() {
        return null;
    }

    public int getRc() {
        return rc;
    }
}
