/*
 * Records an SDK-traced outgoing web request as a single attachment on the sensor above. The entry
 * step creates the attachment from the method and URL and adds the request headers. The exit step
 * adds the status code and response headers to that same attachment. createEntryAttachments must
 * therefore run before createExitAttachments, because exit reads the field that entry sets. The
 * tag getters expose the tags cached in the base class, so the caller can send them with the
 * request.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.http.HttpSensorState;

import java.net.URL;

public final class OutgoingWebRequestTracerImpl extends AbstractWebRequestTracer implements OutgoingTaggable {

	/**
	 * Static and lazy, so every tracer instance shares one method hash for this fixed name pair.
	 */
	private static final LazyMethodHash outgoingWebRequestMethodHash = new LazyMethodHash("OneAgent SDK",
			"Outgoing web request");

	/**
	 * Set only in createEntryAttachments and reused at exit, so exit depends on entry having run
	 * first.
	 */
	private AttachmentBuilder outgoingWebRequestAttachment;

	private final URL javaUrl;

	OutgoingWebRequestTracerImpl(OneAgentSdkImpl adkImpl, URL url, String method) {
		super(adkImpl, method);
		javaUrl = url;
	}

	@Override
	protected void createEntryAttachments(TraceTag tag, int serial) {
		// Header values are written with the configured web-request truncation limit.
		int truncationLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
		outgoingWebRequestAttachment = HttpSensorState.createAttachment(OutgoingWebRequestSensor.get(),
				tag.subPath.getSubPathRef(), serial, method, javaUrl);
		// attachment key 8: request headers
		outgoingWebRequestAttachment.setMultiMap(AttachmentConstants.CLIENT_WEB_REQUEST_REQUEST_HEADER, requestHeaders, truncationLimit);
	}

	@Override
	protected void createExitAttachments(TraceTag tag, int serial) {
		int truncationLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
		// Fast access is enabled only around the exit writes; the finally block turns it off even
		// if a write throws.
		outgoingWebRequestAttachment.enableFastAccess();
		try {
			// A status code of -1 is never written, so in that case the attachment has no
			// response-code entry.
			if (getStatusCode() != -1) {
				// attachment key 3: status code
				outgoingWebRequestAttachment.setInt(AttachmentConstants.CLIENT_WEB_REQUEST_RESPONSECODE, getStatusCode());
			}
			// attachment key 9: response headers
			outgoingWebRequestAttachment.setMultiMap(AttachmentConstants.CLIENT_WEB_REQUEST_RESPONSE_HEADER, responseHeaders,
					truncationLimit);
		} finally {
			outgoingWebRequestAttachment.disableFastAccess();
		}
	}

	@Override
	protected Object getUplink() {
		// no uplink needed for outgoing web requests
		return null;
	}

	@Override
	protected boolean notifySubpathAlreadyStarted() {
		// Reports the subpath as already started.
		return true;
	}

	@Override
	protected long getMethodHash() {
		return outgoingWebRequestMethodHash.get();
	}

	/**
	 * Returns the cached string tag to be sent along with this outgoing web
	 * request.
	 */
	public String getDynatraceStringTag() {
		return super.getCachedOutgoingTaggableStringTag();
	}

	/**
	 * Returns the cached byte tag to be sent along with this outgoing web
	 * request.
	 */
	public byte[] getDynatraceByteTag() {
		return super.getCachedOutgoingTaggableByteTag();
	}

	@Override
	public SdkSensorBase getSensor() {
		return OutgoingWebRequestSensor.get();
	}
}
