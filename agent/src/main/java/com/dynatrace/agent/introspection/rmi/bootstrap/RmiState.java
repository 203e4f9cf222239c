/*
 * Tracks per-thread nesting of RMI stub, dispatch and implementation calls, plus a stack of client
 * attachment builders that is pushed on stub entry and popped on stub exit. Enter and exit calls
 * must be paired, because each one moves its counter by exactly one.
 */
package com.dynatrace.agent.introspection.rmi.bootstrap;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.states.SensorState;

import java.util.Stack;

public final class RmiState extends SensorState {
	private final Stack<RmiClientAttachmentBuilder> attachments = new Stack<RmiClientAttachmentBuilder>();
	private byte rmiWireProtocolType = Constants.RMI_WIRE_PROTOCOL_TYPE_NOT_SET;
	private int stubDepth = 0;
	private int dispatchDepth = 0;
	private int implDepth = 0;
	
	public void dispatchEnter() {
		dispatchDepth++;
	}
	
	public void dispatchExit() {
		dispatchDepth--;
	}
	
	public int getDispatchDepth() {
		return dispatchDepth;
	}
	
	public int getImplDepth() {
		return implDepth;
	}
	
	public byte getRmiWireProtocolType() {
		return rmiWireProtocolType;
	}
	
	public int getStubDepth() {
		return stubDepth;
	}
	
	/**
	 * Impl depth only counts inside a dispatch. The method returns true only for the outermost
	 * impl call under a dispatch with no open stub: with dispatchDepth 1 and stubDepth 0, the
	 * first call gives implDepth 1 and true, and a nested call gives 2 and false.
	 */
	public boolean implEnter() {
		if (dispatchDepth > 0)
			implDepth++;
		boolean implNodeShouldHaveServerAttachment = false;
		if (dispatchDepth > 0 && implDepth == 1 && stubDepth == 0) {
			implNodeShouldHaveServerAttachment = true;
		}
		return implNodeShouldHaveServerAttachment;
	}
	
	public void implExit() {
		if (dispatchDepth > 0)
			implDepth--;
	}
	
	/**
	 * True when an impl call and a stub call are both open on this thread.
	 */
	public boolean isInLocalCall() {
		if (implDepth > 0 && stubDepth > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Clears the protocol type and any pending builders but leaves all depth counters untouched.
	 */
	public void resetState() {
		rmiWireProtocolType = Constants.RMI_WIRE_PROTOCOL_TYPE_NOT_SET;
		attachments.clear();
	}

	public void setRmiWireProtocolType(byte rmiWireProtocolType) {
		this.rmiWireProtocolType = rmiWireProtocolType;
	}
	
	public void stubEnter(RmiClientAttachmentBuilder builder) {
		stubDepth++;
		attachments.push(builder);
	}
	
	/**
	 * The depth still drops when the stack is empty, and null is returned in that case.
	 */
	public RmiClientAttachmentBuilder stubExit() {
		stubDepth--;
		if (!attachments.isEmpty())
			return attachments.pop();
		else
			return null;
	}
}
