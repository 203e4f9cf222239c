/*
 * Reads distributed tracing headers from a servlet request. The request wrapper is adapted to the
 * header-lookup interface, and DistributedTracingHeaders.fromHttpRequest reads from that interface
 * together with the current servlet sensor.
 */
package com.dynatrace.agent.introspection.shared;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;

public final class HttpRequestTagging {

    private HttpRequestTagging() {
    }

    public static DistributedTracingHeaders getDistributedTracingHeadersFromRequest(
            ServletRequestWrapperInterface httpRequestAccessor) {
        return DistributedTracingHeaders.fromHttpRequest(ServletSensor.get(), new ServletHeaderGetter(
                httpRequestAccessor));
    }

    /**
     * Forwards each header lookup straight to the wrapped request, and any exception the wrapper
     * throws propagates out of getHeader.
     */
    private static class ServletHeaderGetter implements HeaderGetter {

        private final ServletRequestWrapperInterface httpRequestAccessor;

        public ServletHeaderGetter(ServletRequestWrapperInterface httpRequestAccessor) {
            this.httpRequestAccessor = httpRequestAccessor;
        }

        @Override
        public String getHeader(String key) throws Exception {
            return httpRequestAccessor.getHeader(key);
        }

    }
}
