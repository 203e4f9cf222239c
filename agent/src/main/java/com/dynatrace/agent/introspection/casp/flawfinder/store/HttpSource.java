/*
 * A Source tied to one HTTP request, adding the request id and request info and reading path,
 * addresses, method, headers and parameters from that info. TaintInfo.createHttpSource builds it
 * as the source of one full-length range, so tainted ranges can name their request.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.sources.HttpRequestAccessor;
import com.dynatrace.agent.util.ArgUtils;

import java.util.List;

public class HttpSource extends Source {
    private final long requestId;
    private final HttpRequestAccessor.HttpRequestInfo requestInfo;

    public HttpSource(final ProtobufEnums.SOURCE_TYPE sourceType,
                      final long requestId,
                      final String key,
                      final String sourceString,
                      final HttpRequestAccessor.HttpRequestInfo requestInfo,
                      final long methodId) {
        super(sourceType, key, sourceString, methodId);
        // Request info is required because every getter below reads from it without its own null
        // check.
        ArgUtils.requireNonNull(requestInfo, "requestInfo");
        this.requestId = requestId;
        this.requestInfo = requestInfo;
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    public String getHttpPath() {
        return requestInfo.getHttpPath();
    }

    public String getRemoteAddr() {
        return requestInfo.getRemoteAddr();
    }

    public String getClientIp() {
        // A client IP taken from a header wins over the remote address, which is only the fallback
        // when the header value is null.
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

    public HttpRequestAccessor.HttpRequestInfo getRequestInfo() {
        return requestInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The parent compares type, key, method id and source string; requestId is not compared
        // here, so sources that differ only in request id are equal when their request info is
        // equal.
        if (!super.equals(o)) return false;

        HttpSource that = (HttpSource) o;

        return requestInfo != null ? requestInfo.equals(that.requestInfo) : that.requestInfo == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (requestInfo != null ? requestInfo.hashCode() : 0);
        return result;
    }
}
