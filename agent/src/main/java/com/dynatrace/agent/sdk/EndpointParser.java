/*
 * Splits a TCP/IP channel endpoint into host name and port by parsing it as the authority of a
 * synthetic URI. A non-TCP_IP channel type or a null endpoint leaves hostname null and port -1.
 * Parse problems are logged as warnings through the SDK implementation, but only when its logging
 * is on.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.ProtobufEnums;

import java.net.URI;
import java.net.URISyntaxException;

public class EndpointParser
{
  /**
   * Package-private and read directly by DatabaseRequestTracerImpl; null means no usable host.
   */
  final String hostname;
  final int remotePort;
  
  public EndpointParser(ProtobufEnums.CallChannelType channelType, String channelEndpoint, OneAgentSdkImpl adkImpl, SdkSensorBase sensor)
  {
    if (channelType != ProtobufEnums.CallChannelType.TCP_IP)
    {
      this.hostname = null;
      this.remotePort = -1;
      return;
    }
    switch (channelType)
    {
      case TCP_IP: 
        if (channelEndpoint == null)
        {
          this.hostname = null;
          this.remotePort = -1;
        }
        else
        {
          int tempPort = -1;
          String tempHost = channelEndpoint;
          try
          {
            // The prefix and suffix make URI read the endpoint as its authority. "dbhost:5432"
            // yields host dbhost and port 5432, while "dbhost" yields port -1. An authority that
            // is not a valid server name gives a null host, which is logged and kept null.
            URI uri = new URI("scheme://" + channelEndpoint + "/");
            tempPort = uri.getPort();
            tempHost = uri.getHost();
            if ((tempHost == null) && (adkImpl.shouldLog())) {
              adkImpl.logWarn(sensor, "failed parse provided channelEndpoint '" + channelEndpoint + "'");
            }
          }
          catch (URISyntaxException e1)
          {
            if (adkImpl.shouldLog()) {
              adkImpl.logWarn(sensor, "failed parse provided channelEndpoint '" + channelEndpoint + "'");
            }
          }
          finally
          {
            // Both final fields are assigned in finally, so they get values on the success path
            // and the exception path alike.
            this.remotePort = tempPort;
            this.hostname = tempHost;
          }
        }
        break;
      default: 
        this.hostname = null;
        this.remotePort = -1;
    }
  }
  
  public boolean hasHostname()
  {
    return this.hostname != null;
  }
  
  public boolean hasPort()
  {
    return this.remotePort != -1;
  }
}
