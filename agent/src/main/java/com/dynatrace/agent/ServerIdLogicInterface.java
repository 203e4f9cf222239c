/*
 * Declares server id lookups: any id, a known-id check, and selection by client IP for requests or
 * beacons.
 */
package com.dynatrace.agent;

public interface ServerIdLogicInterface {

	int getAnyServerId();

	boolean isKnownServerId(int serverId);

	int getServerIdForRegularRequest(String clientIP, int defaultServerId, int listenPort);

	int getServerIdForBeacon(String clientIp, int fallBackServerId);

}
