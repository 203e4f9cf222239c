/*
 * Carries the uplink a receive entry point uses: either a local link handle or a raw byte blob.
 * Each constructor sets one of the two and leaves the other null, and toString shows whichever is
 * present in hex.
 */
package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.util.HexUtil;

public class ReceiveEntryPointTag {
	public final LocalLink local;
	public final byte[] blob;

	public ReceiveEntryPointTag(LocalLink link) {
		this.local = link;
		this.blob = null;
	}

	public ReceiveEntryPointTag(byte[] blob) {
		this.local = null;
		this.blob = blob;
	}

	@Override
	public String toString() {
		if (local != null) {
			// Prints the handle in hex, so a handle of 255 reads as "handle=ff".
			return "ReceiveEntryPointTag[handle=" + Long.toHexString(local.localLinkHandle) + "]";
		} else if (blob != null) {
			return "ReceiveEntryPointTag[blob=" + HexUtil.bytesToHexString(blob) + "]";
		} else {
			return super.toString();
		}
	}
}
