/*
 * Server-side CORBA request interceptor that reads an uplink from incoming requests and records it
 * on the RMI tagging state of the current trace tag. In receive_request_service_contexts, it
 * copies the service context with id Constants.RMI_IIOP_SERVICE_CONTEXT_ID, if present and within
 * bounds, into state.serializedUplinkBlob and sets rmiWireProtocolType to 3. Whichever of
 * send_reply, send_exception or send_other ends the request resets both fields to 0 and null. The
 * store therefore lasts only from the start of a request to its reply.
 */
package org.omg.PortableInterceptor;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.ReferencedByNativeAgent;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiSensor;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiTaggingIntrospectionBase;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiTaggingSensor;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiTaggingState;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.ServiceContext;

/**
 * Interceptor for CORBA on server side.
 */
@ReferencedByNativeAgent
public class RuxitServerRequestInterceptor extends LocalObject implements ServerRequestInterceptor {


	private static final long serialVersionUID = 3904957573210715442L;
	/**
	 * Upper bound in bytes for an accepted context; for example, a 40-byte context is copied,
	 * while a 2000-byte or empty one yields null.
	 */
	private static final int MAX_EXPECTED_TAG_LENGTH = 1024;

	public static byte[] retrieveUplink(ServerRequestInfo ri) {
		try {
			ServiceContext sc = ri.get_request_service_context(Constants.RMI_IIOP_SERVICE_CONTEXT_ID);
			if ((sc != null) && (sc.context_data != null) && (sc.context_data.length > 0) && (sc.context_data.length <= MAX_EXPECTED_TAG_LENGTH)) {
				int length = sc.context_data.length;
				byte[] tag = new byte[length];
				// Returns a separate copy, so the stored blob does not share the array held by the
				// ORB's ServiceContext.
				System.arraycopy(sc.context_data, 0, tag, 0, length);
				return tag;
			}
		} catch (BAD_PARAM un) {
			// request carries no uplink service context
		} catch (Exception e) {
			RmiSensor.get().logException(Logger.LogLevel.WARNING, "IiopServerInterceptor retrieveUplink", e);
		}
		return null;
	}

	 public String name()
	  {
	    return "Rmi Server Interceptor";
	  }

	  public void destroy()
	  {
	  }

	  /**
	   * CORBA calls this before receive_request, so the uplink is on the state before the servant
	   * runs.
	   */
	  public void receive_request_service_contexts(ServerRequestInfo ri)
	  {
	    retrieveUplinkAndStoreOnTraceTag(ri);
	  }

	  public void receive_request(ServerRequestInfo ri)
	  {
	  }

	  public void send_reply(ServerRequestInfo ri)
	  {
	    resetIsServerInfoSet();
	  }

	  public void send_exception(ServerRequestInfo ri)
	  {
	    resetIsServerInfoSet();
	  }

	  public void send_other(ServerRequestInfo ri)
	  {
	    resetIsServerInfoSet();
	  }

	  /**
	   * Reading the uplink and storing it happen only between beginIntrospection and
	   * endIntrospection on the tag.
	   */
	  private void retrieveUplinkAndStoreOnTraceTag(ServerRequestInfo ri)
	  {
		  Logger.traceMethodCall(RmiTaggingSensor.get(), RuxitServerRequestInterceptor.class, "retrieveUplinkAndStoreOnTraceTag");

	    if (null == ri) {
	      return;
	    }

	    String opName = ri.operation();
	    if (DebugFlags.debugRMIIntrospectionJava) {
	      Logger.logDebug("rmi       ", Logger.Padding.INFO, "iiop server interceptor receive_request_service_contexts for operation " + opName);
	    }

	    final TraceTag tag = RmiTaggingIntrospectionBase.checkTagRmiTagging();
	    if (null == tag) {
	      return;
	    }
	    try {
	      // If beginIntrospection fails, this returns, but the finally block still calls
	      // endIntrospection.
	      if (!tag.beginIntrospection()) {
	        return;
	      }

	      byte[] uplinkHandle = retrieveUplink(ri);

	      RmiTaggingState state = RmiTaggingSensor.getState(tag);
	      // Both fields are written even when uplinkHandle is null, so a request without a context
	      // leaves a null blob rather than an older value.
	      state.rmiWireProtocolType = 3;
	      state.serializedUplinkBlob = uplinkHandle;

	      if (DebugFlags.debugRMIIntrospectionJava) {
	        if (null == uplinkHandle) {
	          Logger.logDebug("rmi       ", Logger.Padding.ABORT, "iiop server interceptor no uplink");
	        } else {
	          Logger.logDebug("rmi       ", Logger.Padding.SUCCESS, "iiop server interceptor remember serialzed uplink on state");
	        }
	      }
	    } finally {
	      tag.endIntrospection();
	    }
	  }

	  /**
	   * Clears what retrieveUplinkAndStoreOnTraceTag stored, so no blob stays on the tag's state
	   * after the request ends; it does nothing if there is no tag.
	   */
	  private void resetIsServerInfoSet()
	  {
		  TraceTag tag = RmiTaggingIntrospectionBase.checkTagRmiTagging();
		  if (null == tag) {
			  return;
		  }

		  RmiTaggingState state = RmiTaggingSensor.getState(tag);
		  state.rmiWireProtocolType = 0;
		  state.serializedUplinkBlob = null;
	  }
}
