/*
 * Client-side CORBA request interceptor whose only active callback is send_request, which may
 * attach a sync link to the outgoing request as a service context. The link is added only when
 * there is a trace tag, its sub path has started, and its RMI state shows a nonzero stub depth. In
 * that case the state's wire protocol type is set to IIOP first, and the link bytes are added
 * under Constants.RMI_IIOP_SERVICE_CONTEXT_ID. The reply and exception callbacks do nothing.
 */
package org.omg.PortableInterceptor;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.ReferencedByNativeAgent;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiSensor;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiState;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiTaggingIntrospectionBase;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiTaggingSensor;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.ServiceContext;

/**
 * Interceptor for RMI on client side.
 */
@ReferencedByNativeAgent
public class RuxitClientRequestInterceptor extends LocalObject implements ClientRequestInterceptor {

	private static final long serialVersionUID = 3904957573210715442L;

	/**
	 * A null ri, a missing tag, a sub path that has not started, or a stub depth of zero each
	 * return early and leave the request without a service context.
	 */
	private static void insertSyncLinkAndStoreUplink(ClientRequestInfo ri) {
		Logger.traceMethodCall(RmiTaggingSensor.get(), RuxitClientRequestInterceptor.class, "insertSyncLinkAndStoreUplink");

		if (null == ri) {
			return;
		}

		String opName = ri.operation();
		if (DebugFlags.debugRMIIntrospectionJava) {
			Logger.logDebugF("rmi       ", Logger.Padding.INFO, "client interceptor send_request for operation %s", new Object[]{opName});
		}

		final TraceTag tag = RmiTaggingIntrospectionBase.checkTagRmiTagging();
		if (null == tag) {
			return;
		}

		if (!tag.isSubPathStarted()) {
			if (DebugFlags.debugRMIIntrospectionJava) {
				Logger.logDebugF("rmi       ", Logger.Padding.ABORT, "client interceptor don't send uplink, as not on PurePath", new Object[0]);
			}
			return;
		}

		final RmiState state = RmiSensor.getState(tag);

		// Per the log text, a stub depth of zero means no stub entry was recorded for this tag, so
		// no link is inserted.
		if (0 == state.getStubDepth()) {
			if (DebugFlags.debugRMIIntrospectionJava) {
				Logger.logDebug("rmi       ", Logger.Padding.ABORT, "client interceptor do not insert synclink, as no stubEnter was identified");
			}
			return;
		}

		// if a synclink is attached, the protocol is actually IIOP
		state.setRmiWireProtocolType((byte) Constants.RMI_WIRE_PROTOCOL_TYPE_IIOP);
		// The protocol type has already been set at this point, even if insertSyncLink returns
		// null and no context is added.
		byte[] linkBlob = RmiTaggingIntrospectionBase.insertSyncLink(tag, "RmiIiopInterceptor");
		if (null != linkBlob) {
			storeUplink(linkBlob, ri);
		}
	}


	/**
	 * With replace set to false, CORBA rejects a second context with the same id by raising
	 * BAD_INV_ORDER. That exception, like any other, is caught here and only logged as a warning,
	 * so the request still goes out.
	 */
	public static void storeUplink(byte[] linkBlob, ClientRequestInfo ri) {
		try {
			ServiceContext sc = new ServiceContext(Constants.RMI_IIOP_SERVICE_CONTEXT_ID, linkBlob);
			ri.add_request_service_context(sc, false);
		} catch (Exception e) {
			RmiSensor.get().logException(Logger.LogLevel.WARNING, "IiopClientInterceptor storeUplink", e);
		}
	}



	public String name() {
	   return "Rmi Client Interceptor";
	}


	public void destroy() {}


	public void send_request(ClientRequestInfo ri) {
		insertSyncLinkAndStoreUplink(ri);

	}


	/**
	 * The client side only sends links, so the poll, reply, exception and other callbacks stay
	 * empty.
	 */
	public void send_poll(ClientRequestInfo ri) {}


	public void receive_reply(ClientRequestInfo ri) {}


	public void receive_exception(ClientRequestInfo ri) {}


	public void receive_other(ClientRequestInfo ri) {}


}
