/*
 * Records Thrift calls as node attachments on a trace tag's subpath and carries a serialized link
 * from the client call to the server call. On the client side, ClientNodeEnter makes sure a
 * subpath exists. It resolves the remote host and port from the service client's transport and
 * writes service, method, host and port into a client attachment.
 * ClientInsertLinkAndSaveLinkToField then stores a serialized sync link in a field of the
 * arguments object. On the server side, ServerNodeEnter takes that string to start a subpath with
 * an uplink. Host and port lookups are cached in the per-tag ThriftSensorState, and
 * isFirstException is kept across all calls on one instance.
 */
package com.dynatrace.agent.introspection.thrift;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.InetAddressUtil;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;

/** Thrift introspection */
public final class ThriftIntrospection {
	
	/**
	 * Sensor id handed to insertSyncLinkAndGetString when the client inserts a link.
	 */
	private final static int SENSOR_ID_THRIFT_THRIFT = 9;
	private final static String LOGGING_PREFIX = "thrift    ";
	
	/**
	 * Field looked up reflectively on the Thrift arguments object; if the class has no such field,
	 * no link is inserted or stored.
	 */
	private final static String FIELD_SERIALIZED_LINK = "dynatraceSerializedLink";

	/**
	 * Returns OFF without creating an attachment when the call is skipped or no subpath can be
	 * ensured, and ON once the client attachment is written.
	 */
	public IntrospectionResult ClientNodeEnter(TraceTag tag, int serialNo, String serviceName, String methodName, Object serviceClient, boolean isCassandra) {
		if (DebugFlags.debugThriftIntrospectionJava) {
			Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "Service name: " + serviceName + ", method name: " + methodName);
		}

		// This check has to come before ensureSubPathIsStarted, so a Cassandra call outside an
		// existing subpath is skipped instead of starting a new one.
		if (isCassandra && !tag.isSubPathStarted()) {
			// for cassandra, only introspect when a subpath has already been started
			if (DebugFlags.debugThriftIntrospectionJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Skip (cassandra and no subpath started)");
			}
			return IntrospectionResult.OFF;
		}
		
		if (!tag.ensureSubPathIsStarted(ThriftSensor.get(), serialNo)) {
			return IntrospectionResult.OFF;
		}
				
		// The per-tag state holds the host/port cache, so repeated calls on the same service
		// client skip the reflective transport walk.
		ThriftSensorState state = ThriftSensor.getState(tag);
		ThriftSensorState.HostNameAndPort hostNameAndPort = determineHostAndPort(state, serviceClient);

