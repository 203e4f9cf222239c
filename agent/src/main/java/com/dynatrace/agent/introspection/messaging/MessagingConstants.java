/*
 * Holds the shared values of the messaging states: topology codes stored in ConnectionInfo, the
 * destination name placeholder and destination type strings, and the vendor names that go into the
 * queue vendor attachment field.
 */
package com.dynatrace.agent.introspection.messaging;

public final class MessagingConstants {

    /**
     * Throws even when called by reflection, so the class is never instantiated.
     */
    private MessagingConstants() {
        throw new UnsupportedOperationException();
    }

    public static final int TOPOLOGY_NOT_SET = 0;
    public static final int TOPOLOGY_EXTERNAL = 1;
    public static final int TOPOLOGY_EMBEDDED = 2;

    /**
     * Placeholder name; updateDestinationData lets a real name replace it and never lets it
     * overwrite a real one.
     */
    public static final String DESTINATION_NAME_UNAVAILABLE = "unavailable";
    public static final String DESTINATION_TYPE_NONE = "";
    public static final String DESTINATION_TYPE_QUEUE = "Queue";
    public static final String DESTINATION_TYPE_TOPIC = "Topic";

    public static final String QUEUE_VENDOR_HORNET_Q = "HornetQ";
    public static final String QUEUE_VENDOR_RABBIT_MQ = "RabbitMQ";
    public static final String QUEUE_VENDOR_ACTIVEMQ = "ActiveMQ";
    /**
     * Has the same string as QUEUE_VENDOR_RABBIT_MQ, so the two cannot be told apart once written.
     */
    public static final String QUEUE_VENDOR_SPRING_AMQP = "RabbitMQ";
    public static final String QUEUE_VENDOR_ARTEMIS = "Artemis";
    public static final String QUEUE_VENDOR_WEBSPHERE = "WebSphere";
    public static final String QUEUE_VENDOR_WEBLOGIC = "WebLogic";
    public static final String QUEUE_VENDOR_MQSERIES_JMS = "MQSeries JMS";
    public static final String QUEUE_VENDOR_MQSERIES = "MQSeries";
    public static final String QUEUE_VENDOR_TIBCO = "Tibco";
    public static final String QUEUE_VENDOR_KAFKA = "Apache Kafka";
    public static final String QUEUE_VENDOR_WEBMETHODS_BROKER = "webMethods Broker";
    public static final String QUEUE_VENDOR_UNIVERSAL_MESSAGING = "Universal Messaging";
    public static final String QUEUE_VENDOR_OPENTRACING = "OpenTracing";
}
