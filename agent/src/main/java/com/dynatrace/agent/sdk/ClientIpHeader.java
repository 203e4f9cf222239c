/*
 * Lists the request headers that may carry a client IP address and maps a header name back to its
 * constant.
 */
package com.dynatrace.agent.sdk;

public enum ClientIpHeader {
	X_CLIENT_IP("X-Client-Ip"),
	X_CLUSTER_CLIENT_IP("X-Cluster-Client-Ip"),
	X_FORWARDED_FOR("X-Forwarded-For"),
	X_HTTP_CLIENT_IP("X-Http-Client-Ip"),
	CF_CONNECTING_IP("CF-Connecting-IP");

	private final String headerName;

	ClientIpHeader(String headerName) {
		this.headerName = headerName;
	}

	/**
	 * Matches case-insensitively and returns null for unknown or null names.
	 */
	public static ClientIpHeader getForHeader(String header) {
		for (ClientIpHeader requestedHostHeader : ClientIpHeader.values()) {
			if (requestedHostHeader.headerName.equalsIgnoreCase(header)) {
				return requestedHostHeader;
			}
		}
		return null;
	}
}
