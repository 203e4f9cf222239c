/*
 * Immutable holder for a message id and a correlation id. The factories fill only the forms a
 * protocol provides: JMS has a string message id and both correlation forms, AMQP has strings
 * only, and IBM MQ has byte arrays only. The unused fields stay null. empty() returns one shared
 * instance with all four fields null. The getters return the stored references, and isEmpty counts
 * a zero-length array the same as null.
 */
package com.dynatrace.agent.introspection.messaging;

/**
 * Vendor-specific message IDs for JMS, AMQP and IBM MQ.
 */
public final class VendorIds {

	/**
	 * Shared by every empty() call, so all four fields must stay null.
	 */
	private static final VendorIds EMPTY_VENDOR_IDS = new VendorIds(null, null, null, null);

	private final String vendorMessageId;
	private final byte[] vendorMessageIdBytes;
	private final String vendorCorrelationId;
	private final byte[] vendorCorrelationIdBytes;

	private VendorIds(String vendorMessageId, byte[] vendorMessageIdBytes, String vendorCorrelationId,
			byte[] vendorCorrelationIdBytes) {
		this.vendorMessageId = vendorMessageId;
		this.vendorMessageIdBytes = vendorMessageIdBytes;
		this.vendorCorrelationId = vendorCorrelationId;
		this.vendorCorrelationIdBytes = vendorCorrelationIdBytes;
	}

	public static VendorIds jms(String vendorMessageId, String vendorCorrelationId, byte[] vendorCorrelationIdBytes) {
		return new VendorIds(vendorMessageId, null, vendorCorrelationId, vendorCorrelationIdBytes);
	}

	public static VendorIds amqp(String vendorMessageId, String vendorCorrelationId) {
		return new VendorIds(vendorMessageId, null, vendorCorrelationId, null);
	}

	// IBM MQ message and correlation IDs are byte arrays, not Strings
	public static VendorIds ibmMq(byte[] vendorMessageIdBytes, byte[] vendorCorrelationIdBytes) {
		return new VendorIds(null, vendorMessageIdBytes, null, vendorCorrelationIdBytes);
	}

	public static VendorIds empty() {
		return EMPTY_VENDOR_IDS;
	}

	public String vendorMessageId() {
		return vendorMessageId;
	}

	public byte[] vendorMessageIdBytes() {
		return vendorMessageIdBytes;
	}

	public String vendorCorrelationId() {
		return vendorCorrelationId;
	}

	public byte[] vendorCorrelationIdBytes() {
		return vendorCorrelationIdBytes;
	}

	public boolean isEmpty() {
		// True only when nothing is usable. For example, ibmMq(new byte[0], null) is empty, but
		// amqp("", null) is not, because an empty string is not null.
		return vendorMessageId == null
				&& (vendorMessageIdBytes == null || vendorMessageIdBytes.length == 0)
				&& vendorCorrelationId == null
				&& (vendorCorrelationIdBytes == null || vendorCorrelationIdBytes.length == 0);
	}
}
