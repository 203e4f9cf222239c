/*
 * Fills webservice client attachments on the trace tag's sub path. Endpoint and operation name can
 * be written straight away through static createAttachment, or later through
 * setEndpointAndOperationName on an attachment made empty by createEmptyAttachment. An endpoint
 * that parses as a URL also gives hostname and port; missing values are stored as unavailable
 * strings.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

import java.net.MalformedURLException;
import java.net.URL;

final class WebServiceClientState extends SensorState {
    public final EntryPointTracker entryPointTracker = new EntryPointTracker();
    /**
     * Stays null until createEmptyAttachment; clearAttachment resets it, so the next
     * createEmptyAttachment call makes a fresh node attachment.
     */
    private AttachmentBuilder attachment = null;

    private static AttachmentBuilder createAttachmentInternal(TraceTag tag, int serialNumber) {
        return tag.subPath.createNodeAttachment(serialNumber, AttachmentConstants.ATTACHMENT_WEBSERVICECLIENT_ID);
    }

    public static void createAttachment(TraceTag tag, int serialNumber, String endpoint, String operationName) {
        AttachmentBuilder attachment = createAttachmentInternal(tag, serialNumber);
        setEndpointAndOperationNameInternal(attachment, endpoint, operationName);
    }

    /**
     * Same as the other overload, except that the operation name is always recorded as
     * unavailable.
     */
    public static void createAttachment(TraceTag tag, int serialNumber, String endpoint) {
        AttachmentBuilder attachment = createAttachmentInternal(tag, serialNumber);
        setEndpointAndOperationNameInternal(attachment, endpoint, null);
    }
    
    private static void setEndpointAndOperationNameInternal(AttachmentBuilder attachment, String newEndpoint, String newOperationName){
        if (DebugFlags.debugWebserviceIntrospectionJava) {
    
            Logger.logDebug("webservice", Logger.Padding.INFO, "endpoint name: " + newEndpoint );
            Logger.logDebug("webservice", Logger.Padding.INFO, "operation name: " + newOperationName);
        }
        setEndpointInternal(attachment, newEndpoint);
        setOperationNameInternal(attachment, newOperationName);
    }

    private static void setEndpointInternal(AttachmentBuilder attachment, String newEndpoint) {
        // first set host & port information
        if (newEndpoint != null) {
            try {
                URL url = new URL(newEndpoint);
                attachment.setHostname(AttachmentConstants.WEBSERVICECLIENT_HOSTNAME, url.getHost().toLowerCase());
                int port = url.getPort();
                // getPort returns -1 when the URL names no port, so the scheme's default port is
                // used instead.
                if (port == -1) {
                    port = url.getDefaultPort();
                }
                attachment.setInt(AttachmentConstants.WEBSERVICECLIENT_PORTNO, port);
            } catch (MalformedURLException e) {
                // cannot parse endpoint as URL, so we cannot determine host & port
            }
        }

        // then set endpoint URL itself
        if (newEndpoint != null) {
            attachment.setCachedString(AttachmentConstants.WEBSERVICECLIENT_ENDPOINT, newEndpoint);
        } else {
            attachment.setUnavailableString(AttachmentConstants.WEBSERVICECLIENT_ENDPOINT);
        }
    }
    private static void setOperationNameInternal(AttachmentBuilder attachment, String newOperationName) {
        // then set operation name
        if (newOperationName != null) {
            attachment.setCachedString(AttachmentConstants.WEBSERVICECLIENT_OPERATIONNAME, newOperationName);
        } else {
            attachment.setUnavailableString(AttachmentConstants.WEBSERVICECLIENT_OPERATIONNAME);
        }
    }

    public boolean hasAttachment() {
        return attachment != null;
    }

    public void clearAttachment() {
        attachment = null;
    }

    // this creates a client attachment with no attachment field set
    public void createEmptyAttachment(TraceTag tag, int serialNumber) {
        // A second call keeps the existing attachment instead of replacing it.
        if (attachment == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.INFO, "create empty client attachment");
            }
            attachment = createAttachmentInternal(tag, serialNumber);
        }
    }

    public void setEndpointAndOperationName(String newEndpoint, String newOperationName) {
        // Precondition: createEmptyAttachment must have run first for this state.
        if (attachment == null) {
            throw new IllegalStateException("no attachment was created");
        }
        setEndpointAndOperationNameInternal(attachment, newEndpoint, newOperationName);
    }
}
