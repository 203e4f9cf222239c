/*
 * Converts an address object into a host string and a port for the connection attachments.
 */
package com.dynatrace.agent.introspection.cql;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class DatastaxUtils {

    public static String getHost(Object address) {
        if (address instanceof InetAddress) {
            // Gives the literal IP text, with no port available.
            return ((InetAddress)address).getHostAddress();
        } else if (address instanceof java.net.InetSocketAddress) {
            return ((java.net.InetSocketAddress)address).getHostName();
        }
        return null;
    }

    public static int getPort(Object address) {
        if (address instanceof java.net.InetSocketAddress) {
            return ((java.net.InetSocketAddress)address).getPort();
        }
        // -1 marks a port that is not known.
        return -1;
    }

}
