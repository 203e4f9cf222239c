/*
 * Records Spring AMQP listener callbacks into the per-tag MessagingConsumerState that AmqpSensor
 * returns. OnMessageEnter and OnMessageExit bracket the outermost message handling through the
 * state's entry point tracker; on entry they start a subpath, linked to the incoming message when
 * tagging is on, and create the server entry attachment. InvokeListenerEnter fills the state with
 * destination, size and connection data read reflectively from the channel and message, and
 * InvokeListenerExit resets it. The message getters go through a shared ReflectiveInvoker and
 * return null, often with a throttled warning, when a value is missing.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.VendorIds;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public final class SpringAmqpIntrospection {
    
    private static final String LOGPREFIX = "jms       ";

    /**
     * Obtained once at class initialization from the sensor and shared by all static reflective
     * getters.
     */
    private final static ReflectiveInvoker reflectiveInvoker = AmqpSensor.get().getReflectiveInvoker();

    public SpringAmqpIntrospection() {
        // Default constructor is empty.
    }

    public IntrospectionResult OnMessageEnter(
        TraceTag tag,
        int serialNo,
        Object message
        )
    {
        MessagingConsumerState state = AmqpSensor.getConsumerState(tag);

        // The tracker admits only the outermost call for a serialNo; nested or repeated entries
        // are skipped with OFF so no second subpath or attachment is created.
        if (!state.onMessageEntryPointTracker.tryToEnter(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOGPREFIX, Logger.Padding.ABORT, "Skip. Not entry point (%d)", serialNo);
            }
            return IntrospectionResult.OFF;
        }

        // With tagging on, the subpath is linked to the incoming message's properties; otherwise a
        // plain subpath is started. Either failure turns the call OFF before any attachment
        // exists.
        if (AmqpTaggingUtil.isTagging()) {
            if (!ensureSubPathWithUplinkIsStartedFromMessage(tag, serialNo, message)) {
                return IntrospectionResult.OFF;
            }
        } else {
            if (!tag.ensureSubPathIsStarted(AmqpSensor.get(), serialNo)) {
                return IntrospectionResult.OFF;
            }
        }

        // The attachment is created with empty vendor ids, and the state's current connection-info
        // flag is passed along.
        state.createServerEntryAttachment(tag, serialNo, VendorIds.empty(), state.isConnectionInfoSet(), true, false);

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOGPREFIX, Logger.Padding.SUCCESS, "Created consumer attachment");
        }

        return IntrospectionResult.ON;
    }

    public void OnMessageExit(
        TraceTag tag,
        int serialNo
        )
    {
        MessagingConsumerState state = AmqpSensor.getConsumerState(tag);

        // A leave is refused unless it matches the tracked entry, so only the outermost exit
        // clears the tracker.
        if (!state.onMessageEntryPointTracker.tryToLeave(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebug(LOGPREFIX, Logger.Padding.ABORT, "Skip. Not entry point");
            }
            return;
        }

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOGPREFIX, Logger.Padding.SUCCESS, "Cleared entry point tracker");
        }
    }

    public IntrospectionResult InvokeListenerEnter(
        TraceTag tag,
        Object channel,
        Object message
        )
    {
        MessagingConsumerState state = AmqpSensor.getConsumerState(tag);

        // The state is filled on entry and cleared in InvokeListenerExit, so these two calls must
        // come as a pair on the same tag.
        fillMessagingStateFromChannelAndMessage(state, channel, message);

        return IntrospectionResult.ON;
    }

    public void InvokeListenerExit(
        TraceTag tag
        )
    {
        MessagingConsumerState state = AmqpSensor.getConsumerState(tag);

        state.resetState();
    }

        private static void fillMessagingStateFromChannelAndMessage(
            MessagingConsumerState state,
            Object channel,
            Object message)
    {
        // Without message properties nothing is written, leaving the state as it was.
        Object messageProperties = getMessagePropertiesFromMessage(message);
        if (messageProperties == null) {
            return;
        }
        
        byte[] body = getBodyFromMessage(message);
        String exchange  = getExchangeFromMessageProperties(messageProperties);
        String routingKey = getRoutingKeyFromMessageProperties(messageProperties);

        // Destination type, temporary flag, name and connection info are all derived by
        // RabbitMQIntrospection's static helpers from the exchange and routing key, which may be
        // null here.
        String destinationType = RabbitMQIntrospection.detectDestinationType(exchange);
        boolean isTemporary = RabbitMQIntrospection.isTemporaryQueue(exchange, routingKey);
        String destinationName = RabbitMQIntrospection.buildDestinationName(exchange, routingKey);
        ConnectionInfo connectionInfo = RabbitMQIntrospection.extractConnectionInfoFromChannel(channel);

        // Fill messaging consumer state
        state.setQueueVendor("RabbitMQ");
        state.setMessageType(Constants.AMQP_MESSAGE);
        state.setTransmissionType(Constants.MESSAGE_TRANSMISSION_RECEIVE);
        state.setDestinationType(destinationType);
        state.setTemporary(isTemporary);
        state.setDestinationName(destinationName);

        // A missing body counts as size 0. For example, a 12-byte body gives size 12 and
        // messageReceived true, while a null or empty body gives 0 and false.
        int size = body != null ? body.length : 0;
        state.setMessageReceived(size > 0);
        state.setMessageSize(size);
        state.setConnectionInfo(connectionInfo);

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOGPREFIX, Logger.Padding.INFO, "Exchange: " + exchange);
            Logger.logDebug(LOGPREFIX, Logger.Padding.INFO, "Routing key: " + routingKey);
            Logger.logDebug(LOGPREFIX, Logger.Padding.INFO, "Destination type: " + destinationType);
            Logger.logDebug(LOGPREFIX, Logger.Padding.INFO, "Destination Name : " + destinationName);
            Logger.logDebug(LOGPREFIX, Logger.Padding.INFO, "Temporary: " + isTemporary);
            Logger.logDebug(LOGPREFIX, Logger.Padding.INFO, "Connection: " + connectionInfo);
        }
    }

    private static byte[] getBodyFromMessage(Object message) {
        if(null == message) {
            AmqpSensor.get().logThrottledWarning("Can't extract message body from null object (Message expected)");
            return null;    
        }
        // Reflection restricted to public methods calls getBody; a null result is warned about and
        // returned as null instead of being cast.
        final Object body = reflectiveInvoker
                .publicOnly()
                .getMethod(byte[].class, message, "getBody")
                .invoke();

        if (body == null) {
        AmqpSensor.get().logThrottledWarning("Message body is null (byte[] expected)");
            return null;
        }

        return (byte[]) body;
    }

    private static Object getMessagePropertiesFromMessage(Object message) {
        if(null == message) {
            AmqpSensor.get().logThrottledWarning("Can't extract message body from null object (Message expected)");
            return null;    
        }
        // The result may be null, which callers treat as no properties available.
        return reflectiveInvoker
                .publicOnly()
                .getMethod(Object.class, message, "getMessageProperties")
                .invoke();
    }

    private static String getExchangeFromMessageProperties(Object properties) {
        // Both received-value getters return null silently for null properties and warn only when
        // the getter itself yields null.
        if(properties == null) return null;

        Object exchange = reflectiveInvoker
                .getMethod(String.class, properties, "getReceivedExchange")
                .invoke();

        if(exchange == null) {
            AmqpSensor.get().logThrottledWarning("Exchange is null (String expected)");
            return null;
        }
        return (String) exchange;
    }

    private static String getRoutingKeyFromMessageProperties(Object properties) {
        if(properties == null) return null;

        Object routingKey = reflectiveInvoker
                .getMethod(String.class, properties, "getReceivedRoutingKey")
                .invoke();

        if(routingKey == null) {
            AmqpSensor.get().logThrottledWarning("RoutingKey is null (String expected)");
            return null;
        }
        return (String) routingKey;
    }

        private static boolean ensureSubPathWithUplinkIsStartedFromMessage(TraceTag tag, int serialNo, Object message) {
        final Object messageProperties = getMessagePropertiesFromMessage(message);

        // When the message has no properties there is nothing to read an uplink from, so a plain
        // subpath is started instead of failing the entry.
        if (messageProperties == null) {
        // Fallback: start subpath without uplink
        return tag.ensureSubPathIsStarted(AmqpSensor.get(), serialNo);
        }

        return AmqpTaggingUtil.ensureSubPathWithUplinkIsStartedFromMessageProperties(tag, serialNo, messageProperties);
    }
}
