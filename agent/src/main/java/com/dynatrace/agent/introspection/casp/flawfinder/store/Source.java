/*
 * An immutable record of where tainted data came from: its type, an optional key, the full source
 * string and the id of the method that produced it. Ranges point at a Source, and Range relies on
 * this equality for imprecise ranges, so the fields compared below decide when two taint origins
 * count as the same.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;

//Note: this class should be immutable!
public class Source {
    /**
     * Value 0 is the id that RequestIdGenerator skips and that HttpRequestContext uses when no id
     * is generated.
     */
    public static final long SOURCE_INVOCATION_REQUEST_ID_NOT_AVAILABLE = 0;

    private final ProtobufEnums.SOURCE_TYPE sourceType;
    private final String key;
    private final String sourceString;
    private final long methodId;

    public Source(final ProtobufEnums.SOURCE_TYPE sourceType,
                  final String key,
                  final String sourceString,
                  final long methodId) {
        this.sourceType = sourceType;
        this.key = key;
        this.sourceString = sourceString;
        this.methodId = methodId;
    }

    public ProtobufEnums.SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    /**
     * Can be overridden by HttpSource
     *
     * @return the request id, or SOURCE_INVOCATION_REQUEST_ID_NOT_AVAILABLE
     */
    public long getRequestId() {
        return SOURCE_INVOCATION_REQUEST_ID_NOT_AVAILABLE;
    }

    public String getKey() {
        return key;
    }

    public String getSourceString() {
        return sourceString;
    }

    public long getMethodId() {
        return methodId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Source source = (Source) o;

        if (sourceType != source.sourceType) return false;
        if (key != null ? !key.equals(source.key) : source.key != null) return false;
        if (methodId != source.methodId) return false;
        return sourceString != null ? sourceString.equals(source.sourceString) : source.sourceString == null;
    }

    @Override
    public int hashCode() {
        int result = (sourceType != null ? sourceType.hashCode() : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        // Folds the long into an int by XOR of its two halves; e.g. methodId (1L << 32) | 5 gives
        // 1 ^ 5 = 4.
        result = 31 * result + (int) (methodId ^ (methodId >>> 32));
        result = 31 * result + (sourceString != null ? sourceString.hashCode() : 0);
        return result;
    }
}
