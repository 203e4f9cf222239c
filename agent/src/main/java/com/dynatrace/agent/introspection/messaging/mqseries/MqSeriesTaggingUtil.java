/*
 * Builds and interprets the byte tags used to link MQ messages. createCustomTag packs message id,
 * correlation id, queue manager and destination names into one array, getMessageId hashes such a
 * tag into a long, and ensureSubPathWithUplinkIsStartedFromMessage wraps it in an IBM MQ custom
 * link used as uplink. Whether tagging is active comes from the sensor config or a debug flag.
 */
package com.dynatrace.agent.introspection.messaging.mqseries;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.util.ArrayUtils;
import com.dynatrace.agent.util.FnvHash;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.io.UnsupportedEncodingException;

public final class MqSeriesTaggingUtil {
	/**
	 * MQ message and correlation ids must be exactly 24 bytes to be packed; EMPTY_ID is a
	 * zero-filled array of that size used when an id is missing.
	 */
	private static final int ID_LENGTH = 24;

	private static final byte[] EMPTY_ID;

	static {
		EMPTY_ID = new byte[ID_LENGTH];
	}

	private static final ReflectiveInvoker reflectiveInvoker = MqSeriesSensor.get().getReflectiveInvoker();

	/**
	 * Reads the config on each call, so a configuration change takes effect at once; either source
	 * alone enables tagging.
	 */
	public static boolean isTagging() {
		return MqSeriesSensor.get().getProperties().enableTagging || DebugFlags.debugEnableMqSeriesTaggingJava;
	}

	/**
	 * Ensures that a subpath is started on the provided tag, using the custom
	 * tag as uplink if one is given.
	 * 
	 * @param tag
	 *            The TraceTag on which to ensure the subpath.
	 * @param serialNo
	 *            The serial number required to start a subpath.
	 * @param customTag
	 *            The custom tag from which to create the uplink, may be null.
	 * @return the result of {@link TraceTag#ensureSubPathWithUplinkIsStarted}
	 */
	public static boolean ensureSubPathWithUplinkIsStartedFromMessage(final TraceTag tag, final int serialNo,
			final byte[] customTag) {
		Links.CustomLink link = null;
		if (customTag == null) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebug("mqseries  ", Logger.Padding.ABORT, "messageProperties == null");
			}
		} else {
			link = Links.createCustom(CorrelationInterface.CustomLinkType.IBM_MQ, customTag);
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebug("mqseries  ", Logger.Padding.SUCCESS, "Found link " + link);
			}
		}

		if (!tag.ensureSubPathWithUplinkIsStarted(MqSeriesSensor.get(), serialNo, link)) {
			return false;
		}

		return true;
	}

	public static long getMessageId(final byte[] customTag) {
		// A null tag maps to 0; otherwise the result is a 64-bit FNV hash of the whole tag.
		if (customTag == null) {
			return 0;
		}
		return FnvHash.fnv64(customTag);
	}

	public static byte[] createCustomTag(final String queueManagerName, final String destinationName, final Object message) {
		if (message == null) {
			return null;
		}

		// Ids are read reflectively from public fields named messageId and correlationId, because
		// the message arrives as a plain Object.
		byte[] mqMessageId = reflectiveInvoker.publicOnly().getField(byte[].class, message, "messageId").get();
		byte[] mqCorrelationId = reflectiveInvoker.publicOnly().getField(byte[].class, message, "correlationId").get();
		return createCustomTag(queueManagerName, destinationName, mqMessageId, mqCorrelationId);
	}

	public static byte[] createCustomTag(final String queueManagerName, final String destinationName, byte[] mqMessageId, byte[] mqCorrelationId) {
		byte[] mqTag = null;
		try {
			// Only when both ids are reported null or zero-byte is no tag built, with a throttled
			// warning; one usable id is enough.
			if (ArrayUtils.isZeroByteArrayOrNull(mqMessageId) && ArrayUtils.isZeroByteArrayOrNull(mqCorrelationId)) {
				MqSeriesSensor.get().logThrottledWarning("Error creating custom tag: messageId and correlationId are null or zero-byte arrays");
				return null;
			}

			// A null or empty id is replaced by EMPTY_ID so the layout keeps its fixed 24-byte
			// slots.
			if (mqMessageId == null || mqMessageId.length == 0) {
				mqMessageId = EMPTY_ID;
			}
			if (mqCorrelationId == null || mqCorrelationId.length == 0) {
				mqCorrelationId = EMPTY_ID;
			}

			// Ids of any length other than 24, or a null name, yield null without a warning.
			if (isValidId(mqMessageId) && isValidId(mqCorrelationId) && destinationName != null && queueManagerName != null) {
				byte[] queueNameByteArray = destinationName.getBytes("UTF-8");
				byte[] queueManagerNameByteArray = queueManagerName.getBytes("UTF-8");
				// Layout: a leading byte 1, message id, correlation id, queue manager name, a zero
				// separator, destination name and a trailing zero; separators stay zero because
				// new arrays are zero-filled. For queue manager "QM1" and destination "Q" the
				// length is 1+24+24+3+1+1+1 = 55, with the separator at offset 52 and the
				// destination at 53.
				mqTag = new byte[1 + ID_LENGTH + ID_LENGTH + queueManagerNameByteArray.length + 1 + queueNameByteArray.length + 1];
				int index = 0;
				mqTag[index] = 1;
				index += 1;
				System.arraycopy(mqMessageId, 0, mqTag, index, ID_LENGTH);
				index += ID_LENGTH;
				System.arraycopy(mqCorrelationId, 0, mqTag, index, ID_LENGTH);
				index += ID_LENGTH;
				System.arraycopy(queueManagerNameByteArray, 0, mqTag, index, queueManagerNameByteArray.length);
				index += queueManagerNameByteArray.length + 1;
				System.arraycopy(queueNameByteArray, 0, mqTag, index, queueNameByteArray.length);
			}
		} catch (UnsupportedEncodingException e) {
			// On this path mqTag is still null, so callers get null.
			MqSeriesSensor.get().logException(Logger.LogLevel.WARNING, "Error creating custom tag: ", e);
		}
		return mqTag;
	}

	private static boolean isValidId(final byte[] bytes) {
		return bytes != null && bytes.length == ID_LENGTH;
	}

	public static byte[] convertMsgIdToByteArray(final String str) {
		// A string shorter than three characters throws StringIndexOutOfBoundsException; the
		// remainder is parsed as hex.
		String hex = str.substring(3); // skip the three-character prefix
		return HexUtil.hexStringToBytes(hex);
	}
}
