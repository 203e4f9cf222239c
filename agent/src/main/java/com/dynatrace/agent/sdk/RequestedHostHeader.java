package com.dynatrace.agent.sdk;

public enum RequestedHostHeader {
	FORWARDED_HOST("X-Forwarded-Host"), X_HOST("X-Host"), HOST("Host");

	private final String headerName;

	RequestedHostHeader(String headerName) {
		this.headerName = headerName;
	}

	/**
	 * Matches ignoring case against the three header names in declaration order; returns null for
	 * an unknown or null name.
	 */
	public static RequestedHostHeader getForHeader(String header) {
		for (RequestedHostHeader requestedHostHeader : values()) {
			if (requestedHostHeader.headerName.equalsIgnoreCase(header)) {
				return requestedHostHeader;
			}
		}
		return null;
	}
}
