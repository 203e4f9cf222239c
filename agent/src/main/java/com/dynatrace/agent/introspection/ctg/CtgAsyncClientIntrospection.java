/*
 * Tracks an asynchronous gateway request from the point its link is inserted until its results
 * arrive on a callback. FlowInsertLink creates an async call for an interesting request, fills its
 * request attachment, starts it and stores it in a static map keyed by the request object.
 * writeTagToSocket looks that call up and writes its serialized link into the outgoing buffer.
 * CallbackableSetResultsEnter removes it, fills the response attachment, ends it and starts a
 * sub-path. The map is shared across threads and guarded by synchronizing on itself.
 * FlowInsertLink must run first for a request object, or the other two find nothing and do
 * nothing.
 */
package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.AsyncApiCallLinkAsBlob;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnum;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.WeakIdentityHashMap;

import java.io.ByteArrayOutputStream;

public final class CtgAsyncClientIntrospection {
	
	/**
	 * Supplies the method id given to every async call created here.
	 */
	public static final LazyMethodHash ASYNC_METHODHASH = new LazyMethodHash("", "CTG");
	
	/**
	 * Adds nothing beyond its constructor; it only gives the map's values their own type.
	 */
	private static class AsyncCtgApiCall extends AsyncApiCallLinkAsBlob {
		public AsyncCtgApiCall(Sensor parent, long methodId) {
			super(parent, methodId);
		}
	}

	/**
	 * Entries are put on the thread that inserts the link and removed on the callback thread, so
	 * every access synchronizes on MAP.
	 */
	private static final WeakIdentityHashMap<Object, AsyncCtgApiCall> MAP = new WeakIdentityHashMap<Object, AsyncCtgApiCall>();

	public void FlowInsertLink(TraceTag tag, final int serialNo, final Object gatewayRequest) {
		
		if (DebugFlags.debugCTGIntrospectionJava) {
			Logger.logDebug(
				"ctg       ",
				Logger.Padding.INFO,
				"gatewayRequest: " + Reflection.getObjectId(gatewayRequest));
		}
		
		// Uninteresting requests get no map entry, so the later socket write and callback for them
		// do nothing.
		if (!CtgUtil.isInterestingRequest(gatewayRequest)) {
			return;
		}
		
		final AsyncCtgApiCall asyncCall = new AsyncCtgApiCall(CtgSensor.get(), ASYNC_METHODHASH.get());
		// If prepare fails, nothing is stored and the request stays untraced.
		if (asyncCall.prepare(tag)) {
			// The factory is invoked only if fillRequestAttachment needs a node; it uses the async
			// call's synthetic path and serial number, not the tag's.
			CtgUtil.fillRequestAttachment(gatewayRequest, false, new CtgUtil.AttachmentFactory() {
				@Override
				public AttachmentBuilder create() {
					ProtobufEnum sds = ProtobufEnums.CTG_REQUEST_ATTACHMENT_SDS_VERSION.CLIENT_V1;
					return asyncCall.getSyntheticPath().createNodeAttachment(asyncCall.getSerialNo(), AttachmentConstants.ATTACHMENT_CTG_REQUEST_ID, sds);
				}
			});
			// Started before it is published in the map, so a callback that finds the entry can
			// always end it.
			asyncCall.start();
			synchronized (MAP) {
				MAP.put(gatewayRequest, asyncCall);
			} //synchronized
		} 
	}

	/**
	 * Reads without removing, so the entry survives for the callback.
	 */
	public void writeTagToSocket(int serialNo, ByteArrayOutputStream ctgInternalOut, int serverInstrumentationMode, Object gatewayRequest) {
		if (DebugFlags.debugCTGIntrospectionJava) {
			Logger.logDebug(
				"ctg       ",
				Logger.Padding.INFO,
				"gatewayRequest: " + Reflection.getObjectId(gatewayRequest));
		}
		AsyncCtgApiCall asyncCall;
		synchronized (MAP) {
			asyncCall = MAP.get(gatewayRequest);
		} //synchronized
		// With no buffer or no stored call, nothing is written.
		if ((ctgInternalOut != null) && (asyncCall != null)) {
			byte[] link = asyncCall.getSerializedLinkToServer();
			if (link != null) {
				CtgUtil.writeTagToSocket(ctgInternalOut, serverInstrumentationMode, link);
			} else if (DebugFlags.debugCTGIntrospectionJava) {
				Logger.logDebug(
					"ctg       ",
					Logger.Padding.ABORT,
					"createSerializedLink returned null, not writing tag magic");
			}
		}
	}

	public IntrospectionResult CallbackableSetResultsEnter(TraceTag tag, final int serialNo, final Object gatewayRequest) {
		if (DebugFlags.debugCTGIntrospectionJava) {
			Logger.logDebug(
				"ctg       ",
				Logger.Padding.INFO,
				"gatewayRequest: " + Reflection.getObjectId(gatewayRequest));
		}

		final AsyncCtgApiCall asyncCall;
		synchronized (MAP) {
			// Removing the entry ends each async call at most once; a second callback for the same
			// request finds null and returns OFF.
			asyncCall = MAP.remove(gatewayRequest);
		} //synchronized
		if (asyncCall == null) {
			if (DebugFlags.debugCTGIntrospectionJava) {
				Logger.logDebug(
					"ctg       ",
					Logger.Padding.ABORT,
					"Skip: asyncApi is null");
			}
			return IntrospectionResult.OFF;
		}

		CtgUtil.fillResponseAttachment(gatewayRequest, false, new CtgUtil.AttachmentFactory() {
			@Override
			public AttachmentBuilder create() {
				return asyncCall.getSyntheticPath().createNodeAttachment(asyncCall.getSerialNo(), AttachmentConstants.ATTACHMENT_CTG_RESPONSE_ID);
			}
		});

		// The async node is ended first, then tracing continues on the callback's tag; ON only
		// when startSubPath succeeds.
		asyncCall.end();
		return asyncCall.startSubPath(tag, serialNo) ? 	IntrospectionResult.ON : IntrospectionResult.OFF;
	}

}
