/*
 * Inserts distributed-tracing headers for a JBoss WS Netty client call by putting each header key
 * and value into the caller's additionalHeaders map, and reports ON when
 * insertSyncLinkAndSetHttpHeaders returns true and OFF otherwise.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;

import java.util.Map;

public final class JBossWsHttpIntrospection {

    public IntrospectionResult NettyClientInvoke(final long sensorFlags, final TraceTag tag, final Map additionalHeaders) throws Exception {
        return DistributedTracingHeaders.insertSyncLinkAndSetHttpHeaders(tag, HttpSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
            @Override
            public void setHeader(String key, String value) throws Exception {
                additionalHeaders.put(key, value);
            }
        }) ? IntrospectionResult.ON : IntrospectionResult.OFF;
    }
}
