/*
 * Writes the uplink id of a messaging call as a node attachment on the tag's sub path, in either
 * string or binary form. Both overloads do nothing when the tag is null or the link is null or
 * empty. Otherwise they create an ATTACHMENT_UPLINK_ID attachment for the sensor and set a single
 * value on it.
 */
package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.util.StringUtils;

public class UplinkAttachmentHelper {
	public static void writeAttachment(String linkString, TraceTag tag, int sensorId) {
		if (StringUtils.isNullOrEmpty(linkString) || tag == null) {
			// Nothing to write
			return;
		}
		// Stores the string under UPLINK_TAG_STRING. The attachment is created through
		// tag.subPath, so the sub path must already exist.
		AttachmentBuilder uplinkIdAttachment = tag.subPath.createNodeAttachment(sensorId, AttachmentConstants.ATTACHMENT_UPLINK_ID);
		uplinkIdAttachment.setString(AttachmentConstants.UPLINK_TAG_STRING, linkString);
	}

	public static void writeAttachment(byte[] linkBlob, TraceTag tag, int sensorId) {
		if (linkBlob == null || linkBlob.length == 0 || tag == null) {
			// Nothing to write
			return;
		}
		// Same as the string form, but the bytes go under UPLINK_TAG_BINARY.
		AttachmentBuilder uplinkIdAttachment = tag.subPath.createNodeAttachment(sensorId, AttachmentConstants.ATTACHMENT_UPLINK_ID);
		uplinkIdAttachment.setByteArray(AttachmentConstants.UPLINK_TAG_BINARY, linkBlob);
	}
}