		AttachmentBuilder att = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_THRIFT_CLIENT_ID);
		
		// Fast access is enabled only around the four writes; the finally block turns it off again
		// even if a setter throws.
		att.enableFastAccess();
		try {
			// values for key: 0,1,2,3
			att.setCachedString(AttachmentConstants.THRIFT_CLIENT_SERVICE_NAME, serviceName);
			att.setCachedString(AttachmentConstants.THRIFT_CLIENT_METHOD_NAME, methodName);
			// When the transport could not be resolved, this writes an empty host name and port 0.
			att.setHostname(AttachmentConstants.THRIFT_CLIENT_HOST_NAME, hostNameAndPort.hostName);
			att.setInt(AttachmentConstants.THRIFT_CLIENT_PORT, hostNameAndPort.port);
		} finally {
			att.disableFastAccess();
		}
		
		if (DebugFlags.debugThriftIntrospectionJava) {
			Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "Created ThriftClientAttachment");
		}
		
		return IntrospectionResult.ON;
	}
		
	/**
	 * On a cache miss, follows getOutputProtocol, then getTransport, unwraps one framed layer, and
	 * reads host and port from a TSocket or THttpClient; any null along the way leaves the
	 * defaults "" and 0.
	 */
	private ThriftSensorState.HostNameAndPort determineHostAndPort(ThriftSensorState state, Object serviceClient) {
		// do we already have the host name and port for that service client
		ThriftSensorState.HostNameAndPort hostNameAndPort = state.transportInfo.get(serviceClient);
		
		if (hostNameAndPort == null) {
			String hostName = "";
			int port = 0;
			Object outputProtocol = Reflection.getPropertyValue(serviceClient, "getOutputProtocol");
			if (outputProtocol != null) {
				Object transport = Reflection.getPropertyValue(outputProtocol, "getTransport");
				if (transport != null) {
					String transportClassName = transport.getClass().getName();
					
					// unwrap framed transports to reach the underlying transport
					if ("org.apache.thrift.transport.TFramedTransport".equals(transportClassName)) {
						transport = Reflection.getFieldValue(transport, "transport_");
						if (transport != null) {
							transportClassName = transport.getClass().getName();
						}
					} else if ("org.apache.thrift.transport.TFastFramedTransport".equals(transportClassName)) {
						transport = Reflection.getFieldValue(transport, "underlying");
						if (transport != null) {
							transportClassName = transport.getClass().getName();
						}
					}
					
					// get host name and port
					if ("org.apache.thrift.transport.TSocket".equals(transportClassName)) {
						// A connected socket is preferred and gives the remote address without a
						// DNS lookup; if it is null, the host_ and port_ fields are read instead.
						Socket socket = (Socket)Reflection.getFieldValue(transport, "socket_");
						if (socket != null) {
							hostName = InetAddressUtil.getHostnameNoDNSLookup(socket.getInetAddress());
							port = socket.getPort();
						} else {
							hostName = (String)Reflection.getFieldValue(transport, "host_");
							// The fallback 0 is passed for port_ before the Integer is unboxed.
							port = (Integer)Reflection.getFieldValue(transport, "port_", 0);
						}
						
						if (DebugFlags.debugThriftIntrospectionJava) {
							Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "Using host name and port from object of class TSocket");
							Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "hostName = " + hostName);
							Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "port = " + port);
						}
					} else if ("org.apache.thrift.transport.THttpClient".equals(transportClassName)) {
						URL url = (URL)Reflection.getFieldValue(transport, "url_");
						if (url != null) {
							hostName = url.getHost();
							port = url.getPort();
							if (port == -1) {
								port = url.getDefaultPort();
							}
							
							if (DebugFlags.debugThriftIntrospectionJava) {
								Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "Using host name and port from object of class THttpClient");
								Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "hostName = " + hostName);
								Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "port = " + port);
							}
						}						
					} else {
						if (DebugFlags.debugThriftIntrospectionJava) {
							Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Cannot determine hostname and port. Transport class: " + transportClassName);
						}
					}
				}
			}
						
			// Even an unresolved "" and 0 result is cached, so a failed lookup is not retried for
			// that client while its map entry lives; WeakHashMap keys let the entry go once the
			// client is garbage-collected.
			hostNameAndPort = new ThriftSensorState.HostNameAndPort(hostName, port);
			state.transportInfo.put(serviceClient, hostNameAndPort);
		}
		return hostNameAndPort;
	}
	
	/**
	 * The field is looked up before the link is inserted, so no link is created when there is
	 * nowhere to store it. Exceptions from Field.set propagate to the caller.
	 */
	public void ClientInsertLinkAndSaveLinkToField(TraceTag tag, Object arguments) throws Exception {
		if (arguments == null) return;
		
		Field serializedLinkField = Reflection.findField(arguments.getClass(), FIELD_SERIALIZED_LINK);
		if (serializedLinkField == null) {
			if (DebugFlags.debugThriftIntrospectionJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Field for serialized link does not exist");
			}
			return;
		}
		
		String serializedLink = tag.insertSyncLinkAndGetString(SENSOR_ID_THRIFT_THRIFT);
		// If no link string is produced, the field keeps its previous value.
		if (serializedLink == null) return;
		serializedLinkField.set(arguments, serializedLink);
		
		if (DebugFlags.debugThriftIntrospectionJava) {
			Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "Stored serialized link to field");
		}
	}
	
	/**
	 * Starts or reuses a subpath linked to the client through serializedLink. Unlike the client
	 * attachment, the server attachment carries only service and method names and is written
	 * without fast access.
	 */
	public IntrospectionResult ServerNodeEnter(TraceTag tag, int serialNo, String serializedLink, String serviceName, String methodName) {
		if (DebugFlags.debugThriftIntrospectionJava) {
			Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "Service name: " + serviceName + ", method name: " + methodName);
		}
		
		// start a subpath if we don't already have one, linking to the client through the serialized link
		if (!tag.ensureSubPathWithUplinkIsStarted(ThriftSensor.get(), serialNo, serializedLink)) {
			return IntrospectionResult.OFF;
		}
		
		AttachmentBuilder att = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_THRIFT_SERVER_ID);
		att.setCachedString(AttachmentConstants.THRIFT_SERVER_SERVICE_NAME, serviceName);
		att.setCachedString(AttachmentConstants.THRIFT_SERVER_METHOD_NAME, methodName);
		
		if (DebugFlags.debugThriftIntrospectionJava) {
			Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "Created ThriftServerAttachment");
		}
		
		return IntrospectionResult.ON;
	}
	
	/**
	 * Logs a message from within the instrumented code if thrift debugging is enabled.
	 */
	public void LogFromInstrumentedCode(String value) {
		if (DebugFlags.debugThriftIntrospectionJava) {
			Logger.logDebug(LOGGING_PREFIX, value);
		}
	}

	/**
	 * Starts true and is set to false by the first exception; nothing sets it back.
	 */
	private boolean isFirstException = true;
	
	/**
	 * Logs exceptions from instrumented code: the first one always, later ones only when debugging.
	 */
	public void ExceptionInInstrumentedCode(Throwable throwable) {
		if (isFirstException) {
			// the first exception is always logged
			isFirstException = false;
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, LOGGING_PREFIX, "Exception in code instrumented by thrift sensor:\n", throwable);
		} else {
			// exceptions are only logged if debugging flag is set
			if (DebugFlags.debugThriftIntrospectionJava) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, LOGGING_PREFIX, "Exception in code instrumented by thrift sensor:\n", throwable);
			}
		}
	}
}
