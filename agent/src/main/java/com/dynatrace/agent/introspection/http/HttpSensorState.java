/*
 * Per-tag state of the HTTP client sensor, plus static helpers that write a client web-request
 * node attachment. A sensor calls reset, then createAttachment to record method, URI, query, host
 * and port on the tag's sub-path. The instance keeps that attachment, so later setResponseCode,
 * setRequestHeader and setResponseHeader calls write into the same node until clearAttachment
 * drops it. The static overloads do the same work on an attachment passed in by the caller. Other
 * introspection code reads and writes the public fields directly.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

import java.net.URL;
import java.util.List;
import java.util.Map;

public final class HttpSensorState extends SensorState {

    public final EntryPointTracker clientEntryTracker = new EntryPointTracker();
    public final EntryPointTracker nestedClientEntryTracker = new EntryPointTracker();
    public DistributedTracingHeaders serializedLink;
    public boolean insideHttpCodecWriteRequestHeaders;
    public AsyncApiCall asyncApiCall;
    public Object future;

    public boolean insideWebFluxClientExchangeFunction;

    // private part
    private boolean suppressedByURIFilter;
    /**
     * Target of the instance setters. createAttachment or setAttachment sets it, and it stays
     * until clearAttachment, because reset does not touch it.
     */
    private AttachmentBuilder attachment;

    /**
     * Clears only the URI-filter suppression flag and the async call. The entry trackers,
     * serialized link, future, boolean flags and attachment keep their values.
     */
    public void reset() {
        suppressedByURIFilter = false;
        asyncApiCall = null;
    }

    public boolean isSuppressedByURIFilter() {
        return suppressedByURIFilter;
    }

    public void setSuppressedByURIFilter(final boolean suppressedByURIFilter) {
        this.suppressedByURIFilter = suppressedByURIFilter;
    }

    /**
     * Returns without touching the stored attachment when the sub-path has not started, so a
     * previously stored attachment stays in place.
     */
    public void createAttachment(final TraceTag tag, final int serialNo, final String method, final URL url) {
        if (!tag.isSubPathStarted()) {
            // if root-sub-path is not started, skip creation of attachment
            return;
        }
        attachment = createAttachment(tag.subPath.getSubPathRef(), serialNo, method, url);
    }

    /**
     * Uses the sensor from HttpSensor.get() for the debug-logging checks and prefix.
     */
    public static AttachmentBuilder createAttachment(
        final SubPathReference subPath,
        final int serialNo,
        final String method,
        final URL url) {
        return createAttachment(HttpSensor.get(), subPath, serialNo, method, url);
    }

    /**
     * Creates the HTTP client node attachment with method, uri, query, host and port of the given request.
     */
    public static AttachmentBuilder createAttachment(
        final Sensor sensor,
        final SubPathReference subPath,
        final int serialNo,
        final String method,
        final URL url) {
        final String fullUri = url.toString();
        // Extract uri without query parameters, important for Agents that have uri filtering.
        final int startQueryIndex = fullUri.indexOf('?');
        String uri = fullUri;
        if (startQueryIndex > 0) {
            uri = uri.substring(0, startQueryIndex);
        }

        // Obtain query directly from URL to decouple query string from uri.
        final String query = url.getQuery();
        final String hostName = url.getHost();
        int portNo = url.getPort();
        if (portNo == -1) {
            portNo = url.getDefaultPort();
        }

        if (sensor.isDebug()) {
            Logger.logDebug(
                sensor.getLoggingPrefix(),
                Logger.Padding.SUCCESS,
                "Captured method " + method);
            Logger.logDebug(
                sensor.getLoggingPrefix(),
                Logger.Padding.SUCCESS,
                "Captured uri " + uri);
            Logger.logDebug(
                sensor.getLoggingPrefix(),
                Logger.Padding.SUCCESS,
                "Captured query " + query);
            Logger.logDebug(
                sensor.getLoggingPrefix(),
                Logger.Padding.SUCCESS,
                "Captured hostName " + hostName);
            Logger.logDebug(
                sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Captured portNo " + portNo);
        }

        // Method, URI and query are truncated to this limit; host name and port are written
        // without it.
        final int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();

        // create and write attachment
        final AttachmentBuilder attachment =
            subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_CLIENT_WEBREQUEST_ID);

        // cache the node for subsequent setXXX calls
        attachment.enableFastAccess();

        // The finally block turns fast access off even if one of the setters throws.
        try {
            // set the fields
            attachment.setCachedString(AttachmentConstants.CLIENT_WEB_REQUEST_METHOD, method, stringLimit);
            attachment.setCachedString(AttachmentConstants.CLIENT_WEB_REQUEST_URI, uri, stringLimit);
            attachment.setCachedString(AttachmentConstants.CLIENT_WEB_REQUEST_QUERY, query, stringLimit);
            attachment.setHostname(AttachmentConstants.CLIENT_WEB_REQUEST_HOSTNAME, hostName);
            attachment.setInt(AttachmentConstants.CLIENT_WEB_REQUEST_PORTNO, portNo);
        } finally {
            // clear the node cache
            attachment.disableFastAccess();
        }

        return attachment;
    }

    /**
     * Writes into the attachment stored by createAttachment or setAttachment.
     */
    public void setResponseCode(final int responseCode) {
        setResponseCode(attachment, responseCode);
    }

    /**
     * The debug flag only controls logging; the response code is written either way.
     */
    public static void setResponseCode(final AttachmentBuilder attachment, final int responseCode) {
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug(
                "httpclient",
                Logger.Padding.SUCCESS,
                "Captured response code " + responseCode);
        }

        attachment.setInt(AttachmentConstants.CLIENT_WEB_REQUEST_RESPONSECODE, responseCode);
    }

    public void setAttachment(final AttachmentBuilder attachment) {
        this.attachment = attachment;
    }

    public void clearAttachment() {
        this.attachment = null;
    }

    public void setRequestHeader(final Map<String, List<String>> requestHeader) {
        setRequestHeader(attachment, requestHeader);
    }

    public void setResponseHeader(final Map<String, List<String>> responseHeader) {
        setResponseHeader(attachment, responseHeader);
    }

    /**
     * Writes nothing when the attachment is null or the header map is null or empty.
     */
    public static void setRequestHeader(final AttachmentBuilder attachment, final Map<String, List<String>> requestHeader) {
        if (attachment != null) {
            if (requestHeader != null && !requestHeader.isEmpty()) {
                if (DebugFlags.debugHttpTaggingJava) {
                    Logger.logDebug(
                        "httpclient",
                        Logger.Padding.SUCCESS,
                        "Captured requestHeader " + requestHeader);
                }
                attachment.setMultiMap(AttachmentConstants.CLIENT_WEB_REQUEST_REQUEST_HEADER, (Map) requestHeader);
            }
        }
    }

    /**
     * Same guards as setRequestHeader, but writes under the response-header key.
     */
    public static void setResponseHeader(final AttachmentBuilder attachment, final Map<String, List<String>> responseHeader) {
        if (attachment != null) {
            if (responseHeader != null && !responseHeader.isEmpty()) {
                if (DebugFlags.debugHttpTaggingJava) {
                    Logger.logDebug(
                        "httpclient",
                        Logger.Padding.SUCCESS,
                        "Captured responseHeader " + responseHeader);
                }
                attachment.setMultiMap(AttachmentConstants.CLIENT_WEB_REQUEST_RESPONSE_HEADER, (Map) responseHeader);
            }
        }
    }
}
