/*
 * Holds the Kafka broker host and port used on messaging attachments, built by parsing a
 * bootstrap.servers string or by reading host() and port() from a broker node object reflectively.
 * Failure paths return the shared EMPTY instance instead of null.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public class KafkaClusterContextInfo {
	private static final KafkaClusterContextInfo EMPTY = new KafkaClusterContextInfo("", 0);

	private final String serverName;
	private final int port;

	private KafkaClusterContextInfo(String name, int port) {
		this.serverName = name;
		this.port = port;
	}

	// uses the first "host:port" entry of the comma separated list
	public static KafkaClusterContextInfo parseFromBootstrapServersProperty(String bootstrapServers) {
		String[] split = StringUtils.split(bootstrapServers, ',');
		if (split.length > 0) {
			try {
				for (String value : split) {
					final int index = value.indexOf(':');
					// Entries are not trimmed, so " a:9092" gives the name " a"; an entry with no
					// colon, or one starting with a colon, is skipped.
					if (index > 0) {
						final String name = value.substring(0, index);
						// A bad port ends the whole loop: for "b:x,c:1" the exception on "b:x"
						// returns EMPTY without trying "c:1", and "host:" fails the same way.
						final int port = Integer.valueOf(value.substring(index+1, value.length()));
						return new KafkaClusterContextInfo(name, port);
					}
				}

			} catch (NumberFormatException nfe) {
				if (DebugFlags.debugKafkaIntrospectionJava) {
					Logger.logDebug("kafka     ", "NumberFormatException in kafka producer introspection "+nfe.getMessage());
				}
			}
		}
		return EMPTY;
	}

	public static KafkaClusterContextInfo createFromKafkaNode(ReflectiveInvoker invoker, Object node) {
		if (node != null) {
			String hostname = invoker.getMethod(String.class, node, "host").invoke();
			int port = invoker.getMethod(int.class, node, "port").invoke();
			if (hostname != null && port > 0) {
				return new KafkaClusterContextInfo(hostname, port);
			}
		}
		return EMPTY;
	}

	public String getServerName() {
		return serverName;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Only the name is checked, so a node with an empty host but a positive port still counts as
	 * empty.
	 */
	public boolean isEmpty() {
		return (serverName == null || serverName.length() == 0);
	}

	@Override
	public String toString() {
		return "KafkaClusterContextInfo [serverName=" + serverName + ", port=" + port + "]";
	}
}
