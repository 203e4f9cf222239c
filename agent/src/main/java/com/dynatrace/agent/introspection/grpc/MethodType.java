/*
 * Local mirror of gRPC's method types, each carrying the short wire protocol type number written
 * into remote call attachments; UNKNOWN is the fallback.
 */
package com.dynatrace.agent.introspection.grpc;

public enum MethodType {

    UNARY((short) 8),
    CLIENT_STREAMING((short) 10),
    SERVER_STREAMING((short) 9),
    BIDI_STREAMING((short) 7),
    UNKNOWN((short) 6);

    private final short wireProtocolTypeNo;

    MethodType(short wireProtocolTypeNo) {
        this.wireProtocolTypeNo = wireProtocolTypeNo;
    }

    public short getWriteProtoTypeNo() {
        return this.wireProtocolTypeNo;
    }

}
