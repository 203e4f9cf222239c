/*
 * Wraps an HTTP source so that the request's path, method, addresses, headers and parameters can
 * be read from the same object as the source. Each getter delegates to the HttpRequestInfo stored
 * at construction.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol;

import com.dynatrace.agent.introspection.casp.flawfinder.sources.HttpRequestAccessor;

import java.util.List;

/**
 * Adds HTTP-specific properties to an existing source
 */
public class ProtoHttpSource extends ProtoSource {

    /**
     * Shared request details; the getters use it without a null check, while equals and hashCode
     * allow null.
     */
    private final HttpRequestAccessor.HttpRequestInfo requestInfo;

    public ProtoHttpSource(ProtobufEnums.SOURCE_TYPE type, long requestId, String key, String payload, long methodId,
                           HttpRequestAccessor.HttpRequestInfo requestInfo) {
        super(type, requestId, key, payload, methodId);
        this.requestInfo = requestInfo;
    }

    public String getHttpPath() {
        return requestInfo.getHttpPath();
    }

    public String getRemoteAddr() {
        return requestInfo.getRemoteAddr();
    }

    /**
     * Prefers a client IP taken from a header and falls back to the socket remote address when
     * none was found.
     */
    public String getClientIp() {
        if (requestInfo.getClientIpFromHeader() != null) {
            return requestInfo.getClientIpFromHeader();
        }
        return requestInfo.getRemoteAddr();
    }

    public String getMethod() {
        return requestInfo.getMethod();
    }

    public List<HttpRequestAccessor.KeyValue> getHttpHeaders() {
        return requestInfo.getHttpHeaders();
    }

    public List<HttpRequestAccessor.KeyValue> getHttpParameters() {
        return requestInfo.getHttpParameters();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, so an HTTP source never equals a plain ProtoSource with the same
        // base fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ProtoHttpSource that = (ProtoHttpSource) o;

        return requestInfo != null ? requestInfo.equals(that.requestInfo) : that.requestInfo == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the base hash with the request info in the usual 31-multiplier way, consistent
        // with equals.
        result = 31 * result + (requestInfo != null ? requestInfo.hashCode() : 0);
        return result;
    }
}
