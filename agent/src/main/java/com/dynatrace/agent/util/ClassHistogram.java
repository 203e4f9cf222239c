/*
 * Fetches a text class histogram of the running JVM through the DiagnosticCommand MBean's
 * gcClassHistogram operation and trims it for output. dump times the fetch and hands the text and
 * elapsed milliseconds to formatClassHistogram. Failures come back as readable message strings
 * rather than thrown exceptions.
 */
package com.dynatrace.agent.util;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Helper methods for dumping JVM class histograms
 *
 */
public final class ClassHistogram {
	
	private ClassHistogram() {
	}
	
	public static String dump(boolean forceDump) {
		long start = System.currentTimeMillis();
		String s = getClassHistogram(forceDump);
		long end = System.currentTimeMillis();
		// At most 100 numbered rows are kept; lines that are not numbered rows are kept regardless
		// of this cap.
		return formatClassHistogram(s, 100, end - start);
	}

	
	public static String getClassHistogram(boolean forceDump) {
		// Unless the debug flag allows early JMX access, no MBean call is made before the agent
		// reports the platform MBean server ready.
		if (!Agent.isPlatformMBeanServerReady() && !DebugFlags.debugEnableInstantJmxAccessJava) {
			return "Class histogram is unavailable (PlatformMBeanServer not ready)";
		}
		try {
			// retrieve MBeanServer
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
			// execute diagnostic command
			ObjectName objectName = new ObjectName("com.sun.management:type=DiagnosticCommand");
			String[] paramTypes = new String[] { String[].class.getName() };
			Object[] args;
			// forceDump passes a null options array; otherwise the single option "-all" is passed.
			if (forceDump) {
				args = new Object[] {
					     null
				};
			} else {
				args = new Object[] {
					     new String[] {
					         "-all"
					     }
				};
			}
			// The operation takes one String array parameter, so paramTypes names String[] and
			// args wraps the options as that one element.
			return (String) mbs.invoke(objectName, "gcClassHistogram", args, paramTypes);
		} catch (InstanceNotFoundException e) {
			// no Oracle Java8
			return "Class histogram is unavailable (requires Oracle Java 8+)";
		} catch (Throwable t) {
			// caught new weird stuff
			return "Caught exception: " + t.toString();
		}
	}
	
	public static String formatClassHistogram(String classHistogram, int maxNumMethods, long duration) {
		if (classHistogram == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Obtaining class histogram took ").append(duration).append(" ms\n");
		try {
			// Matches rows such as "  1:  1200  48000  java.lang.String", with an index, a colon
			// and two counts; only these rows count toward maxNumMethods.
			Pattern pattern = Pattern.compile(" *[0-9]+\\: *[0-9]+ *[0-9]+.*");
			BufferedReader reader = new BufferedReader(new StringReader(classHistogram));
			String line;
			int cnt = 0;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				if (matcher.matches()) {
					if (cnt < maxNumMethods) {
						sb.append(line).append("\n");
						cnt++;
					}
				} else {
					sb.append(line).append("\n");
				}
			}
		} catch (IOException e) {
		}
		
		return sb.toString();
	}
	
	
}
