/*
 * Traces a custom service call as one node. AbstractTaggableTracer.start calls
 * createEntryAttachments to write the service method and name into a custom-service attachment
 * keyed by the node serial, and end runs the method exit with no exit attachments. With no uplink,
 * the node opens a fresh subpath when none is running and joins the running one otherwise.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;

public final class CustomServiceTracerImpl extends AbstractTaggableTracer {

	/**
	 * Computed lazily once and shared by all custom service nodes.
	 */
	private final static LazyMethodHash customServiceMethodHash = new LazyMethodHash(CLASSNAME, "Custom Service");

	private final String serviceMethod;
	private final String serviceName;

	public CustomServiceTracerImpl(OneAgentSdkImpl oneAgentSdk, String serviceMethod, String serviceName) {
		super(oneAgentSdk);
		this.serviceMethod = serviceMethod;
		this.serviceName = serviceName;
	}

	@Override
	protected void createEntryAttachments(TraceTag tag, int serial) {
		if (DebugFlags.debugOneAgentSdkJava) {
			Logger.logDebug("sdk-custom", "CustomService");
			Logger.logDebugF("sdk-custom", Logger.Padding.INFO, "serviceMethod=%s", serviceMethod);
			Logger.logDebugF("sdk-custom", Logger.Padding.INFO, "serviceName=%s", serviceName);
		}

		// custom service attachment
		AttachmentBuilder customServiceAttachment = tag.subPath.createNodeAttachment(serial, AttachmentConstants.ATTACHMENT_CUSTOMSERVICE_ID);

		// Fast access is turned off in finally, so a failing setter does not leave the builder in
		// that mode.
		customServiceAttachment.enableFastAccess();
		try {
			customServiceAttachment.setCachedString(AttachmentConstants.CUSTOMSERVICE_SERVICE_METHOD, serviceMethod);
			customServiceAttachment.setCachedString(AttachmentConstants.CUSTOMSERVICE_SERVICE_NAME, serviceName);
		} finally {
			customServiceAttachment.disableFastAccess();
		}
	}

	@Override
	protected boolean notifySubpathAlreadyStarted() {
		// Returning true keeps the node traced inside an already running subpath instead of
		// marking it IGNORED.
		return true;
	}

	@Override
	protected long getMethodHash() {
		return customServiceMethodHash.get();
	}

	@Override
	protected Object getUplink() {
		// No uplink, so a custom service never starts a subpath linked from a caller.
		return null;
	}

	@Override
	protected void createExitAttachments(TraceTag tag, int serial) {
		// ignored
	}

	@Override
	protected SdkSensorBase getSensor() {
		// Its capture flag decides in start whether the node is traced, and its sensor id starts
		// the subpath.
		return CustomSdkServiceSensor.get();
	}

}
