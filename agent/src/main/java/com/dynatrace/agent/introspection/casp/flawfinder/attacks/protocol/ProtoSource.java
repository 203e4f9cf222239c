/*
 * Immutable description of where a tainted value came from, compared field by field across type,
 * request id, key, payload and method id. Ranges refer to a ProtoSource, so this class's equals
 * and hashCode feed into the equality and hashing of ProtoSinkArgumentRange and ProtoSinkArgument.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol;

/**
 * The source of a tainted range as handed to the native detector: the source type, the request it
 * came from, its key (e.g. the parameter or header name), the payload and the id of the method that
 * created it.
 */
public class ProtoSource {

    private final ProtobufEnums.SOURCE_TYPE type;
    private final long requestId;
    private final String key;
    private final String payload;
    private final long methodId;

    public ProtoSource(ProtobufEnums.SOURCE_TYPE type, long requestId, String key, String payload, long methodId) {
        this.type = type;
        this.requestId = requestId;
        this.key = key;
        this.payload = payload;
        this.methodId = methodId;
    }

    public ProtobufEnums.SOURCE_TYPE getType() {
        return type;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getKey() {
        return key;
    }

    public String getPayload() {
        return payload;
    }

    public long getMethodId() {
        return methodId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProtoSource that = (ProtoSource) o;

        // SOURCE_TYPE is an enum whose constants are single instances, so comparing by reference
        // is enough.
        if (requestId != that.requestId || methodId != that.methodId || type != that.type) {
            return false;
        }
        if (key != null ? !key.equals(that.key) : that.key != null) {
            return false;
        }
        return payload != null ? payload.equals(that.payload) : that.payload == null;
    }

    @Override
    public int hashCode() {
        // A null type contributes 0, matching equals, where two null types are equal.
        int result = type != null ? type.hashCode() : 0;
        // The long is folded into an int by XORing its high and low 32 bits. For example, a
        // requestId of (1L << 32) | 1 gives 0x100000000, which casts to 0.
        result = 31 * result + (int) (requestId ^ (requestId >>> 32));
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (payload != null ? payload.hashCode() : 0);
        result = 31 * result + (int) (methodId ^ (methodId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The label comes from getSimpleName, so a subclass prints its own name. Since equals uses
        // getClass, such a subclass instance never equals a plain ProtoSource.
        return getClass().getSimpleName() + " [type=" + type + ", requestId=" + requestId + ", key=" + key
                + ", payload=" + payload + ", methodId=" + methodId + "]";
    }
}
