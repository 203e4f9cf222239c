/*
 * Writes typed fields into a native attachment identified by a path handle and an attachment
 * handle, forwarding each value to the native correlation API. Every setter first returns early
 * when the attachment is reused, ignored, absent or already marked invalid. It then calls either
 * the handle-pair form of the API or, once enableFastAccess has fetched a direct pointer into
 * fastHandle, the form that passes REUSED_ATTACHMENT as the path and the pointer as the
 * attachment. Each boolean result goes to checkResultOfApiCall, which can clear fastHandle and set
 * isInvalid, so one failure silences all later setters on the same builder. Map setters turn each
 * value into a string, using "null" for null, and add one native map entry per value.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.constants.ProtobufEnum;
import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.HexUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Instances can only be created inside this package, because the constructor has package access.
 */
public final class AttachmentBuilder {

	//========================================================================
	// Members
	//========================================================================


	private final CorrelationInterface correlation;

	/**
	 * NO_PATH for DEV_NULL_ATTACHMENT_BUILDER; otherwise passed unchanged to every handle-pair
	 * call and to the validity check.
	 */
	private final long pathHandle;
	/**
	 * May hold one of the marker values REUSED_ATTACHMENT (-3), IGNORED_ATTACHMENT (-2) or
	 * NO_ATTACHMENT (0), or a real handle; the markers decide what isReused and
	 * isValidAndNotIgnored return.
	 */
	private final long attachmentHandle;

	/**
	 * NO_ATTACHMENT here means no direct pointer is held, and every setter compares against it to
	 * pick the handle-pair call.
	 */
	private long fastHandle = CorrelationInterface.NO_ATTACHMENT;

	/* set by checkResultOfApiCall() once the attachment handle is no longer valid */
	private boolean isInvalid = false;

	//========================================================================
	// Constructor
	//========================================================================


	AttachmentBuilder(long pathHandle, long attachmentHandle) {

		// The correlation object is read once per builder, so DEV_NULL_ATTACHMENT_BUILDER fetches
		// it when this class is initialized.
		this.correlation = Agent.getCorrelation();

		this.pathHandle = pathHandle;
		this.attachmentHandle = attachmentHandle;
	}

	/**
	 * A pointer obtained here stays in fastHandle until disableFastAccess runs or
	 * checkResultOfApiCall clears it after an invalidating failure.
	 */
	public void enableFastAccess() {

		if (isReused()) {
			return;
		}

		if (isValidAndNotIgnored()) {
			fastHandle = correlation.getAttachmentPtr(pathHandle, attachmentHandle);
		}
	}

	public void disableFastAccess() {

		if (isReused()) {
			return;
		}

		// Release is attempted only while a pointer is held, so calling this without
		// enableFastAccess does nothing.
		if (fastHandle != CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.releaseAttachmentPtr(fastHandle);

			// Cleared before the result is checked, so a failed release still leaves the builder
			// in handle-pair mode rather than keeping a stale pointer.
			fastHandle = CorrelationInterface.NO_ATTACHMENT;
			checkResultOfApiCall(res);
		}
	}

	public boolean isReused() {
		return CorrelationInterface.REUSED_ATTACHMENT == attachmentHandle;
	}

	/**
	 * REUSED_ATTACHMENT (-3) passes this test, which is why the setters also check isReused
	 * separately.
	 */
	public boolean isValidAndNotIgnored() {
		return ((CorrelationInterface.IGNORED_ATTACHMENT != attachmentHandle)
				&& (CorrelationInterface.NO_ATTACHMENT != attachmentHandle) && (!isInvalid));
	}

