/*
 * Mutable switches for the JMS sensor; by default tagging is on and content capture off.
 */
package com.dynatrace.agent.introspection.messaging.jms;

final class JmsSensorConfig {
	public boolean captureContents = false;
	public boolean enableTagging = true;
}
