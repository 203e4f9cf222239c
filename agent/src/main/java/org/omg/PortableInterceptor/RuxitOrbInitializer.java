package org.omg.PortableInterceptor;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.ReferencedByNativeAgent;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiSensor;

import org.omg.CORBA.LocalObject;

/**
 * Initializer for the RMI sensor part in the RMI java agent. The initializer registers the server and client interceptors, used to retrieve and insert uplinks.
 */
@ReferencedByNativeAgent
public class RuxitOrbInitializer extends LocalObject implements ORBInitializer {

	private static final long serialVersionUID = 3904957573210715442L;

	public void pre_init(ORBInitInfo info) {
		
	}


	/**
	 * Interceptors must be registered in post_init; any failure is logged so ORB start-up still
	 * goes on.
	 */
	public void post_init(ORBInitInfo info) {
		try {
			info.add_server_request_interceptor(new RuxitServerRequestInterceptor());
			info.add_client_request_interceptor(new RuxitClientRequestInterceptor());

			if (DebugFlags.debugRMIIntrospectionJava) {
				Logger.logDebug("rmi       ", "RuxitOrbInitializer: added server and client request interceptors");
			}
		} catch (Exception e) {
			RmiSensor.get().logException(Logger.LogLevel.WARNING, "Caught exception in post_init", e);
		}
	}

}
