/*
 * Holds HTTP header-name constants and helpers for request data. One helper extracts a client
 * address from forwarding-header values. Another recognizes internal request paths. A third
 * decodes form-urlencoded parameter strings into an insertion-ordered map of value lists.
 */
package com.dynatrace.agent.util;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpUtil {

    public static final String X_FORWARDED_HOST_HEADER_NAME = "X-Forwarded-Host";
    public static final String X_HOST_HEADER_NAME = "X-Host";
    public static final String X_FORWARDED_FOR = "x-forwarded-for";
    public static final String FORWARDED = "Forwarded";
    public static final String HOST = "Host";
    public static final String CONTENT_TYPE = "content-type";
    public static final String LOCATION = "Location";
    private static final String UNKNOWN = "unknown";
    private static final String UNDERSCORE = "_";

    public static String parseRemoteIP(String remoteIPString) {
        if (StringUtils.isNullOrEmpty(remoteIPString)) {
            return null;
        }

        int forIDX = remoteIPString.toLowerCase().indexOf("for=");
        if (forIDX > -1) {
            int limiterIDX = StringUtils.indexOfAny(remoteIPString, forIDX + 4, ";, ");
            if (limiterIDX > -1) {
                remoteIPString = remoteIPString.substring(forIDX + 4, limiterIDX);
            } else {
                remoteIPString = remoteIPString.substring(forIDX + 4);
            }
        }

        remoteIPString = StringUtils.before(remoteIPString, ',');
        remoteIPString = StringUtils.strip(StringUtils.between(remoteIPString, "[", "]"), '"');

        int dotIDX = remoteIPString.indexOf('.');
        int colonIDX = remoteIPString.indexOf(':');

        if (dotIDX > -1 && colonIDX > -1 && colonIDX > dotIDX) {
            // ipv4 with port
            remoteIPString = remoteIPString.substring(0, colonIDX);
        }

        // The value "unknown" and identifiers starting with '_' yield an empty string, which stays
        // distinct from the null returned for missing input.
        return (!UNKNOWN.equals(remoteIPString) && !remoteIPString.startsWith(UNDERSCORE))
            ? remoteIPString : "";
    }

    /**
     * Matches two fixed internal path prefixes and logs the rejection only when one of the three
     * debug flags is on.
     */
    public static boolean isSpecialIgnoredRequest(String path) {
        if (path != null && (path.startsWith("/bea_wls_") || path.startsWith("/IBM_WS_SYS_RESPONSESERVLET/"))) {
            if (DebugFlags.debugServletIntrospectionJava || DebugFlags.debugUemIntrospectionJava
                || DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("agent     ", Logger.Padding.ABORT, "Internal BEA request was rejected");
            }
            return true;
        }
        return false;
    }

    /*
     * "Basically, all of the individual form data is encoded as key-value pairs, both keys and values are URL-encoded
     * to remove problematic characters such as non-ASCII characters, equal sign and ampersand. A key-value pair is
     * joined with the equal sign (=). All key-value pairs are joined with the ampersand sign (&)". This transform is
     * reversed.
     */
    public static Map<String, List<String>> parseUrlEncodedParameters(String parameters) {
        // Null or empty input yields null rather than an empty map.
        if (parameters == null || parameters.length() == 0) {
            return null;
        }

        Map<String, List<String>> result = new LinkedHashMap<>();

        int pos = 0;
        int endOfValue;
        while (pos < parameters.length()) {
            int endOfKey = parameters.indexOf('=', pos);

            // Parsing ends once no '=' remains after pos, so trailing text such as the "x" in
            // "a=1&x" adds nothing.
            if (endOfKey == -1) {
                break;
            }

            // A value runs to the next '&' or the end of the string, so it may contain '='.
            // Example: "k=a=b" gives k=[a=b].
            endOfValue = parameters.indexOf('&', endOfKey + 1);

            if (endOfValue == -1) {
                endOfValue = parameters.length();
            }

            final String rawKey = parameters.substring(pos, endOfKey);
            final String decodedKey = decode(rawKey);

            // Pairs whose decoded key is empty, as in "=v", are dropped. Repeated keys append in
            // order, so "a=1&a=2" gives a=[1, 2].
            if (decodedKey.length() > 0) {
                final String rawValue = parameters.substring(endOfKey + 1, endOfValue);
                final String decodedValue = decode(rawValue);

                List<String> values = result.get(decodedKey);

                if (values == null) {
                    values = new ArrayList<>();

                    result.put(decodedKey, values);
                }

                values.add(decodedValue);
            }

            // Steps past the '&'. After the last pair pos exceeds the length and the loop ends.
            pos = endOfValue + 1;
        }

        return result;
    }

    private static String decode(final String s) {
        try {
            // URLDecoder turns '+' into a space and decodes percent escapes. A malformed escape
            // throws IllegalArgumentException, which propagates to the caller.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // shouldn't happen
            throw new RuntimeException(e);
        }
    }
}
