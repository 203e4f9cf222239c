/*
 * Holds the AMQP sensor's tagging switch, which is on by default.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

final class AmqpSensorConfig {
  public boolean enableTagging = true;
}
