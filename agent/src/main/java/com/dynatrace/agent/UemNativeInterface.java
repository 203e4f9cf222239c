/*
 * Abstracts the five operations that UemNative binds to native code: two lookups returning
 * JavaScript agent bytes, sending signal and mobile beacon messages, and resolving a host name's
 * top private domain. Callers that depend on this interface can be given any implementation of it.
 */
package com.dynatrace.agent;

public interface UemNativeInterface {
    byte[] getJavaScriptAgentMulti(long appId, String serverId, boolean isWeb, boolean allowSignalTrace);
    byte[] getJavaScriptAgentModuleMulti(long appId, char serverId, boolean isWeb);
    void sendUemSignalMessage(int event_id, String action_name, String content, String location, String frame_location, String ip_address, int response_code, String user_agent, String verbatim_user_agent, int record_flags, String window_name, String[] event_properties_keys, String[] event_properties_values, byte[] navigation_timeline_data, long event_start_timestamp_ns, int page_id, int next_page_id);
    void sendMobileBeaconMessage(String url, String uemAppID, String beaconKey, String user_agent, boolean needSalting, int dbFormatVersion, byte[] message, int messageSize, int multiplicityCount);
    String getTopPrivateDomain(String hostName);
}
