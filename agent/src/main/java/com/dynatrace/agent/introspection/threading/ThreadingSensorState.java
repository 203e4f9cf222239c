/*
 * Threading state for each tag: an entry-point tracker, the depth of the created sub-path chain,
 * and one or several tagged tasks.
 */
package com.dynatrace.agent.introspection.threading;

import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

import java.util.List;

final class ThreadingSensorState extends SensorState {

	public final EntryPointTracker blocked = new EntryPointTracker();
	public int depthOfCreatedSubpathChain = 0;
	TaggedTask taggedTask = null;
	List<TaggedTask> taggedTasks = null;

}
