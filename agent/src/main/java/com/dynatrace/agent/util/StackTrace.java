package com.dynatrace.agent.util;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.ReferencedByNativeAgent;

import java.util.Arrays;

/**
 * Stores a stack trace obtained from native code.
 */
@ReferencedByNativeAgent
public class StackTrace {

	private final long[] frames;

	/**
	 * Creates a new object to store a stack trace.
	 * @param frames contains the method ids of all stack frames, followed by their locations.
	 */
	public StackTrace(final long[] frames) {
		// The array is kept as passed in, so later changes to it change this trace, including its
		// hashCode.
		this.frames = frames;
	}
	
	/**
	 * @return the number of stack frames.
	 */
	public int getFrameCount() {
		if (frames == null) return 0;
		// The first half holds method ids and the second half holds the matching locations, so an
		// odd trailing element is ignored.
		return frames.length / 2;
	}
	
	/**
	 * @return the frames
	 */
	public long[] getFrames() {
		return frames;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(frames);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof StackTrace)) return false;
		final StackTrace stackTrace = (StackTrace) obj;
		return Arrays.equals(frames, stackTrace.frames); 
	}
	
	/**
	 * Obtains a String representation of this stack trace.
	 * @return a String representation of this stack trace.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("StackTrace [");
		int frameCount = getFrameCount();
		for (int i = 0; i < frameCount; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(Agent.resolveMethodId(frames[i]));
			// The location of frame i sits at i + frameCount.
			int lineNumber = Agent.resolveLocation(frames[i], frames[i + frameCount]);
			// A non-positive line number is treated as unknown and left out.
			if (lineNumber > 0) {
				sb.append(":").append(lineNumber);
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
}
