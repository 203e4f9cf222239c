/*
 * Per-thread state that guards two HTTP/2 frame-listener entry points, headers and data. Each has
 * its own EntryPointTracker, so the two are tracked independently.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

public class NettyState extends SensorState {
    private final EntryPointTracker http2FrameListenerOnHeadersEPTracker = new EntryPointTracker();
    private final EntryPointTracker http2FrameListenerOnDataEPTracker = new EntryPointTracker();

    /**
     * Returns the tracker's verdict for this serial number, and writes the debug message only when
     * the entry succeeds.
     */
    public boolean enterFrameListenerOnHeaders(int serialNo) {
        boolean ret = http2FrameListenerOnHeadersEPTracker.tryToEnter(serialNo);
        if (DebugFlags.debugNettyIntrospectionJava && ret) {
            Logger.logDebugF(NettySensor.logModuleName, Logger.Padding.SUCCESS, "entering FrameListenerOnHeadersEnter with serialNo %d", serialNo);
        }
        return ret;
    }

    /**
     * Leaves with the given serial number and returns the tracker's result without logging, unlike
     * the enter call.
     */
    public boolean leaveFrameListenerOnHeaders(int serialNo) {
        return http2FrameListenerOnHeadersEPTracker.tryToLeave(serialNo);
    }

    public boolean enterFrameListenerOnData(int serialNo) {
        boolean ret = http2FrameListenerOnDataEPTracker.tryToEnter(serialNo);
        if (DebugFlags.debugNettyIntrospectionJava && ret) {
            Logger.logDebugF(NettySensor.logModuleName, Logger.Padding.SUCCESS, "entering enterFrameListenerOnData with serialNo %d", serialNo);
        }
        return ret;
    }

    public boolean leaveFrameListenerOnData(int serialNo) {
        return http2FrameListenerOnDataEPTracker.tryToLeave(serialNo);
    }
}
