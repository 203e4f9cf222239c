package com.dynatrace.agent.util;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts {@link Throwable}s into Strings.
 */
public final class StackTraceSerialization {
	
	/**
	 * Converts a {@link Throwable} into a String, adding information about nested causes until a certain number of stack traces or size is reached.
	 * Deduplicates stack frames.
	 * @param t the Throwable to convert.
	 * @param maxNumStackTraces the maximum number of stack traces to dump.
	 * @param maxSize the maximum buffer size to build in bytes
	 * @return the Throwable as String
	 */
	public static String serialize(final Throwable t, final int maxNumStackTraces, final long maxSize) {
		List<Throwable> throwables = new ArrayList<Throwable>();
		int numThrowables = 0;
		Throwable cur = t;
		// The cause chain stops at maxNumStackTraces, which also guards against a chain that loops
		// back on itself.
		while (cur != null && numThrowables < maxNumStackTraces) {
			throwables.add(cur);
			cur = cur.getCause();
			numThrowables++;
		}
		
		StringBuilder sb = new StringBuilder();
		Map<StackTraceElement, Integer> stackFrameMap = new HashMap<StackTraceElement, Integer>();
		int stackFrameId = 0;
		outer:
		for (Throwable throwable : throwables) {
			StackTraceElement[] stackTrace = throwable.getStackTrace();
			StackTraceElement element;
			Integer id;
			// pos is always 0, so the whole trace is walked.
			for (int i = 0, pos = 0; i < stackTrace.length - pos; i++) {
				element = stackTrace[i];
				try {
					id = stackFrameMap.get(element);
					if (id == null) {
						// A new frame is given the current id, and the id goes up below when the
						// frame is written out in full.
						stackFrameMap.put(element, stackFrameId);
					}
				} catch (RuntimeException rt) {
					// A seemingly harmless falsely equal operation or hashcode should not crash the stacktrace serializer.
					if (DebugFlags.debugAgentCoreJava) {
						Logger.logException(Logger.LogLevel.DEBUG, "agent     ", "StackTraceSerialization: \"" + element + "\" threw exception ", rt);
					}
					// A frame whose equals or hashCode throws is always written out in full.
					id = null;
				}
				if (id == null) {
					stackFrameId++;
					
					sb.append(element.getClassName());
					sb.append('\t');
					
					sb.append(element.getMethodName());
					
					// Add the file name if known
					String fileName = element.getFileName();
					if (fileName != null) {
						sb.append('\t');
						sb.append(fileName);
						
						// Add the line number if known
						int lineNumber = element.getLineNumber();
						if (lineNumber >= 0) {
							sb.append('\t');
							sb.append(lineNumber);
						}
					}
				} else {
					// A repeated frame is written only as the numeric id it got at its first full
					// output.
					sb.append(id);
				}
				sb.append("\n");
				
				// maxSize is checked after each line, so the output can go past it by one line.
				if (sb.length() >= maxSize) break outer;
			}
			// A blank line separates the traces of one throwable from the next.
			sb.append("\n");
		}
		return sb.toString();
	}

}
