/*
 * Keeps a first-in-first-out queue of requests for one channel. startRequest appends,
 * getRequestForNextResponse peeks at the oldest and finishResponse removes it, so responses are
 * matched to requests in arrival order. All queue access is synchronized on the tracker.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.SubPathReference;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks HttpRequests per Channel/Connection.
 * Pairs each HttpResponse with the oldest pending HttpRequest.
 */
final class NettyRequestTracker {
    /**
     * Shared by all trackers, so each tracker gets a distinct channel id starting at 1. Request
     * ids count from 1 within each tracker.
     */
    private static final AtomicInteger nextChannelId = new AtomicInteger(1);

    private final AtomicInteger nextRequestId = new AtomicInteger(1);

    private final int channelId;
    private final LinkedList<NettyRequestInfo> requests = new LinkedList<>();

    public NettyRequestTracker() {
        channelId = nextChannelId.getAndIncrement();
    }

    public synchronized NettyRequestInfo startRequest(SubPathReference subPathRef, int serialNo) {
        int curRequestId = nextRequestId.getAndIncrement();
        NettyRequestInfo requestInfo = new NettyRequestInfo(channelId, curRequestId, subPathRef, serialNo);
        requests.add(requestInfo);
        return requestInfo;
    }

    public synchronized NettyRequestInfo getRequestForNextResponse() {
        return requests.peek();
    }

    public synchronized List<NettyRequestInfo> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized NettyRequestInfo getLastRequest() {
        if (requests.isEmpty()) {
            return null;
        }

        return requests.getLast();
    }

    /**
     * LinkedList.removeFirst throws NoSuchElementException when no request is queued, so call this
     * only after a matching startRequest.
     */
    public synchronized void finishResponse() {
        requests.removeFirst();
    }
}
