package com.dynatrace.agent.allocationsampling;

import com.dynatrace.agent.ReferencedByNativeAgent;

/**
 * Marker type referenced by the native agent.
 */
@ReferencedByNativeAgent
public class NoAllocationHotspot {

}
