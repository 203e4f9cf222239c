package com.dynatrace.agent.introspection.itra;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.util.StringUtils;

/**
 * This Helper writes the request attachment information for IMS tracers.
 */
public class IMSRequestAttachmentHelper {
    private IMSRequestAttachmentHelper() {
    }

    /**
     * Creates an IMS request attachment.
     * Empty names are written as unavailable, a missing or non-positive port
     * and negative int values are left out.
     *
     * @param sensor The sensor for which the attachments should be created.
     * @param attachment The request attachment to fill.
     * @param dataStoreName The data storename, relevant for all ims tracers.
     * @param hostname The hostname, relevant item for all ims tracers.
     * @param portNo The portNo, relevant item for all ims tracers.
     * @param interactionVerb Interaction Verb, which type of direction is used. Could be -1, if not relevant.
     * @param commitMode commitMode, which type of direction is used. Could be -1, if not relevant.
     * @param syncLevel syncLevel, which type of direction is used. Could be -1, if not relevant.
     */
    public static void createImsResourceRequestAttachment(
            Sensor sensor,
            AttachmentBuilder attachment,
            String dataStoreName,
            String hostname,
            Integer portNo,
            int interactionVerb,
            int commitMode,
            int syncLevel
    ) {

        // All values are logged before any filtering, so the log shows -1 and nulls that the
        // attachment itself omits.
        if (sensor.isDebug()) {
            Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, "create attachment ImsTransactionRequest");
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "    dataStoreName=%s", dataStoreName);
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "    hostname=%s, port=%d", hostname, portNo);
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "    interactionVerb=%d", interactionVerb);
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "    commitMode=%d", commitMode);
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "    syncLevel=%d", syncLevel);
        }

        // Paired with disableFastAccess in finally so the builder leaves fast access even if a
        // setter throws.
        attachment.enableFastAccess();
        try {

            //fill request link structure

            if (!StringUtils.isNullOrEmpty(dataStoreName)) {
                // Field ids 1 to 6 are the attachment's field numbers; changing them changes what
                // the receiver reads.
                attachment.setCachedString(AttachmentConstants.IMS_TRANSACTION_REQUEST_FIELD_DATASTORENAME, dataStoreName);
            } else {
                // Null and empty strings both become an explicit "unavailable" marker, unlike the
                // ints which are omitted.
                attachment.setUnavailableString(AttachmentConstants.IMS_TRANSACTION_REQUEST_FIELD_DATASTORENAME);
            }

            if (!StringUtils.isNullOrEmpty(hostname)) {
                attachment.setCachedString(AttachmentConstants.IMS_TRANSACTION_REQUEST_FIELD_HOSTNAME, hostname);
            } else {
                attachment.setUnavailableString(AttachmentConstants.IMS_TRANSACTION_REQUEST_FIELD_HOSTNAME);
            }

            // The boxed port may be null; zero and negative ports are omitted, covering the -1
            // default from the resource adapter.
            if (portNo != null && portNo > 0) {
                attachment.setInt(AttachmentConstants.IMS_TRANSACTION_REQUEST_FIELD_PORTNO, portNo);
            }

            skipIntIfNegative(attachment, AttachmentConstants.IMS_TRANSACTION_REQUEST_FIELD_INTERACTION_VERB, interactionVerb);
            skipIntIfNegative(attachment, AttachmentConstants.IMS_TRANSACTION_REQUEST_FIELD_COMMIT_MODE, commitMode);
            skipIntIfNegative(attachment, AttachmentConstants.IMS_TRANSACTION_REQUEST_FIELD_SYNC_LEVEL, syncLevel);
        } finally {
            attachment.disableFastAccess();
        }
    }

    /**
     * -1 is the "not relevant" convention; any value 0 or above, including 0, is written.
     */
    private static void skipIntIfNegative(AttachmentBuilder attachment, short field, int value) {
        if (value >= 0) {
            attachment.setInt(field, value);
        }
    }
}
