package com.dynatrace.agent.introspection.rmi.bootstrap;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.Introspection;

public class RmiTaggingIntrospectionBase {
	
	// utility class, not to be instantiated
	private RmiTaggingIntrospectionBase() {} 

	/**
	 * check state of the tagging sensor and whether in data collection tree
	 * @return TraceTag or null if none found
	 */
	public static TraceTag checkTagRmiTagging() {

		// Bail out before checking sensor flags when the tagging sensor may not capture.
		if (!RmiTaggingSensor.get().mayCapture()) {
			return null;
		}

		// check the sensor flag
		long sensors = Introspection.CheckSensors(SensorConstants.FLAG_RMI_TAGGING);
	
		// return null when no relevant sensors active 
		return (TraceTag)Introspection.CheckTag(sensors);
	}
	
	/**
	 * Shortcut for an unlimited blob size.
	 */
	public static byte[] insertSyncLink(TraceTag tag, String debugPrefix) {
		
		return insertSyncLink(tag, debugPrefix, -1);
	}
	
	/**
	 * Returns null when no link may be inserted or insertion produced nothing, so callers must
	 * handle a missing blob.
	 */
	public static byte[] insertSyncLink(TraceTag tag, String debugPrefix, int maxBlobSize) {
		
		if(DebugFlags.debugRMIIntrospectionJava) {
			Logger.logDebug("rmi       ", Logger.Padding.INFO, debugPrefix+" tagging: insertSyncLink "+RmiUtil.PathString(tag));
		}
		
		// The size 20 used here and for insertion matches the size passed to the RmiTaggingSensor
		// constructor.
		if (!tag.linkInsertionArea.canInsertLink(20))
		{		
			if(DebugFlags.debugRMIIntrospectionJava){
				Logger.logDebug("rmi       ", Logger.Padding.ABORT, debugPrefix+" tagging: do not insertSyncLink as linkInsertionArea is active");
			}
			return null;
		}
		
		byte[] link = null;
		// -1 means no limit on the blob size
		if (maxBlobSize == -1) {
			link = tag.insertSyncLinkAndGetBlob(20);
		} else {
			link = tag.insertSyncLinkAndGetBlob(20, maxBlobSize);
		}
		if(link == null && DebugFlags.debugRMIIntrospectionJava) {
			Logger.logDebug("rmi       ", Logger.Padding.ABORT, debugPrefix+" tagging: link inserted is null");
		}
		
		return link;
	}

}
