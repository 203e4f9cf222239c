/*
 * Keeps the per-connection table of HTTP/2 stream trackers keyed by stream id, and every access is
 * synchronized on this tracker. getTrackedStreams returns a copied list, so callers can iterate it
 * while streams are added or removed.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.util.IntHashMap;

import java.util.ArrayList;
import java.util.List;

class NettyH2SocketTracker {

	private final IntHashMap<NettyH2StreamTracker> trackedStreams = new IntHashMap<NettyH2StreamTracker>();

	public synchronized NettyH2StreamTracker startTrackingRequest(int streamId, SubPathReference artificialSubPathRef,
																  int artificialSerialNo) {
		NettyH2StreamTracker requestInfo = trackedStreams.get(streamId);
		// A duplicate stream id returns the existing tracker unchanged, and the new path and
		// serial number are ignored.
		if (requestInfo == null) {
			requestInfo = new NettyH2StreamTracker(this, streamId, artificialSubPathRef, artificialSerialNo);
			trackedStreams.put(streamId, requestInfo);
		}
		return requestInfo;
	}

	public synchronized NettyH2StreamTracker lookUpTrackedStream(int streamId) {
		return trackedStreams.get(streamId);
	}

	public synchronized void removeTrackedStream(int streamId) {
		trackedStreams.remove(streamId);
	}

	public synchronized int size() {
		return trackedStreams.size();
	}

	public synchronized List<NettyH2StreamTracker> getTrackedStreams() {
		ArrayList<NettyH2StreamTracker> result = new ArrayList<NettyH2StreamTracker>(trackedStreams.size());
		trackedStreams.appendValuesTo(result);
		return result;
	}
}
