package com.dynatrace.agent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds a local link handle together with the depth of the created subpath chain and an optional node count.
 */
public final class LocalLink {

	/**
	 * Holds NO_LINK when there is no link; toString then falls back to the default Object form.
	 */
	public final long localLinkHandle;
	public final int depthOfCreatedSubpathChain;

	/**
	 * May be null when built with the two-argument constructor; toString checks for that.
	 */
	public final AtomicInteger nodeCount;

	public LocalLink(long localLinkHandle, int depthOfcreatedSubpathChain) {
		this(localLinkHandle, depthOfcreatedSubpathChain, null);
	}

	public LocalLink(long localLinkHandle, int depthOfcreatedSubpathChain, AtomicInteger nodeCount) {
		this.localLinkHandle = localLinkHandle;
		this.depthOfCreatedSubpathChain = depthOfcreatedSubpathChain;
		this.nodeCount = nodeCount;
	}

	@Override
	public String toString() {
		if (localLinkHandle != Links.NO_LINK) {
			String result = "LocalLink[handle=" + Long.toHexString(localLinkHandle);
			if (nodeCount != null) {
				result += ", nodeCount=" + nodeCount.get();
			}
			return result + "]";
		}
		return super.toString();
	}

}
