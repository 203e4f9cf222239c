/*
 * Reads a beacon's POST body once and keeps the bytes together with the cause, if any, reported
 * when reading stopped. read never throws. A missing input stream or any error leaves the body
 * null, and an InputStreamConsumptionException supplies its consumption cause. The byte-array
 * accessors then present a null body as empty.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.DetectedApplication;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.introspection.uem.utils.InputStreamConsumptionException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class BeaconPayload {

	private final byte[] postBody;
	private final InputStreamConsumptionException.ConsumptionCause inputStreamConsumptionCause;
	
    private BeaconPayload(byte[] postBody, InputStreamConsumptionException.ConsumptionCause inputStreamConsumptionCause) {
		super();
		this.postBody = postBody;
		this.inputStreamConsumptionCause = inputStreamConsumptionCause;
	}

	public static BeaconPayload read(UemServletRequestWrapperInterface request, DetectedApplication detectedApplication, boolean debug) {
    	// Takes the size limit from the detected application's configuration and delegates to the
    	// overload below.
    	return read(request, detectedApplication.getApplicationConfiguration().maxBeaconSize, debug);
    }
	
	public static BeaconPayload read(UemServletRequestWrapperInterface request, long maxBeaconSize, boolean debug) {
		byte[] data = null;
		InputStreamConsumptionException.ConsumptionCause cause = null;
        try {
            String contentTypeName = request.getRequestContentType();

            // A missing Content-Type, or one not starting with text/, is replaced by text/plain.
            if ((contentTypeName == null) || !contentTypeName.startsWith("text/")) {
                // ignore invalid Content-Types
                contentTypeName = "text/plain";
            }

            InputStream inputStream = request.getRequestInputStream();

            if (inputStream == null) {
                Logger.log(Logger.LogLevel.WARNING, "uem       ", "Internal error while reading beacon POST body: No input stream in the request");
            } else {
            	// Reads at most maxBeaconSize, passing the request itself to
            	// IOUtils.consumeInputStream.
            	data = IOUtils.consumeInputStream(request, debug, maxBeaconSize);
            }
        }
        catch(InputStreamConsumptionException iscex) {
        	// The consumption cause is kept for callers, while the body stays null.
        	cause = iscex.getConsumptionCause();
        } catch (Exception ex) {
            // Any other error leaves both body and cause null and is logged only in debug mode.
            if (debug) {
                Logger.logDebugF("uem       ", "Internal error while reading beacon POST body: '%s' - %s", ex.getMessage(), ex.getClass().getName());
            }
        }
        return new BeaconPayload(data, cause);
	}
	
	public byte[] getPostBody() {
		// A missing body is returned as a new empty array rather than null.
		return postBody == null ? new byte[0] : postBody;
	}
	
	public boolean hasPostBody() {
		// False both for a missing body and for a zero-length body.
		return postBody != null && postBody.length > 0;
	}
	
	public String getPostBodyAsString() {
		try {
			// UTF-8 is a charset every JVM must support, so the empty-string branch is not
			// expected to be reached.
			return new String(postBody, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Null unless reading ended with an InputStreamConsumptionException.
	 */
	public InputStreamConsumptionException.ConsumptionCause getConsumptionCause() {
		return inputStreamConsumptionCause;
	}
	
}
