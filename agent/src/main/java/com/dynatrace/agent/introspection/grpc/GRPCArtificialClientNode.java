/*
 * Tracks a gRPC client call as an asynchronous API call. A counter built from the agent options
 * decides whether callbacks may open sub paths. The path ends only once, either with the exception
 * or as a normal end.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.TraceTag;

public class GRPCArtificialClientNode extends AsyncApiCallWithDistributedTracingHeaders implements GRPCArtificialNode{

	private final GRPCCallbackNodeCounter callbackNodeCounter = new GRPCCallbackNodeCounter();

	public GRPCArtificialClientNode(long methodHashId) {
		super(GRPCSensor.get(), methodHashId);
	}

	@Override
	protected int getNumAllowedLocalPaths() {
		return 0;
	}

	@Override
	public final boolean startCallbackNode(TraceTag traceTag, int serialNo) {
		if (callbackNodeCounter.isCallbackNodeAllowed()){
			return startSubPath(traceTag, serialNo);
		}
		return false;
	}

	@Override
	public boolean endPath(Throwable exception) {
		// Only the first endPath call ends the node. Later calls return false but still move the
		// end timestamp forward, which restarts the callback tolerance window.
		if (callbackNodeCounter.shouldEndPath()) {
			if (exception != null) {
				super.exception(exception);
			} else {
				super.end();
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("GRPCArtificialClientNode { ");

		b.append("serializedLink: ").append(this.getSerializedLinkToServer());
		b.append(", ");
		b.append("callbackNodeCounter: ").append(this.callbackNodeCounter);
		b.append(" } ");

		return b.toString();
	}
}
