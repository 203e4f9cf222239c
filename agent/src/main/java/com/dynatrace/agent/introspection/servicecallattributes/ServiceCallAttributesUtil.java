/*
 * Writes a Scav as an attachment on the current node of a sub path, but only when the sub path's
 * reference accepts another attribute through tryAddServiceCallAttribute. The two public entry
 * points differ only in marking the creator as SDK.
 */
package com.dynatrace.agent.introspection.servicecallattributes;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.SubPath;
import com.dynatrace.agent.constants.AttachmentConstants;

public final class ServiceCallAttributesUtil {
	
	private final static short CREATOR_SDK = 1;
	
	
	public static void attachScav(SubPath subPath, Scav scav) {
		if (subPath.getSubPathRef().tryAddServiceCallAttribute()) {
			attachScav(subPath, scav, false);
		}
	}
	public static void attachSdkScav(SubPath subPath, Scav scav) {
		if (subPath.getSubPathRef().tryAddServiceCallAttribute()) {
			attachScav(subPath, scav, true);
		}
	}
	
	/**
	 * Sets the attribute id first, then the creator only for the SDK, then one value field chosen
	 * by type. Switching on the type before calling a getter keeps checkTypeOfValue from throwing.
	 */
	private static void attachScav(SubPath subPath, Scav scav, boolean creatorIsSdk) {
		AttachmentBuilder scavAttachment = subPath.createNodeAttachmentForCurrentNode(AttachmentConstants.ATTACHMENT_SC_ATTRIBUTE_ID);
		scavAttachment.setCachedString(AttachmentConstants.SC_ATTRIBUTE_ATTRIBUTE_ID, scav.getAttributedId());

		if (creatorIsSdk) {
			scavAttachment.setInt(AttachmentConstants.SC_ATTRIBUTE_CREATOR, CREATOR_SDK);
		}
		
		switch (scav.getTypeOfValue()) {
		
		case Scav.BOOLEAN_TYPE:
			// Each value key equals the Scav type code, e.g. BOOLEAN_TYPE 1 uses key 1, FLOAT_TYPE
			// key 7 and DOUBLE_TYPE key 4.
			scavAttachment.setBool((short) 1, scav.getBooleanValue());
			break;
		case Scav.CHAR_TYPE:
			scavAttachment.setChar((short) 2, scav.getCharValue());
			break;
		case Scav.INTEGER_TYPE:
			scavAttachment.setLong((short) 3, scav.getIntegerValue());
			break;
		case Scav.FLOAT_TYPE:
			scavAttachment.setFloat((short) 7, scav.getFloatValue());
			break;
		case Scav.DOUBLE_TYPE:
			scavAttachment.setDouble((short) 4, scav.getDoubleValue());
			break;
		case Scav.STRING_TYPE:
			scavAttachment.setCachedString((short) 5, scav.getStringValue());
			break;
		case Scav.NULL_TYPE:
			if (creatorIsSdk) {
				// SDK-created null values are sent as an "unavailable" attachment
				scavAttachment.setUnavailableString((short) 6); 
			} else {
				// A null that is not from the SDK is sent as the text "null" under the string key,
				// the same text toString shows.
				scavAttachment.setCachedString((short) 5, "null");
			}
			break;
		// Not reached for instances built by the Scav factories, since each of their type codes
		// has a case above.
		default:
			scavAttachment.setCachedString((short) 5, "<scav internal error>");
			break;
		}
	}

}
