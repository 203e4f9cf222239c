/*
 * Common contract for gRPC nodes that start callback nodes and end paths.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.TraceTag;

public interface GRPCArtificialNode {
	boolean startCallbackNode(TraceTag traceTag, int serialNo);
	boolean endPath(Throwable exception);
}
