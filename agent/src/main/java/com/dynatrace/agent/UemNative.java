/*
 * Binds the operations of UemNativeInterface to native methods, so Java callers reach native code
 * through that interface. All five methods are native and the class holds no state; the
 * constructor does nothing, and the class carries the ReferencedByNativeAgent annotation.
 */
package com.dynatrace.agent;

@ReferencedByNativeAgent
public class UemNative implements UemNativeInterface {

    public UemNative() {

    }

    public native byte[] getJavaScriptAgentMulti(long appId, String serverId, boolean isWeb, boolean allowSignalTrace);
    public native byte[] getJavaScriptAgentModuleMulti(long appId, char serverId, boolean isWeb);
    public native void sendUemSignalMessage(int event_id, String action_name, String content, String location, String frame_location, String ip_address, int response_code, String user_agent, String verbatim_user_agent, int record_flags, String window_name, String[] event_properties_keys, String[] event_properties_values, byte[] navigation_timeline_data, long event_start_timestamp_ns, int page_id, int next_page_id);
    public native void sendMobileBeaconMessage(String url, String uemAppID, String beaconKey, String user_agent, boolean needSalting, int dbFormatVersion, byte[] message, int messageSize, int multiplicityCount);
    public native String getTopPrivateDomain(String hostName);
}