	public void setBool(short field, boolean value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setBoolAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			// With a pointer, REUSED_ATTACHMENT (-3, the same value as DIRECT_ACCESS_PATH) goes in
			// the path slot to mark the second argument as a direct pointer; the same pattern
			// repeats in every setter below.
			final boolean res = correlation.setBoolAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setByte(short field, byte value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setByteAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setByteAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setShort(short field, short value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setShortAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setShortAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setChar(short field, char value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setCharAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setCharAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setInt(short field, int value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setIntAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setIntAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setEnum(short field, ProtobufEnum value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			// The enum is stored as an int field holding its numeric value.
			final boolean res = correlation.setIntAttachmentField(pathHandle, attachmentHandle, field,
					value.getNumericValue());
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setIntAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value.getNumericValue());
			checkResultOfApiCall(res);
		}
	}

	public void setLong(short field, long value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setLongAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setLongAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setFloat(short field, float value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setFloatAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setFloatAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setDouble(short field, double value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setDoubleAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setDoubleAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setByteArray(short field, byte[] value) {

		// A null array is skipped and not written as an empty field.
		if (isReused() || !isValidAndNotIgnored() || value == null) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setByteArrayAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setByteArrayAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}
	
	/**
	 * Records the field as unavailable without sending any string content.
	 */
	public void setUnavailableString(short field) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setUnavailableStringAttachmentField(pathHandle, attachmentHandle, field);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setUnavailableStringAttachmentField(CorrelationInterface.REUSED_ATTACHMENT,
					fastHandle, field);
			checkResultOfApiCall(res);
		}
	}	

	public void setString(short field, String value) {

		if (isReused() || !isValidAndNotIgnored() || value == null) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setStringAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setStringAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public void setString(short field, String value, int maxLen) {

		// A negative maxLen disables truncation; for example "abcdef" with maxLen 3 becomes "abc".
		// A null value passes through and is then dropped by setString.
		if (value != null && maxLen >= 0 && value.length() > maxLen) {
			value = value.substring(0, maxLen);
		}
		setString(field, value);
	}

	public void setCachedString(short field, String value) {

		// This early check avoids reading the configuration for a builder that would ignore the
		// write anyway.
		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		setCachedString(field, value, Agent.getConfig().getStringTruncationLimit());
	}

	/**
	 * This overload does no validity check of its own; setCachedStringInternal performs it after
	 * the cap.
	 */
	public void setCachedString(short field, String value, int maxLength) {

		if (isReused()) {
			return;
		}

		// The limit is capped, so a request of 20000 is sent as 16384; smaller or negative values
		// pass unchanged.
		if (maxLength > 16384) {
			maxLength = 16384;
		}

		setCachedStringInternal(field, value, maxLength);
	}

	public void setLargeCachedString(short field, String value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		// Uses a fixed 65536 limit that bypasses the 16384 cap applied by setCachedString.
		setCachedStringInternal(field, value, 65536);
	}

	private void setCachedStringInternal(short field, String value, int maxLength) {

		if (isReused() || !isValidAndNotIgnored() || value == null) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setCachedStringAttachmentField(pathHandle, attachmentHandle, field, value,
					maxLength);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setCachedStringAttachmentField(CorrelationInterface.REUSED_ATTACHMENT,
					fastHandle, field, value, maxLength);
			checkResultOfApiCall(res);
		}
	}

	public void setSqlString(short field, String value, int maxSqlLength, boolean enableNormalization) {

		// This check runs before the state checks, so a negative limit throws even on an ignored
		// or reused attachment.
		if (maxSqlLength < 0) {
			throw new IllegalArgumentException("Invalid maxSqlLength: " + maxSqlLength);
		}

		if (isReused() || !isValidAndNotIgnored() || value == null) {
			return;
		}

		// Pre-truncate the raw SQL string to twice the maximum length before passing it on.
		final int preTruncationLength = maxSqlLength * 2;
		// With maxSqlLength 1000, at most the first 2000 characters are kept. With maxSqlLength 0
		// the value becomes the empty string and is still sent.
		if (value.length() > preTruncationLength) {
			value = value.substring(0, preTruncationLength);
		}

		// Hash of the pre-truncated raw string.
		final long hash = Agent.hashString(value, value.length());

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {
			final boolean res = correlation.setSqlStringAttachmentField(pathHandle, attachmentHandle, field, value, hash,
					maxSqlLength, enableNormalization);
			checkResultOfApiCall(res);
		} else {
			final boolean res = correlation.setSqlStringAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value, hash, maxSqlLength, enableNormalization);
			checkResultOfApiCall(res);
		}
	}

	public void setMap(short field, Map<String, Object> value) {
		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		// Fills in the configured string truncation limit as maxStringLength.
		setMap(field, value, Agent.getConfig().getStringTruncationLimit());
	}

	public void setMap(short field, Map<String, Object> value, int maxStringLength) {

		if (isReused() || !isValidAndNotIgnored() || value == null) {
			return;
		}

		// Each entry becomes one native call, made in the map's own iteration order. A failure
		// partway through can mark the builder invalid, and the remaining entries are still passed
		// to the native API.
		for (final Iterator<Map.Entry<String, Object>> it = value.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, Object> entry = it.next();

			final Object val = entry.getValue();

			if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

				final boolean res = correlation.addMapEntryAttachmentField(pathHandle, attachmentHandle, field,
						entry.getKey(), toString(val), maxStringLength);
				checkResultOfApiCall(res);
			} else {

				final boolean res = correlation.addMapEntryAttachmentField(CorrelationInterface.REUSED_ATTACHMENT,
						fastHandle, field, entry.getKey(), toString(val), maxStringLength);
				checkResultOfApiCall(res);
			}
		}
	}

	public void setUnHashedMap(short field, Map<String, Object> value) {
		if (isReused() || !isValidAndNotIgnored() || value == null) {
			return;
		}

		for (final Iterator<Map.Entry<String, Object>> it = value.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, Object> entry = it.next();

			final Object val = entry.getValue();
			// Unlike setMap, this always uses the handle pair even when a pointer is held. It
			// passes NO_LINK (0) for both hash arguments and sends no length limit.
			final boolean res = correlation.addMapEntryAttachmentField(pathHandle, attachmentHandle, field,
				CorrelationInterface.NO_LINK, CorrelationInterface.NO_LINK, entry.getKey(), toString(val));
			checkResultOfApiCall(res);
		}
	}

	public void setMultiMap(short field, Map<String, Collection<Object>> value) {
		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		setMultiMap(field, value, Agent.getConfig().getStringTruncationLimit());
	}

	public void setMultiMap(short field, Map<String, Collection<Object>> value, int maxStringLength) {

		if (isReused() || !isValidAndNotIgnored() || value == null) {
			return;
		}

		for (final Iterator<Map.Entry<String, Collection<Object>>> it = value.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, Collection<Object>> entry = it.next();
			final Collection<Object> val = entry.getValue();
			// The overload is chosen by static type, so this call goes to the Collection version
			// of addMultiMapEntry.
			addMultiMapEntry(field, entry.getKey(), val, maxStringLength);
		}
	}

	public void setArrayMultiMap(short field, Map<String, Object[]> value) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		setArrayMultiMap(field, value, Agent.getConfig().getStringTruncationLimit());
	}

	/**
	 * This overload leaves the validity check to addMultiMapEntry, which repeats it for each key.
	 */
	public void setArrayMultiMap(short field, Map<String, Object[]> value, int maxStringLength) {

		if (isReused() || value == null) {
			return;
		}

		for (final Iterator<Map.Entry<String, Object[]>> it = value.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, Object[]> entry = it.next();
			final Object[] val = entry.getValue();
			addMultiMapEntry(field, entry.getKey(), val, maxStringLength);
		}
	}

	private void addMultiMapEntry(short field, String mapKey, Object[] values, int maxStringLength) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		// Each element becomes a separate entry under the same key; for example key "a" with [1,
		// null] adds "a"="1" and "a"="null".
		for (int i = 0; i < values.length; i++) {
			final Object val = values[i];

			String strValue = toString(val);
			if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

				final boolean res = correlation.addMapEntryAttachmentField(pathHandle, attachmentHandle, field, mapKey,
						strValue, maxStringLength);
				checkResultOfApiCall(res);
			} else {

				final boolean res = correlation.addMapEntryAttachmentField(CorrelationInterface.REUSED_ATTACHMENT,
						fastHandle, field, mapKey, strValue, maxStringLength);
				checkResultOfApiCall(res);
			}
		}
	}

	private void addMultiMapEntry(short field, String mapKey, Collection<Object> values, int maxStringLength) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		// Same per-value expansion as the array overload, but following the collection's iterator
		// order.
		for (final Iterator<Object> it = values.iterator(); it.hasNext();) {

			final Object val = it.next();

			String strValue = toString(val);
			if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

				final boolean res = correlation.addMapEntryAttachmentField(pathHandle, attachmentHandle, field, mapKey,
						strValue, maxStringLength);
				checkResultOfApiCall(res);
			} else {

				final boolean res = correlation.addMapEntryAttachmentField(CorrelationInterface.REUSED_ATTACHMENT,
						fastHandle, field, mapKey, strValue, maxStringLength);
				checkResultOfApiCall(res);
			}
		}
	}

	/**
	 * No field id is passed, and the fast pointer is not used; the native side fills in the stack
	 * itself, limited by maxDepth.
	 */
	public void setCurrentStack(int maxDepth) {

		if (isReused() || !isValidAndNotIgnored()) {
			return;
		}

		final boolean res = correlation.setCurrentStackAttachmentField(pathHandle, attachmentHandle, maxDepth);
		checkResultOfApiCall(res);
	}

	public void setHostname(short field, String value) {

		if (isReused() || !isValidAndNotIgnored() || value == null) {
			return;
		}

		if (fastHandle == CorrelationInterface.NO_ATTACHMENT) {

			final boolean res = correlation.setHostnameAttachmentField(pathHandle, attachmentHandle, field, value);
			checkResultOfApiCall(res);
		} else {

			final boolean res = correlation.setHostnameAttachmentField(CorrelationInterface.REUSED_ATTACHMENT, fastHandle,
					field, value);
			checkResultOfApiCall(res);
		}
	}

	public String getDebugHandleId() {
		// NO_ATTACHMENT is reported without the path handle.
		if (attachmentHandle == CorrelationInterface.NO_ATTACHMENT) {
			return "HAttachment(<no attachment>)";
		}
		// Both handles are printed as 16 hex digits; for example path 1 and attachment -2 give
		// "HPurePath(0x0000000000000001), HAttachment(0xFFFFFFFFFFFFFFFE)".
		return String.format("HPurePath(0x%016X), HAttachment(0x%016X)",
				Long.valueOf(pathHandle),
				Long.valueOf(attachmentHandle));
	}

	//========================================================================
	// Helper
	//========================================================================

	private static String toString(Object o) {
		// Turns null map values into the text "null" so that every map entry carries a string.
		return o != null ? o.toString() : "null";
	}

	//========================================================================
	// Static
	//========================================================================

	static final AttachmentBuilder DEV_NULL_ATTACHMENT_BUILDER = new AttachmentBuilder(CorrelationInterface.NO_PATH, CorrelationInterface.NO_ATTACHMENT);

	//========================================================================
	// Managing the 'attachment invalid' state
	//========================================================================

    /**
     * If a Correlation API call failed and the attachment handle is no longer valid
     * (and the agent is not shutting down), fast access is dropped and the attachment
     * is marked invalid so that further API calls are ignored. The failure is logged
     * at most once per day at this location.
     */
	private void checkResultOfApiCall(boolean res) {

		// Validity is queried with the handle pair even in fast mode. A false result on an
		// attachment that is still valid leaves all state unchanged.
		if (!res && !correlation.isValidAttachment(pathHandle, attachmentHandle)) {

			// During shutdown the builder is not marked invalid, so later calls still reach the
			// native API.
			if (!Agent.isInShutdown()) {

				fastHandle = CorrelationInterface.NO_ATTACHMENT;
				isInvalid = true;
				// The debug message is separate from the rate-limited warning and prints on every
				// invalidation when the flag is set.
				if (DebugFlags.debugAgentCoreJava) {
					Logger.logDebug("agent     ", "Correlation API returned false and attachmentHandle "
							+ HexUtil.formatHexFixedWidth(attachmentHandle) + " is not valid anymore. Ignore further API calls.");
				}
				// 86400000 ms is 24 hours; the warning includes a backtrace of the call that
				// failed.
				if (Logger.isLoggingAllowedAtThisSourceCodeLocation(86400000L)) {
					Logger.log(Logger.LogLevel.WARNING, "agent     ", "Correlation API returned with failure and attachmentHandle "
							+ HexUtil.formatHexFixedWidth(attachmentHandle)
							+ " is not valid anymore. Ignore further API calls.\n" + ExceptionHelper.getBacktrace());
				}
			}
		}
	}

}
