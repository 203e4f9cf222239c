/*
 * Maps link kinds to native version numbers. fromNativeValue searches the constants in order and
 * returns NO_LINK for any unlisted number, such as 5 or 12.
 */
package com.dynatrace.agent;

/**
 * Link versions, identified by their native version numbers.
 */
public enum LinkVersion {
	NO_LINK(0),
	APP_MON(1),
	DYNATRACE_V2(2),
	DYNATRACE_V3(3),
	DYNATRACE_V4(4),

	CUSTOM(10),
	FOREIGN(11),
	IGNORED(20);

	private final int nativeVersion;

	LinkVersion(int nativeVersion) {
		this.nativeVersion = nativeVersion;
	}

	public static LinkVersion fromNativeValue(final int nativeVersion) {
		for (LinkVersion v : LinkVersion.values()) {
			if (v.nativeVersion == nativeVersion) {
				return v;
			}
		}
		return NO_LINK;
	}
}
