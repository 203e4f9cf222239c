package com.dynatrace.agent.introspection.messaging.mqseries;

final class MqSeriesSensorConfig {
	/**
	 * The flag to switch on/off tagging of MQ messages.
	 */
	public boolean enableTagging = false;
}
