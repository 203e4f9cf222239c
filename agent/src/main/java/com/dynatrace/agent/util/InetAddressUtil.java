package com.dynatrace.agent.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class InetAddressUtil {

    private InetAddressUtil() {
    }

    /*
     * result could be any of <host>/<ip> or /<ip> or just <ip>
     */
    public static String getHostnameNoDNSLookup(InetSocketAddress socket) {
        if (socket != null) {
            return getHostnameNoDNSLookup(socket.getAddress());
        }

        return null;
    }

    /**
     * Never triggers a reverse DNS lookup, only what toString already holds.
     */
    public static String getHostnameNoDNSLookup(InetAddress addr) {
        if (addr != null) {
            String addrToString = addr.toString();
            int indexOf = addrToString.indexOf('/');

            // InetAddress.toString is "host/ip"; a leading slash means no hostname is known.
            if (indexOf > 0) {
                return addrToString.substring(0, indexOf);
            } else {
                if (indexOf == 0) {
                    // no hostname given
                    return addrToString.substring(1, addrToString.length());
                } else {
                    // fast IP retrieval
                    return addr.getHostAddress();
                }
            }
        }

        return null;
    }

    /**
     *
     * Resolves the IP address from strings such as <tt>"ABC/123.456.789.101:8080"</tt>. This method takes the part
     * between <tt>"/"</tt> and the last <tt>":"</tt>.
     *
     * @param inetAddressString
     *            a string representing an <tt>InetAddress</tt>
     * @return the IP address from the string, <tt>null</tt> if there was an error going from the InetAddress string to
     *         the IP address
     */
    public static String getIpAddressFromString(final String inetAddressString) {
        if (inetAddressString != null) {
            final int indexOfSlash = inetAddressString.indexOf('/');
            if (indexOfSlash >= 0) {
                // The last colon is taken so a port is cut off; without a port after the slash the
                // result is null, and IPv6 without port is cut at its last colon.
                final int indexOf = inetAddressString.lastIndexOf(':');
                if (indexOf > indexOfSlash) {
                    return inetAddressString.substring(indexOfSlash + 1, indexOf);
                }
            }
        }
        return null;
    }

}
