/*
 * Splits a host[:port] string into host and port by parsing it as the authority of a synthetic
 * URI. Parse problems are logged at debug level, never thrown. On URISyntaxException the raw input
 * is kept as the host with port -1. When URI parses but finds no host, the result has no host.
 * Null or empty input returns the shared INVALID instance.
 */
package com.dynatrace.agent.util;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;

import java.net.URI;
import java.net.URISyntaxException;

public class HostAndPort {
    private static final HostAndPort INVALID = new HostAndPort(null, -1);
    private final String host;
    private final int port;

    public static HostAndPort fromString(String hostAndPort, Sensor sensor) {
        if (StringUtils.isNullOrEmpty(hostAndPort)) {
            return INVALID;
        }

        int tempPort = -1;
        String tempHost = hostAndPort;
        try {
            // Example: "[::1]:8080" gives host "[::1]" and port 8080. Input without a port makes
            // getPort return -1.
            URI uri = new URI("scheme://" + hostAndPort + "/");
            tempPort = uri.getPort();
            tempHost = uri.getHost();
            if (tempHost == null && sensor.isDebug()) {
                Logger.logDebugF(sensor.getLoggingPrefix(),
                    "HostAndPort.fromString - failed to parse provided hostAndPort '%s'", hostAndPort);
            }
        } catch (URISyntaxException e1) {
            if (sensor.isDebug()) {
                Logger.logException(Logger.LogLevel.DEBUG, sensor.getLoggingPrefix(), "HostAndPort.fromString - error while creating URI", e1);
            }
        }

        return new HostAndPort(tempHost, tempPort);
    }

    private HostAndPort(String host, int port) {
        if (!StringUtils.isNullOrEmpty(host)) {
            this.host = StringUtils.trim(host, "[]");
        } else {
            this.host = null;
        }
        this.port = port;
    }

    public boolean hasPort() {
        // -1 marks an absent port, as URI.getPort and INVALID both use it.
        return port != -1;
    }

    public boolean hasHost() {
        return host != null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
