/*
 * Extracts connection details, destinations and message IDs from Tibco JMS client objects by
 * reading their private fields reflectively. Producers, consumers and messages all hold a _session
 * field. The session's _connection gives a URL list and a current index, and the host and port
 * fields of the selected URL become the connection info. Temporary destinations are recognized by
 * name prefix before the generic check runs.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.introspection.messaging.VendorIds;

import java.util.Vector;

public final class TibcoJmsSupport extends JmsSupport {

	private static final String PREFIX_TIBCO_TEMPORARY_DESTINATION_NAME = "$TMP$";
	private static final String PREFIX_TIBCO_RENDEZVOUS_INBOX_NAME = "_INBOX";

	public TibcoJmsSupport(Sensor messagingSensor) {
		super(messagingSensor);
	}

	@Override
	public String getVendorName() {
		return "Tibco";
	}

	/**
	 * Builds JMS vendor IDs from the message ID and correlation ID getters, with null as the third
	 * value; a null message yields empty IDs rather than null.
	 */
	@Override
	public VendorIds extractVendorIds(Object message) {
		if (message == null) {
			return VendorIds.empty();
		}

		return VendorIds.jms( //
				reflectiveInvoker.invokeGetter(String.class, message, "getJMSMessageID"), //
				reflectiveInvoker.invokeGetter(String.class, message, "getJMSCorrelationID"), //
				null);
	}

	@Override
	public ConnectionInfo extractConnectionInfoFromMessageProducer(Object messageProducer) {
		if (messageProducer == null) {
			return null;
		}

		Object session = reflectiveInvoker.getField(Object.class, messageProducer, "_session").get();
		return extractConnectionInfoFromTibjmsxSessionImp(session);
	}

	@Override
	public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object messageConsumer) {
		if (messageConsumer == null) {
			return null;
		}

		Object session = reflectiveInvoker.getField(Object.class, messageConsumer, "_session").get();
		return extractConnectionInfoFromTibjmsxSessionImp(session);
	}

	@Override
	public ConnectionInfo extractConnectionInfoFromMessage(Object messageConsumer, Object message) {
		if (message != null) {
			Object session = reflectiveInvoker.getField(Object.class, message, "_session").get();
			return extractConnectionInfoFromTibjmsxSessionImp(session);
		}

		return null;
	}

	@Override
	public Object extractDestinationFromMessageProducer(Object messageProducer) {
		if (messageProducer == null) {
			return null;
		}

		return reflectiveInvoker.getField(Object.class, messageProducer, "_destination").get();
	}

	/**
	 * The name prefixes are checked first and need no destination object, so a name starting with
	 * "$TMP$" or "_INBOX" counts as temporary even when jmsDestination is null.
	 */
	@Override
	public boolean isTemporaryDestination(Object jmsDestination, String destinationName) {
		if (isTemporaryTibcoDestinationName(destinationName)) {
			return true;
		}
		return super.isTemporaryDestination(jmsDestination, destinationName);
	}

	/**
	 * A null name is not temporary, and prefix matching is case-sensitive, so "$tmp$x" does not
	 * match.
	 */
	public static boolean isTemporaryTibcoDestinationName(String destinationName) {
		return destinationName != null
				&& (destinationName.startsWith(PREFIX_TIBCO_TEMPORARY_DESTINATION_NAME) || destinationName
						.startsWith(PREFIX_TIBCO_RENDEZVOUS_INBOX_NAME));
	}

	private ConnectionInfo extractConnectionInfoFromTibjmsxSessionImp(Object session) {
		if (session == null) {
			return null;
		}

		Object connection = reflectiveInvoker.getField(Object.class, session, "_connection").get();
		return extractConnectionInfoFromTibjmsConnection(connection);
	}

	private ConnectionInfo extractConnectionInfoFromTibjmsConnection(Object connection) {
		if (connection == null) {
			return null;
		}

		// _urlIndex selects the current entry of _urls; a null or empty list, or an index outside
		// 0..size-1, gives null, and with three URLs and index 1 the second URL is used.
		int urlIndex = reflectiveInvoker.getField(int.class, connection, "_urlIndex").get().intValue();
		@SuppressWarnings("unchecked")
		Vector<?> urls = reflectiveInvoker.getField(Vector.class, connection, "_urls").get();
		if (urls == null || urls.size() == 0 || urlIndex < 0 || urlIndex >= urls.size()) {
			return null;
		}
		return extractConnectionInfoFromTibjmsxURL(urls.elementAt(urlIndex));
	}

	private ConnectionInfo extractConnectionInfoFromTibjmsxURL(Object url) {
		String host = reflectiveInvoker.getField(String.class, url, "host").get();
		int port = reflectiveInvoker.getField(int.class, url, "port").get().intValue();

		// A null host, or a port of zero or below, yields null instead of partial info.
		if (host != null && port > 0) {
			return new ConnectionInfo(host, port, MessagingConstants.TOPOLOGY_EXTERNAL);
		}

		return null;
	}

}
