package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

import java.util.concurrent.TimeUnit;

public final class ReceiveEntrypointState extends SensorState {
	/**
	 * maximum age for links to be still used
	 */
	private static final long LINK_AGE_TRESHOLD = TimeUnit.SECONDS.toMillis(10);

	private final EntryPointTracker entryPointTracker;
	private ReceiveEntryPointTag link;
	private long linkLastUpdateMs;
	private String topicName;
	private String vendorMessageId;
	private int valueSize = -1;
	private long localSendToResponseLink = 0L;

	public ReceiveEntrypointState() {
		this.entryPointTracker = new EntryPointTracker();
	}

	public EntryPointTracker getEntryPointTracker() {
		return entryPointTracker;
	}

	/**
	 * Returns the link tag found on the current message and/or session objects or {@code null} if
	 * the link is older than the {@linkplain ReceiveEntrypointState#LINK_AGE_TRESHOLD treshold}.
	 */
	public ReceiveEntryPointTag getLink() {
		// With no link ever set, linkLastUpdateMs is 0, so the age is the whole epoch time and the
		// link is treated as outdated.
		if (getLinkAge() > LINK_AGE_TRESHOLD) {
			return null;
		}
		return link;
	}

	/**
	 * Put a new link on the current state
	 */
	public void setLink(ReceiveEntryPointTag link) {
		// Setting a link restarts its age clock; setting null still stamps the time.
		this.link = link;
		this.linkLastUpdateMs = System.currentTimeMillis();
	}

	/**
	 * Remove the link from the current state
	 */
	public void clearLink() {
		// Leaves linkLastUpdateMs unchanged, so the age keeps counting from the last setLink.
		this.link = null;
	}

	/**
	 * Unlike getLink, a missing link is never reported as outdated.
	 */
	public boolean isLinkOutdated() {
		return this.link != null && getLinkAge() > LINK_AGE_TRESHOLD;
	}

	/**
	 * Example: set at 1000 ms and read at 12500 ms gives 11500 ms, above the 10000 ms threshold.
	 */
	public long getLinkAge() {
		return System.currentTimeMillis() - linkLastUpdateMs;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setVendorMessageId(String vendorMessageId) {
		this.vendorMessageId = vendorMessageId;
	}

	public String getVendorMessageId() {
		return vendorMessageId;
	}

	public void setValueSize(int valueSize) {
		this.valueSize = valueSize;
	}

	public int getValueSize() {
		return valueSize;
	}

	public void setLocalSendToResponseLink(long localSendToResponseLink) {
		this.localSendToResponseLink = localSendToResponseLink;
	}

	public long getLocalSendToResponseLink() {
		return localSendToResponseLink;
	}

	public boolean hasLocalSendToResponseLink() {
		return localSendToResponseLink != 0;
	}

	/**
	 * Restores the construction defaults: -1 marks an unknown value size, 0 marks no
	 * send-to-response link.
	 */
	public void clearAttachmentProperties() {
		topicName = null;
		vendorMessageId = null;
		valueSize = -1;
		localSendToResponseLink = 0;
	}
}
