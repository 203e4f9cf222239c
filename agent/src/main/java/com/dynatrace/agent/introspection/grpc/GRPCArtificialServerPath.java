/*
 * Wraps an artificial server sub path and its serial number, and ends it at most once, recording
 * either the captured exception or a normal exit. Callback nodes join this path through a local
 * link only while the counter permits.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.ExceptionAttachmentWriter;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;

/**
 * Structure that keeps information about the current GRPCArtificialServer path.
 * Callback nodes are only allowed until the artificial server path has ended.
 */
public class GRPCArtificialServerPath implements GRPCArtificialNode {

	/**
	 * The limits are 0 and 0. Once the path has ended, the check "now >= ended + 0" always holds,
	 * so no callback node is allowed after the end. Before the end, every callback is allowed.
	 */
	private final GRPCCallbackNodeCounter callbackNodeCounter = new GRPCCallbackNodeCounter(0, 0);

	private final SubPathReference artificialPath;
	private final int artificialSerialNo;

	public GRPCArtificialServerPath(int artificialSerialNo, SubPathReference artificialPath) {
		this.artificialPath = artificialPath;
		this.artificialSerialNo = artificialSerialNo;
	}

	@Override
	public boolean endPath(Throwable exception) {
		if (callbackNodeCounter.shouldEndPath()){
			artificialPath.methodResumeNoAutoSensor(artificialSerialNo);
			if (exception != null){
				ExceptionAttachmentWriter.writeCapturedException(artificialPath, artificialSerialNo, exception, 2);
				artificialPath.methodException(artificialSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
			} else {
				artificialPath.methodExit(artificialSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
			}
			return artificialPath.endPathNoAutoSensors();
		}
		return false;
	}

	@Override
	public final boolean startCallbackNode(TraceTag traceTag, int serialNo){
		if (callbackNodeCounter.isCallbackNodeAllowed()){
			// Each allowed callback gets a new local link from the artificial path and starts a
			// local path on the trace tag with that link.
			final long localLink = artificialPath.addLocalLinkHandle(GRPCSensor.get().getSensorId(), false, 1);
			return traceTag.startLocalPath(GRPCSensor.get(), serialNo, localLink);
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("GRPCArtificialServerPath: { ");
		b.append("callbackNodeCounter: ").append(callbackNodeCounter).append(",");
		b.append("artificialPath: ").append(artificialPath).append(",");
		b.append("artificialSerialNo: ").append(artificialSerialNo).append(" } ");
		return b.toString();
	}
}
