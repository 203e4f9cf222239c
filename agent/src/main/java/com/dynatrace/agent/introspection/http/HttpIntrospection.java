/*
 * Static helpers shared by the HTTP introspections: testing a URI against the configured filter,
 * capturing selected header values into an attachment, and recognising http and https. Header
 * capture reads through HttpEntryAccessor, so any source that can list header names and return
 * their values plugs into capture. The request and response wrappers call capture with the name
 * sets from the current HttpSensor config.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpIntrospection extends IntrospectionBase {

    /**
     * Shared instance bound to the HttpSensor singleton through the constructor.
     */
    protected final static HttpIntrospection instance = new HttpIntrospection();

	public HttpIntrospection() {
        super( HttpSensor.get() );
    }

    public static boolean isURIIncluded( String uri ) {
        // Stays empty for a null URI or when '?' is absent or at index 0. Example: "/a?x=1#f"
        // gives start 2 and end 6, so the query is "x=1"; in "/a#f?x" the '#' comes first, end is
        // ignored and the query is "x".
        String queryString = "";

        if ( uri != null ) {
            int start = uri.indexOf( '?' );
            if ( start > 0 ) {
                int end = uri.indexOf( '#' );
                if ( end > 0 && start < end ) {
                    queryString = uri.substring( start + 1, end );
                } else {
                    queryString = uri.substring( start + 1 );
                }
            }
        }

        HttpSensor sensor = HttpSensor.get();
        HttpSensorConfig config = sensor.getConfig();

        // The filter gets the full URI, which may be null, together with the extracted query.
        return config.getUriFilter().isURIIncluded(
            uri, queryString, DebugFlags.debugHttpTaggingJava, "httpclient"
        );
    }

    public interface HttpEntryAccessor {
        Set<String> getKeys();
        List<String> getValues( String key );
    }
    
    public static class HeaderGetterToHttpEntryAccessorAdaptor implements HttpEntryAccessor {
        private final HeaderGetter headerGetter;

        public HeaderGetterToHttpEntryAccessorAdaptor( HeaderGetter headerGetter ) {
            this.headerGetter = headerGetter;
        }
        
        @Override
        public Set<String> getKeys() {
            // No names are listed, so capture on this adaptor has nothing to iterate and returns
            // an empty map.
            return Collections.emptySet();
        }
        
        @Override
        public List<String> getValues( String key ) {
            try {
                // Yields a one-element list even when getHeader returns null; a throwing getter
                // yields an empty list instead.
                return Collections.singletonList( headerGetter.getHeader( key ) );
            } catch( Exception e ) {
                return Collections.emptyList();
            }
        }
    }

    public static Map<String, List<String>> capture( Set<String> keysToCapture, HttpEntryAccessor entryAccessor ) {
        if ( entryAccessor == null || keysToCapture == null || keysToCapture.isEmpty() ) {
            return Collections.emptyMap();
        }

        try {
            Set<String> keys = entryAccessor.getKeys();

            if ( keys != null ) {
                Map<String, List<String>> targetMap = new HashMap<String, List<String>>();
                // A "*" entry accepts every header name.
                boolean isEveryEntryValid = keysToCapture.contains( "*" );

                for ( String entryName : keys ) {
                    if ( entryName == null ) {
                        continue;
                    }

                    // Names are lower-cased before matching and for use as map keys, so
                    // keysToCapture must hold lower-case names: "Content-Type" matches
                    // "content-type". Names differing only in case share one key, and the one
                    // iterated last wins.
                    String targetMapKey = entryName.toLowerCase();

                    if ( !isEveryEntryValid && !keysToCapture.contains( targetMapKey ) ) {
                        continue;
                    }

                    List<String> headerValues = entryAccessor.getValues( entryName );

                    // Headers whose values come back null are left out of the map.
                    if ( headerValues != null ) {
                        targetMap.put( targetMapKey, headerValues );
                    }
                }

                return targetMap;
            } else {
                // A null name set ends here, and the method falls through to the empty map below.
                Logger.logDebug( "httpclient", Logger.Padding.INFO, "entryAccessor.getKeys() is empty" );
            }
        } catch ( Exception e ) {
            // An exception from the accessor is logged and turned into an empty map rather than
            // propagated.
            HttpSensor.get().logException( 5, "capture", e );
        }

        return Collections.emptyMap();
    }

    public static void captureRequestHeaders( AttachmentBuilder attachment, HttpEntryAccessor entryAccessor ) {
        HttpSensorConfig config = HttpSensor.get().getConfig();

        Set<String> requestHeaderNamesToCapture = config.getRequestHeaderNamesToCapture();

        // A null or empty name set leaves the attachment untouched instead of storing an empty
        // map.
        if ( requestHeaderNamesToCapture == null || requestHeaderNamesToCapture.isEmpty() ) {
            return;
        }

        HttpSensorState.setRequestHeader( attachment, capture( requestHeaderNamesToCapture, entryAccessor ) );
    }

    public static void captureResponseHeaders( AttachmentBuilder attachment, HttpEntryAccessor entryAccessor ) {
        HttpSensorConfig config = HttpSensor.get().getConfig();

        Set<String> responseHeaderNamesToCapture = config.getResponseHeaderNamesToCapture();

        // Same rule as for request headers, applied to the response name set.
        if ( responseHeaderNamesToCapture == null || responseHeaderNamesToCapture.isEmpty() ) {
            return;
        }

        HttpSensorState.setResponseHeader( attachment, capture( responseHeaderNamesToCapture, entryAccessor ) );
    }
    
    public static boolean isHttpBasedProtocol( String protocol ) {
        // Case-insensitive: "HTTPS" counts, while null and other schemes do not.
        return protocol != null && ( protocol.equalsIgnoreCase( "http" ) || protocol.equalsIgnoreCase( "https" ) );
    }
}
