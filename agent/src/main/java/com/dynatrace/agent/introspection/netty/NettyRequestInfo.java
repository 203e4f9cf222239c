/*
 * Holds the bookkeeping for one HTTP exchange on a channel: its identifiers, subpath reference,
 * serial number, start time, request and response chunk counters, an attachment builder and
 * several processing flags that its users set.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.SubPathReference;

final class NettyRequestInfo {
    public final int channelId;
    public final int requestId;
    public final SubPathReference subPathRef;
    public final int serialNo;
    public final long startTime;

    /**
     * Both counters start at zero and are incremented without synchronization; only
     * isChunkedResponse is volatile.
     */
    private int numRequestChunks;

    public volatile boolean isChunkedResponse;
    private int numResponseChunks;
    private AttachmentBuilder attachment;

    public boolean isRequestProcessing;
    public boolean isResponseFullyEncoded;
    public boolean isSubPathComplete;
    public boolean tryCapturePostParametersOnChunkReceive;

    public NettyRequestInfo(int channelId,
                            int requestId,
                            SubPathReference subPathRef,
                            int serialNo) {
        this.channelId = channelId;
        this.requestId = requestId;
        this.subPathRef = subPathRef;
        this.serialNo = serialNo;

        // The start time is wall-clock milliseconds, taken at construction.
        this.startTime = System.currentTimeMillis();
    }

    public void incrementNumRequestChunks() {
        ++numRequestChunks;
    }

    public int getCurrentRequestChunk() {
        return numRequestChunks;
    }

    public void incrementNumResponseChunks() {
        ++numResponseChunks;
    }

    public int getCurrentResponseChunk() {
        return numResponseChunks;
    }

    @Override
    public String toString() {
        // Formats as channel/request; for example, channel 3 and request 7 give "3/7".
        return channelId + "/" + requestId;
    }

    public void setAttachment(AttachmentBuilder attachment) {
        this.attachment = attachment;
    }

    public AttachmentBuilder getAttachment() {
        return attachment;
    }
}
