/*
 * Per-trace taint state that adds three entry-point trackers, for sinks, sources and servlets, to
 * the base sensor state.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

public class FlawFinderState extends SensorState {

    public final EntryPointTracker sinkEntryPoint = new EntryPointTracker();
    public final EntryPointTracker sourceEntryPoint = new EntryPointTracker();
    public final EntryPointTracker servletEntryPoint = new EntryPointTracker();

}
