/*
 * Implements every server id lookup as a native method, so each call and its result come from
 * native code, with no Java logic here.
 */
package com.dynatrace.agent;

@ReferencedByNativeAgent
public final class ServerIdLogicNative implements ServerIdLogicInterface {

	@Override
	public native int getAnyServerId();

	@Override
	public native boolean isKnownServerId(int serverId);

	@Override
	public native int getServerIdForRegularRequest(String clientIP, int defaultServerId, int listenPort);

	@Override
	public native int getServerIdForBeacon(String clientIp, int fallBackServerId);
}
