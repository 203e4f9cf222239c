/*
 * Static helpers that build RMI debug text from trace tag paths, wire protocol types and link
 * blobs.
 */
package com.dynatrace.agent.introspection.rmi.bootstrap;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;

public class RmiUtil {

	private RmiUtil() {}
	

	public static String PathAndSerialNoString(TraceTag traceTag, int serialNo) {
		return "(serialNo: " + serialNo + " " + traceTag.subPath.getDebugInfo() + ")";
	}

	public static String PathString(TraceTag traceTag) {
		return "(" + traceTag.subPath.getDebugInfo() + ")";
	}
	
	/**
	 * Array positions map numeric protocol types to names, so the entries must stay in type-code
	 * order.
	 */
	private final static String[] wireProtocolTypeNames = new String[] {
		"not set",
		"JRMP",
		"T3",
		"IIOP",
		"DOTNET",
		"DOTNET_TCP",
		"DOTNET_HTTP",
		"ORMI",
		"JBOSSREMOTING",
		"DYNATRACEREMOTE",
		"DOTNET_WCFREMOTE",
		"DOTNET_XMLRPC",
		"P4"
	};
	
	/**
	 * Valid codes run from 0 to 12. Out-of-range values such as -1 or 13 return "unknown" and log
	 * a warning only when RMI debugging is on.
	 */
	public static String WireProtocolTypeToString(int wireProtocolType) {
		if (wireProtocolType >= 0 && wireProtocolType < wireProtocolTypeNames.length) {
			return wireProtocolTypeNames[wireProtocolType];
		} else {
			if (DebugFlags.debugRMIIntrospectionJava)
				Logger.log(Logger.LogLevel.WARNING, "rmi       ", "unknown wire protocol type: " + wireProtocolType);
			return "unknown";
		}
	}

	public static String blob2DebugString(byte[] blob) {
		// Null and zero-length blobs both print as <empty> and never reach formatFromBlob.
		if (blob == null || blob.length == 0) {
			return "<empty>";
		}
		return Links.formatFromBlob(blob);
	}

}
