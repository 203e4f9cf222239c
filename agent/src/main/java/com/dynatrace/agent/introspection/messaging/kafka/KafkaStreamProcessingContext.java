/*
 * Holds the cluster info passed to the constructor and renders it for logging.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

class KafkaStreamProcessingContext {
	private final KafkaClusterContextInfo serverInfo;

	public KafkaStreamProcessingContext(KafkaClusterContextInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public KafkaClusterContextInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("KafkaStreamProcessingContext [");
		// With null server info the output is "KafkaStreamProcessingContext []"; otherwise a
		// trailing ", " stays before "]".
		if (serverInfo != null) {
			builder.append("serverInfo=");
			builder.append(serverInfo);
			builder.append(", ");
		}
		builder.append("]");
		return builder.toString();
	}
	
}
