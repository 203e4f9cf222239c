package com.dynatrace.agent.introspection.shared.webrequest;

/**
 * captured information for a incoming web request
 * 
 *
 */
public final class WebRequestCapturedInfo {

	/** host header */
	private String hostHeader = null;

	/** the host part of the URI, in case it is an absolute URI */
	private String requestedHostName = null;

	/** the port part of the URI, in case it is an absolute URI */
	private int requestedPort = -1;

	/** the client's IP address */
	private String clientIP = null;

	/**
	 * @return the hostHeader
	 */
	public String getHostHeader() {
		return hostHeader;
	}

	/**
	 * @param hostHeader
	 *            the hostHeader to set
	 */
	public void setHostHeader(String hostHeader) {
		this.hostHeader = hostHeader;
	}

	/**
	 * @return the requestedHostName
	 */
	public String getRequestedHostName() {
		return requestedHostName;
	}

	/**
	 * @param requestedHostName
	 *            the requestedHostName to set
	 */
	public void setRequestedHostName(String requestedHostName) {
		this.requestedHostName = requestedHostName;
	}

	/**
	 * @return the requestedPort
	 */
	public int getRequestedPort() {
		// -1 means no port was set, for example when the URI was not absolute.
		return requestedPort;
	}

	/**
	 * @param requestedPort
	 *            the requestedPort to set
	 */
	public void setRequestedPort(int requestedPort) {
		this.requestedPort = requestedPort;
	}

	/**
	 * @return the clientIP
	 */
	public String getClientIP() {
		return clientIP;
	}

	/**
	 * @param clientIP
	 *            the clientIP to set
	 */
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

}
