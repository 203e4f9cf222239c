/*
 * Holds the state of one HTTP/2 stream: the artificial sub-path opened for it, its serial number,
 * and flags for the stages seen so far. The path is closed at most once, either normally or as
 * failed. After that close the stream is removed from its owning NettyH2SocketTracker. Equality
 * and hashing rest only on the stream id.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.SubPathReference;

class NettyH2StreamTracker {

	private final NettyH2SocketTracker nettyH2SocketTracker;
	private final int streamId;
	private final int artificialSerialNo;
	private final SubPathReference artificialPath;
	private boolean onHeadersHandled;
	private boolean headersWritten;
	private boolean responseDataWritten;
	private boolean ended;
	private AttachmentBuilder attachment;

	public NettyH2StreamTracker(NettyH2SocketTracker nettyH2SocketTracker, int streamId,
								SubPathReference artificialPath, int artificialSerialNo) {
		this.nettyH2SocketTracker = nettyH2SocketTracker;
		this.streamId = streamId;
		this.artificialPath = artificialPath;
		this.artificialSerialNo = artificialSerialNo;
		this.onHeadersHandled = false;
		this.ended = false;
		this.headersWritten = false;
		this.responseDataWritten = false;
	}

	public NettyH2SocketTracker getNettyH2SocketTracker() {
		return nettyH2SocketTracker;
	}

	public int getStreamId() {
		return streamId;
	}

	public SubPathReference getArtificialPath() {
		return artificialPath;
	}

	public int getArtificialSerialNo() {
		return artificialSerialNo;
	}

	public boolean isOnHeadersHandled() {
		return onHeadersHandled;
	}

	public void setOnHeadersHandled(boolean onHeadersHandled) {
		this.onHeadersHandled = onHeadersHandled;
	}

	public boolean isHeadersWritten() {
		return headersWritten;
	}

	public void setHeadersWritten(boolean headersWritten) {
		this.headersWritten = headersWritten;
	}

	public boolean isResponseDataWritten() {
		return responseDataWritten;
	}

	public void setResponseDataWritten(boolean responseDataWritten) {
		this.responseDataWritten = responseDataWritten;
	}

	public synchronized boolean isEnded() {
		return ended;
	}

	public synchronized void setEnded(boolean ended) {
		this.ended = ended;
	}

	public void setAttachment(AttachmentBuilder attachment) {
		this.attachment = attachment;
	}

	public AttachmentBuilder getAttachment() {
		return attachment;
	}

	/**
	 * True only after all three stages are recorded: incoming headers handled, response headers
	 * written and response data written.
	 */
	public boolean isFrameProcessingFinished() {
		return headersWritten && responseDataWritten && onHeadersHandled;
	}

	public boolean closeArtificalPath() {
		return doCloseArtificalPath(false);
	}

	public boolean forceCloseArtificalPath() {
		return doCloseArtificalPath(true);
	}

	private boolean doCloseArtificalPath(boolean methodFailed) {
		boolean shouldEndPath;

		// Testing and setting ended under one lock lets only the first of several close calls end
		// the path; later calls get false and do nothing.
		synchronized (this) {
			shouldEndPath = !isEnded();
			ended = true;
		}
		if (shouldEndPath) {
			// A forced close reports the method as failed through methodException, and a normal
			// close reports methodExit; both pass the marker that thread-allocated memory is
			// unavailable.
			if (methodFailed) {
				artificialPath.methodException(artificialSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
			} else {
				artificialPath.methodExit(artificialSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
			}
			artificialPath.endPathNoAutoSensors();
			// The stream is removed from the socket tracker after the path ends, so a later
			// startTrackingRequest with the same id creates a fresh tracker.
			nettyH2SocketTracker.removeTrackedStream(streamId);
		}
		return shouldEndPath;
	}

	@Override
	public String toString() {
		// The id prints in hex, so stream 17 appears as 0x11.
		return "NettyH2StreamInfo[streamId=0x" + Integer.toHexString(streamId) + ", ended=" + ended + ", onHeadersHandled="
			   + onHeadersHandled + ", headersWritten=" + headersWritten + ", responseDataWritten=" + responseDataWritten + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For stream 5 the hash is 31 * 1 + 5 = 36, so equal ids always hash alike, matching
		// equals.
		result = prime * result + streamId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		NettyH2StreamTracker other = (NettyH2StreamTracker) obj;
		if (streamId != other.streamId) return false;
		return true;
	}

}
