/*
 * Wraps a single RMI client node attachment, created on the trace tag's sub-path for a serial
 * number, and writes the wire protocol type into it on call entry and exit.
 */
package com.dynatrace.agent.introspection.rmi.bootstrap;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;

/**
 * this class helps creating node and node attachments
 */
public class RmiClientAttachmentBuilder
{
	private final AttachmentBuilder attachment;
	
	public RmiClientAttachmentBuilder(TraceTag traceTag, int serialNo) {
		attachment = traceTag.subPath.createNodeAttachment((serialNo), AttachmentConstants.ATTACHMENT_RMI_CLIENT_ID);
		
	}
	
	public void createEntryAttachment(byte rmiWireProtocolType) {
		// key 1 holds the wire protocol type, only written when it is set
		if (rmiWireProtocolType != Constants.RMI_WIRE_PROTOCOL_TYPE_NOT_SET)
			this.attachment.setInt(AttachmentConstants.RMI_CLIENT_WIRE_PROTOCOL_TYPE, rmiWireProtocolType);
		// The details value is written on every entry, whether or not the protocol type is known
		// yet.
		this.attachment.setInt(AttachmentConstants.RMI_CLIENT_DETAILS, 7);
	}
	
	/**
	 * Unlike entry, exit writes no details value, and it skips the protocol type while it is still
	 * unset.
	 */
	public void createExitAttachment(byte rmiWireProtocolType) {
		if (rmiWireProtocolType != Constants.RMI_WIRE_PROTOCOL_TYPE_NOT_SET)
			this.attachment.setInt(AttachmentConstants.RMI_CLIENT_WIRE_PROTOCOL_TYPE, rmiWireProtocolType);
	}

}
