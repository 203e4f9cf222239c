/*
 * Records RabbitMQ AMQP 0.9.1 client activity (publish, push delivery through handleDelivery, pull
 * receive through basicGet, and QueueingConsumer.nextDelivery) as messaging attachments on the
 * trace path of a TraceTag. Enter and exit callbacks share per-tag producer and consumer state
 * obtained from AmqpSensor. Entry-point trackers keyed by serialNo let only the call that won
 * tryToEnter do the work, and the matching exit callback releases it with tryToLeave for the same
 * serialNo. Destination type, name, temporariness and connection info are derived from exchange,
 * routing key and channel through reflection. A static set of declared non-temporary queues,
 * filled by QueueDeclareEnter, decides whether an unknown default-exchange routing key counts as
 * temporary, and links travel in message properties when tagging is on.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingCommonState;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.MessagingProducerState;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointUtil;
import com.dynatrace.agent.introspection.messaging.UplinkAttachmentHelper;
import com.dynatrace.agent.introspection.messaging.VendorIds;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.InetAddressUtil;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import static com.dynatrace.agent.Logger.Padding.ABORT;
import static com.dynatrace.agent.Logger.Padding.INFO;
import static com.dynatrace.agent.Logger.Padding.SUCCESS;

// Receiving           AMQP 0.9.1 ... com.rabbitmq.client.Consumer.handleDelivery()
// Receiving           AMQP 0.9.1 ... com.rabbitmq.client.Channel.basicGet()
// only If basicGet()  AMQP 0.9.1 ... com.rabbitmq.client.Consumer.handleDelivery() (using the ConsumerWorkService mechanism)
// only If basicGet()  AMQP 0.9.1 ... com.rabbitmq.client.QueueingConsumer.nextDelivery()
// only If basicGet()  AMQP 0.9.1 ... com.rabbitmq.client.QueueingConsumer.handleDelivery()
public final class RabbitMQIntrospection {
    private static final String LOG_TAG = "amqp      ";
    /**
     * A Java inner-class instance reaches its enclosing instance through this synthetic field, so
     * reading it from the dispatch runnable yields the ConsumerDispatcher that created it.
     */
    private static final String RUNNABLE_CONSUMERDISPATCHER_FIELDNAME = "this$0";
    /**
     * Cap for declaredNonTemporaryQueues: once the set grows past 1000 entries, that is at 1001,
     * the flag below stops all further additions.
     */
    private static final int MAX_NUM_TRACKED_QUEUES = 1000;
    /**
     * Process-wide names of queues declared durable, non-exclusive or non-auto-delete; every
     * access synchronizes on the set itself because declarations and lookups can run on different
     * threads.
     */
    private static final Set<String> declaredNonTemporaryQueues = new HashSet<String>();
    /**
     * Read and written only inside the synchronized block on declaredNonTemporaryQueues, and no
     * code shown here sets it back to false.
     */
    private static boolean tooManyDeclaredNonTemporaryQueues = false;

    /**
     * Resolved once at class initialization; RabbitMQ objects arrive as plain Object parameters,
     * and every call on them goes through this invoker.
     */
    private static final ReflectiveInvoker reflectiveInvoker = AmqpSensor.get().getReflectiveInvoker();

    /**
     * Returns a copy of the message properties with mutable headers. If no properties are given, minimal basic
     * properties are created with the class loader of the given RabbitMQ object.
     */
    public Object CreateMessagePropertiesWithMutableHeaders(Object messageProperties, Object anyRabbitMqObject) {
        try {
            if (messageProperties == null) {
                if (anyRabbitMqObject == null) {
                    if (DebugFlags.debugAmqpIntrospectionJava) {
                        Logger.log(Logger.LogLevel.WARNING, LOG_TAG, "  - messageProperties == null && anyRabbitMqObject == null");
                    }
                    return null;
                }
                // Using the RabbitMQ object's class loader makes the minimal properties come from
                // the same RabbitMQ classes the application uses.
                ClassLoader classLoader = anyRabbitMqObject.getClass().getClassLoader();
                messageProperties = AmqpTaggingUtil.getMinimalBasicMessageProperties(classLoader);
                if (messageProperties == null) {
                    return null;
                }
            }
            // Both given and freshly built properties are copied, so the caller gets properties
            // whose headers can take an inserted link.
            return AmqpTaggingUtil.copyMessagePropertiesWithMutableHeaders(messageProperties);
        } catch (Throwable t) {
            AmqpSensor.get().logException(Logger.LogLevel.WARNING, "CreateMessagePropertiesWithMutableHeaders", t);
            return null;
        }
    }

    /**
     * Called as soon as the method is entered. This will be the entry point for a request coming from the receiving using basicGet().
     */
    public IntrospectionResult BasicGetEnter(TraceTag tag, int serialNo) {
        // if already on the subpath, we do not care from where the basicGet() was called
        if (tag.isSubPathStarted()) {
            // Already on a subpath: the tracker is entered, and an empty attachment is created now
            // and filled in once basicGet returns a message.
            if (!tryToEnter(tag, serialNo)) {
                return IntrospectionResult.OFF;
            }

            MessagingConsumerState consumerState = AmqpSensor.getConsumerState(tag);
            consumerState.setTransmissionType(Constants.MESSAGE_TRANSMISSION_RECEIVE);

            resetStateAndCreateEmptyServerAttachment(tag, serialNo);
            return IntrospectionResult.ON;
        }

        // Not on a subpath but tagging: only the tracker is entered and the result is ignored, so
        // BasicGetExit later sees wasEnteredBy and starts the subpath with an uplink from the
        // message properties.
        if (AmqpTaggingUtil.isTagging()) {
            // not on the subpath yet: only remember the entry point, the subpath is started on exit
            tryToEnter(tag, serialNo);
        }

        // OFF is returned both when tagging and when not; only the on-subpath case above switches
        // the node on.
        return IntrospectionResult.OFF;
    }

    private boolean tryToEnter(TraceTag tag, int serialNo) {
        MessagingConsumerState consumerState = AmqpSensor.getConsumerState(tag);
        // A serialNo the tracker does not accept means another call already holds the consumer
        // entry point, so the caller skips all work.
        if (!consumerState.onMessageEntryPointTracker.tryToEnter(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, ABORT, "Skip. Not entry point (%d)", serialNo);
            }
            return false;
        }
        return true;
    }

    private void resetStateAndCreateEmptyServerAttachment(TraceTag tag, int serialNo) {
        MessagingConsumerState consumerState = AmqpSensor.getConsumerState(tag);
        // The reset discards values from any earlier message on this tag before vendor, type and
        // transmission are set again.
        consumerState.resetState();
        consumerState.setMessageType(Constants.AMQP_MESSAGE);
        consumerState.setTransmissionType(Constants.MESSAGE_TRANSMISSION_RECEIVE);
        consumerState.setQueueVendor("RabbitMQ");
        // The attachment is created empty because exchange, routing key and body are only known
        // after basicGet returns.
        consumerState.createEmptyServerEntryAttachment(tag, serialNo, true, true, false);

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOG_TAG, SUCCESS, "Created empty consumer attachment");
        }
    }

    /**
     * Ensures the subpath is started and creates the producer attachment for the published message.
     */
    public IntrospectionResult BasicPublishEnter(TraceTag tag, int serialNo, Object channel, String exchange, String routingKey, Object basicProperties, byte[] messageBody) {
        MessagingProducerState producerState = AmqpSensor.getProducerState(tag);
        // The subpath must exist before anything is recorded; if it cannot be started the publish
        // is not traced.
        if (!tag.ensureSubPathIsStarted(AmqpSensor.get(), serialNo)) {
            return IntrospectionResult.OFF;
        }

        // Only the call the producer tracker accepts creates an attachment; a refused call returns
        // OFF and its exit is skipped by tryToLeave.
        if (!producerState.sendOrPublishEntryPointTracker.tryToEnter(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, ABORT, "leaving by sendOrPublishEntryPointTracker (%d)", serialNo);
            }
            return IntrospectionResult.OFF;
        }

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebugF(LOG_TAG, INFO, "exchange=%s, routingKey=%s", exchange, routingKey);
        }

        producerState.resetState();
        producerState.setQueueVendor("RabbitMQ");
        producerState.setMessageType(Constants.AMQP_MESSAGE);
        // Example: exchange "orders", routingKey "eu" gives Topic, not temporary, name "orders";
        // exchange "" with routingKey "amq.gen-x1" gives Queue, temporary, name "amq.gen-x1".
        producerState.setDestinationType(detectDestinationType(exchange));
        producerState.setTemporary(isTemporaryQueue(exchange, routingKey));
        producerState.setDestinationName(buildDestinationName(exchange, routingKey));
        // A null body is recorded as size 0.
        producerState.setMessageSize(messageBody != null ? messageBody.length : 0);
        if (channel != null) {
            producerState.setConnectionInfo(extractConnectionInfoFromChannel(channel));
        }

        // Created updateable with empty vendor ids; BasicPublishExit later adds message and
        // correlation id through updateAttachmentVendorIds.
        producerState.createUpdateableClientEntryAttachment(
                tag,
                serialNo,
                VendorIds.empty(),
                true,
                true,
                false);

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOG_TAG, SUCCESS, "Created producer attachment");
        }

        return IntrospectionResult.ON;
    }

    public void BasicPublishExit(TraceTag tag, int serialNo, Object basicProperties) {
        MessagingProducerState producerState = AmqpSensor.getProducerState(tag);
        // tryToLeave succeeds only for the serialNo that entered in BasicPublishEnter, so refused
        // nested calls do not touch the attachment.
        if (!producerState.sendOrPublishEntryPointTracker.tryToLeave(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebug(LOG_TAG, ABORT, "Skip. Not entry point");
            }
            return;
        }

        // Message and correlation id are read through the public getters of the properties object
        // that was published.
        VendorIds vendorIds = VendorIds.amqp(
                reflectiveInvoker.invokeGetter(String.class, basicProperties, "getMessageId"),
                reflectiveInvoker.invokeGetter(String.class, basicProperties, "getCorrelationId"));

        producerState.updateAttachmentVendorIds(vendorIds);

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOG_TAG, SUCCESS, "Cleared entry point tracker");
        }
    }

    /**
     * Insert a path link for the outgoing message.
     */
    public void BasicPublishInsertLink(TraceTag tag, Object messageProperties) {
        // The link written here is what HandleDeliveryEnter, BasicGetExit and NextDeliveryUplink
        // read back to build an uplink on the receiving side.
        if (AmqpTaggingUtil.isTagging()) {
            AmqpTaggingUtil.insertLinkIntoMessageProperties(tag, messageProperties);
        }
    }

    public IntrospectionResult HandleDeliveryEnter(TraceTag tag, int serialNo, Object consumer, Object envelope, Object basicProperties, byte[] messageBody) {
        MessagingConsumerState consumerState = AmqpSensor.getConsumerState(tag);
        // Each delivery is handled only by the call the consumer tracker accepts;
        // HandleDeliveryExit releases it with the same serialNo.
        if (!consumerState.onMessageEntryPointTracker.tryToEnter(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, ABORT, "Skip. Not entry point (%d)", serialNo);
            }
            return IntrospectionResult.OFF;
        }

        // when tagging, the subpath is started with an uplink from the link in the message properties
        if (AmqpTaggingUtil.isTagging()) {
            // With tagging, the subpath is started with an uplink from the link inside
            // basicProperties; failing that, the delivery is not traced.
            boolean startedSubpath = AmqpTaggingUtil.ensureSubPathWithUplinkIsStartedFromMessageProperties(tag, serialNo, basicProperties);
            if (!startedSubpath) {
                return IntrospectionResult.OFF;
            }
        } else {
            // Without tagging, a plain subpath is started and no uplink is created.
            boolean startedSubpath = tag.ensureSubPathIsStarted(AmqpSensor.get(), serialNo);
            if (!startedSubpath) {
                return IntrospectionResult.OFF;
            }
        }

        // Connection info is read before resetState and passed back through setMessageStateFields,
        // so the value stored by ConsumerDispatcherEnter is carried across the reset.
        ConnectionInfo preSetConnectionInfo = consumerState.getConnectionInfo();
        consumerState.resetState();
        setMessageStateFields(envelope, messageBody, consumerState, preSetConnectionInfo, basicProperties);
        VendorIds vendorIds = VendorIds.amqp(
                reflectiveInvoker.invokeGetter(String.class, basicProperties, "getMessageId"),
                reflectiveInvoker.invokeGetter(String.class, basicProperties, "getCorrelationId"));

        // Whether connection info is set is passed along, so a missing ConsumerDispatcher value is
        // reflected in the attachment.
        consumerState.createServerEntryAttachment(tag, serialNo, vendorIds, consumerState.isConnectionInfoSet(), true, false);

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOG_TAG, SUCCESS, "Created consumer attachment");
        }

        return IntrospectionResult.ON;
    }

    public void HandleDeliveryQueueingConsumerForwardLink(TraceTag tag, Object messageProperties) {
        // Off the subpath there is no node to link from, so nothing is inserted.
        if (!tag.isSubPathStarted()) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebug(LOG_TAG, ABORT, "Skip HandleDeliveryQueueingConsumerForwardLink. Not on path");
            }
            return;
        }

        // insert a forward link for the nextDelivery() node if we are tagging
        if (AmqpTaggingUtil.isTagging()) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebug(LOG_TAG, INFO, "insert new link for nextDelivery() node");
            }

            // The new link in these properties is what NextDeliveryUplink reads when the
            // application takes the message from the QueueingConsumer.
            AmqpTaggingUtil.insertLinkIntoMessageProperties(tag, messageProperties);
        }
    }

    public void HandleDeliveryExit(TraceTag tag, int serialNo) {
        MessagingConsumerState consumerState = AmqpSensor.getConsumerState(tag);
        // Only the serialNo that entered in HandleDeliveryEnter clears the tracker.
        if (!consumerState.onMessageEntryPointTracker.tryToLeave(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebug(LOG_TAG, ABORT, "Skip. Not entry point");
            }
            return;
        }
        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOG_TAG, SUCCESS, "Cleared entry point tracker");
        }
    }

    public void BasicGetExit(TraceTag tag, int serialNo, long methodHashId, Object channel,
                                                   Object /* Consumer */ consumer, Object envelope, byte[] messageBody, Object messageProperties) {
        // Neither tagging nor on a subpath means BasicGetEnter did not enter the tracker, so there
        // is nothing to finish.
        if (!AmqpTaggingUtil.isTagging() && !tag.isSubPathStarted()) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, "  - Skip. isTagging: %s, isSubPathStarted: %s", AmqpTaggingUtil.isTagging(), tag.isSubPathStarted());
            }
            return;
        }

        MessagingConsumerState consumerState = AmqpSensor.getConsumerState(tag);
        // wasEnteredBy checks without leaving; the tracker stays held until
        // BasicGetExitOrException calls tryToLeave.
        if (!consumerState.onMessageEntryPointTracker.wasEnteredBy(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, ABORT, "Skip. Not entry point (%d)", serialNo);
            }
            return;
        }

        // no envelope? => no message
        if (envelope == null) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, ABORT, "exiting because of envelope == null %d", serialNo);
            }
            return;
        }

        // Connection info comes from the channel, or from consumer.getChannel() when no channel
        // was passed.
        setMessageStateFields(envelope, messageBody, consumerState, extractConnectionInfoFromChannel(getChannel(channel, consumer)), messageProperties);
        // Marks the message fields as set so BasicGetExitOrException does not overwrite them with
        // the empty-receive values.
        consumerState.isComplete = true;

        VendorIds vendorIds = VendorIds.amqp(
                reflectiveInvoker.invokeGetter(String.class, messageProperties, "getMessageId"),
                reflectiveInvoker.invokeGetter(String.class, messageProperties, "getCorrelationId"));

        // add uplink to the link of the received message
        if (messageProperties != null && tag.isSubPathStarted()) {
            final String linkString = AmqpTaggingUtil.getLinkFromMessageProperties(messageProperties);
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebug(LOG_TAG, INFO, "Add UplinkAttachment for link " + linkString);
            }
            UplinkAttachmentHelper.writeAttachment(linkString, tag, serialNo);
        }

        // An explicitly final local lets the anonymous SubPathStarter capture the properties.
        final Object finalMessageProperties = messageProperties;
        ReceiveEntrypointUtil.updateAttachmentOrCreateNodeAndInsertLink(
                tag,
                serialNo,
                methodHashId,
                AmqpSensor.get(),
                AmqpTaggingUtil.isTagging(),
                consumerState,
                AmqpReceiveEntrypointSensor.getState(tag),
                vendorIds,
                new ReceiveEntrypointUtil.SubPathStarter() {
                    @Override
                    public boolean startSubPath(TraceTag tag, int serialNo) {
                        // When ReceiveEntrypointUtil needs a subpath, it is started with an uplink
                        // to the link carried in the received message's properties.
                        return AmqpTaggingUtil.ensureSubPathWithUplinkIsStartedFromMessageProperties(tag, serialNo, finalMessageProperties);
                    }
                });
    }

    public void BasicGetExitOrException(long sensors, TraceTag tag, int serialNo, Object channel, Object consumer) {
        MessagingConsumerState consumerState = AmqpSensor.getConsumerState(tag);
        // Releases the tracker taken by BasicGetEnter; a refused serialNo returns before any state
        // is touched.
        if (!consumerState.onMessageEntryPointTracker.tryToLeave(serialNo)) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, ABORT, "Skip. Not entry point (%d)", serialNo);
            }
            return;
        }

        // Only when BasicGetExit did not complete (no message or an exception) and the sensors
        // bitmask holds this sensor's flag is an empty receive written: empty destination, size
        // -1, messageReceived false.
        if (!consumerState.isComplete && FlagUtil.isFlagActive(sensors, AmqpSensor.get().getSensorFlag())) {
            consumerState.setQueueVendor("RabbitMQ");
            consumerState.setMessageType(Constants.AMQP_MESSAGE);
            consumerState.setTransmissionType(Constants.MESSAGE_TRANSMISSION_RECEIVE);
            consumerState.setDestinationType("");
            consumerState.setTemporary(false);
            consumerState.setDestinationName("");
            consumerState.setMessageSize(-1);
            consumerState.setConnectionInfo(extractConnectionInfoFromChannel(getChannel(channel, consumer)));
            consumerState.setMessageReceived(false);
            consumerState.updateAttachment();
        }

        // State is reset after every accepted leave so values from this receive do not carry over
        // to the next one on this tag.
        consumerState.resetState();

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOG_TAG, SUCCESS, "Cleared entry point tracker");
        }
    }

    public void NextDeliveryUplink(TraceTag tag, int serialNo, long methodHashId, Object envelope, Object basicProperties) {
        // A null envelope means nextDelivery returned no message.
        if (envelope == null) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, ABORT, "exiting because of envelope == null serialNo=%d", serialNo);
            }
            return;
        }

        // Already on a subpath, for example when nextDelivery runs inside a traced request, so no
        // uplink is created.
        if (tag.isSubPathStarted()) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebugF(LOG_TAG, ABORT, "exiting because already on subpath serialNo=%d", serialNo);
            }
            return;
        }

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebugF(LOG_TAG, INFO, "not on subpath - uplink to handleDelivery(), serialNo = %d", serialNo);
        }

        // The uplink points to the link inserted by HandleDeliveryQueueingConsumerForwardLink;
        // without such a link nothing is created.
        boolean startedSubpath = AmqpTaggingUtil.ensureSubPathWithUplinkIsStartedFromMessageProperties(tag, serialNo, basicProperties);
        if (!startedSubpath) {
            if (DebugFlags.debugAmqpIntrospectionJava) {
                Logger.logDebug(LOG_TAG, ABORT, "exiting because no uplink could be created from properties");
            }
            return;
        }

        // A receive node is created and linked on the new subpath through ReceiveEntrypointUtil.
        ReceiveEntrypointUtil.createNodeAndInsertLink(tag, serialNo, methodHashId, AmqpSensor.get(), AmqpReceiveEntrypointSensor.getState(tag));
    }

    private static void setMessageStateFields(Object envelope, byte[] messageBody, MessagingConsumerState consumerState, ConnectionInfo preSetConnectionInfo, Object basicProperties) {
        String exchange = extractExchange(envelope);
        String routingKey = extractRoutingKey(envelope);
        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebugF(LOG_TAG, INFO, "exchange=%s, routingKey=%s", exchange, routingKey);
        }

        consumerState.setQueueVendor("RabbitMQ");
        consumerState.setMessageType(Constants.AMQP_MESSAGE);
        consumerState.setTransmissionType(Constants.MESSAGE_TRANSMISSION_RECEIVE);

        consumerState.setDestinationType(detectDestinationType(exchange));
        consumerState.setTemporary(isTemporaryQueue(exchange, routingKey));
        consumerState.setDestinationName(buildDestinationName(exchange, routingKey));
        // messageReceived is true only for a non-empty body, so an empty body is recorded as not
        // received with size 0.
        consumerState.setMessageReceived(messageBody != null && messageBody.length > 0);
        consumerState.setMessageSize(messageBody != null ? messageBody.length : 0);
        // The caller supplies the connection info because HandleDeliveryEnter and BasicGetExit
        // obtain it in different ways.
        consumerState.setConnectionInfo(preSetConnectionInfo);
    }

    private static String extractExchange(Object envelope) {
        // A null exchange is treated like an empty one downstream: Queue type, temporariness from
        // the routing key, and the routing key as name.
        if (envelope == null) {
            return null;
        }

        return reflectiveInvoker.publicOnly().getMethod(String.class, envelope, "getExchange").invoke();
    }

    private static String extractRoutingKey(Object envelope) {
        if (envelope == null) {
            return null;
        }

        return reflectiveInvoker.publicOnly().getMethod(String.class, envelope, "getRoutingKey").invoke();
    }

    private static Object getChannel(Object channel, Object consumer) {
        // An explicit channel wins; otherwise the consumer's getChannel() is used, and with
        // neither the result is null.
        if (channel != null) {
            return channel;
        } else if (consumer != null) {
            return reflectiveInvoker.publicOnly().getMethod(Object.class, consumer, "getChannel").invoke();
        } else {
            return null;
        }
    }

    public void QueueDeclareEnter(TraceTag tag, String queue, boolean durable, boolean exclusive, boolean autoDelete) {
        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOG_TAG, INFO, "Declaring queue '" + queue + "', durable = " + durable
                    + ", exclusive = " + exclusive + ", autoDelete = " + autoDelete);
        }

        // Only a queue that is non-durable, exclusive and auto-delete at once is skipped. Example:
        // false/true/true is skipped, while false/false/true is tracked.
        if (durable || !exclusive || !autoDelete) {
            synchronized (declaredNonTemporaryQueues) {
                // Past the cap no names are added, but isTemporaryQueue still consults the names
                // already stored.
                if (tooManyDeclaredNonTemporaryQueues) {
                    // we have already exceeded the limit => nothing to do here
                    return;
                }

                if (DebugFlags.debugAmqpIntrospectionJava) {
                    Logger.logDebug(LOG_TAG, SUCCESS, "Putting queue into whitelist");
                }
                // Re-declaring a known queue leaves the size unchanged.
                declaredNonTemporaryQueues.add(queue);

                // The warning fires on the add that reaches 1001 entries; because the flag is then
                // set, it fires only once.
                if (declaredNonTemporaryQueues.size() > MAX_NUM_TRACKED_QUEUES) {
                    tooManyDeclaredNonTemporaryQueues = true;

                    StringBuilder sb = new StringBuilder();
                    for (String declaredQueue : declaredNonTemporaryQueues) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(declaredQueue);
                        // The list is cut to 997 characters plus "...", giving exactly 1000.
                        if (sb.length() > 1000) {
                            sb.setLength(997);
                            sb.append("...");
                            break;
                        }
                    }
                    Logger.log(Logger.LogLevel.WARNING, LOG_TAG, "Detected more than " + MAX_NUM_TRACKED_QUEUES + " non-temporary queues." + sb);
                }
            }
        }
    }

    public IntrospectionResult ConsumerDispatcherEnter(TraceTag tag, Object runnable) {
        MessagingCommonState state = AmqpSensor.getConsumerState(tag);
        // Stored on the consumer state so that HandleDeliveryEnter, running during this dispatch,
        // carries it across its reset into the attachment.
        state.setConnectionInfo(getConnectionInfoFromRunnable(runnable));

        return IntrospectionResult.ON;
    }

    public void ConsumerDispatcherExit(TraceTag tag) {
        MessagingCommonState state = AmqpSensor.getConsumerState(tag);
        // Cleared so the connection of this dispatch does not apply to later work on the same tag.
        state.setConnectionInfo(null);
    }

    private static ConnectionInfo getConnectionInfoFromRunnable(Object runnable) {
        // Chain runnable to dispatcher (this$0) to channel to connection info; a gap at any step
        // ends in null with a throttled warning.
        Object consumerDispatcher = getConsumerDispatcherFromRunnable(runnable);
        if (consumerDispatcher != null) {
            Object channel = getChannelFromConsumerDispatcher(consumerDispatcher);
            if (channel != null) {
                ConnectionInfo connectionInfo = extractConnectionInfoFromChannel(channel);
                if (connectionInfo != null) {
                    return connectionInfo;
                }
            }
        }
        AmqpSensor.get().logThrottledWarning("Failed to extract connection info for ConsumerDispatcher");
        return null;
    }

    private static Object getConsumerDispatcherFromRunnable(Object runnable) {
        if (runnable != null) {
            Object consumerDispatcher = reflectiveInvoker.getField(Object.class, runnable, RUNNABLE_CONSUMERDISPATCHER_FIELDNAME).get();
            if (consumerDispatcher == null) {
                AmqpSensor.get().logThrottledWarning("Could not extract ConsumerDispatcher object from %s object (Runnable expected) because of missing field %s", runnable.getClass().getName(), RUNNABLE_CONSUMERDISPATCHER_FIELDNAME);
            }
            return consumerDispatcher;
        } else {
            AmqpSensor.get().logThrottledWarning("Could not not extract ConsumerDispatcher object from null, Runnable expected");
        }
        return null;
    }

    private static Object getChannelFromConsumerDispatcher(Object consumerDispatcher) {
        if (consumerDispatcher != null) {
            Object channel = reflectiveInvoker.getField(Object.class, consumerDispatcher, "channel").get();
            if (channel == null) {
                AmqpSensor.get().logThrottledWarning("Could not extract 'channel' from %s object (ConsumerDispatcher expected) object because of missing field %s", consumerDispatcher.getClass().getName(), "channel");
            }
            return channel;
        } else {
            AmqpSensor.get().logThrottledWarning("Could not extract 'channel' from null, ConsumerDispatcher expected");
        }
        return null;
    }

    /**
     * A non-empty exchange is reported as "Topic", otherwise the destination is a "Queue".
     */
    public static String detectDestinationType(String exchange) {
        // Both null and "" mean the default exchange and yield Queue.
        if (exchange != null && exchange.length() > 0) {
            return "Topic";
        } else {
            return "Queue";
        }
    }

    public static boolean isTemporaryQueue(String exchange, String routingKey) {
        // Messages routed through a named exchange are never temporary.
        if (exchange != null && exchange.length() > 0) {
            return false;
        }

        if (routingKey == null) {
            return false;
        }

        // queues with server-generated names are marked as "Temporary"
        if (routingKey.startsWith("amq.gen")) {
            return true;
        }

        // the direct reply-to pseudo queue is always treated as temporary
        if (routingKey.startsWith("amq.rabbitmq.reply-to")) {
            return true;
        }

        // With this debug flag the declared-queue lookup is skipped and every other
        // default-exchange routing key counts as non-temporary.
        if (DebugFlags.debugRabbitMqDontTrackDeclaredQueuesJava) {
            return false;
        }

        synchronized (declaredNonTemporaryQueues) {
            if (declaredNonTemporaryQueues.contains(routingKey)) {
                return false;
            }
        }

        if (DebugFlags.debugAmqpIntrospectionJava) {
            Logger.logDebug(LOG_TAG, INFO, "Did not find queue " + routingKey + " in declaredNonTemporaryQueues. Mark as temporary");
        }
        // Example: routingKey "tasks" never seen by QueueDeclareEnter, or dropped after the cap,
        // is marked temporary.
        return true;
    }

    public static String buildDestinationName(String exchange, String routingKey) {
        // Exchange "" with routingKey null also returns null, through the routingKey branch.
        if (exchange == null && routingKey == null) {
            return null;
        }

        if (exchange != null && exchange.length() > 0) {
            return exchange;
        } else {
            return routingKey;
        }
    }

    /**
     * Reads the remote address and port of the channel's connection via reflection.
     * Returns null if the connection, its address or its port is not available.
     */
    public static ConnectionInfo extractConnectionInfoFromChannel(Object channel) {
        if (channel == null) {
            return null;
        }

        try {
            Object connection = reflectiveInvoker.publicOnly().getMethod(Object.class, channel, "getConnection").invoke();
            if (connection != null) {
                InetAddress remoteInetAddress = reflectiveInvoker.publicOnly().getMethod(InetAddress.class, connection, "getAddress").invoke();
                Integer port = reflectiveInvoker.publicOnly().getMethod(Integer.class, connection, "getPort").invoke();

                if (remoteInetAddress != null) {
                    // The hostname is taken from the address without a DNS lookup.
                    String hostname = InetAddressUtil.getHostnameNoDNSLookup(remoteInetAddress);
                    int portNo = 0;
                    if (port != null) {
                        // A ConnectionInfo is built only when both address and port are available;
                        // every other branch falls through to null.
                        portNo = port;
                        return new ConnectionInfo(hostname, portNo, MessagingConstants.TOPOLOGY_EXTERNAL);
                    }
                    AmqpSensor.get().logThrottledWarning("Connection %s (of type %s) of channel %s returned port value of type %s but %s was expected "
                            + "- RabbitMqIntrospection returning null", connection, connection.getClass().getName(), channel, "null", Integer.class.getName()
                    );
                } else {
                    AmqpSensor.get().logThrottledWarning("Connection %s (of type %s) of channel %s (of type %s) returned null address "
                            + "- RabbitMqIntrospection returning null", connection, connection.getClass().getName(), channel, channel.getClass().getName()
                    );
                }
            } else {
                AmqpSensor.get().logThrottledWarning("Channel %s (of type %s) is missing expected connection property "
                        + "- RabbitMqIntrospection returning null", channel, channel.getClass().getName()
                );
            }
        } catch (Exception e) {
            AmqpSensor.get().logException(Logger.LogLevel.WARNING, String.format("Exception occurred when extracting ConnectionInfo from "
                    + "channel %s (of type %s) - RabbitMqIntrospection returning null", channel, channel.getClass().getName()), e
            );
        }
        return null;
    }
}
