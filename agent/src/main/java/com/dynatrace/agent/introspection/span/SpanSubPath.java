/*
 * Records one span from a foreign tracer as an agent subpath. The constructor decides whether the
 * span is captured and picks its parent: the current sensor node, an explicit or active local
 * span, remote headers or a blob, or no parent at all. It then starts the subpath, writes the
 * start attachment, enters and suspends a method tag, and publishes a local link and serialized
 * link data for children. Later calls collect the end name, attributes and status. activateNode
 * and deactivateNode swap the thread's trace tag subpath under activation locks. finish writes the
 * end values and ends the path, deferring itself while the span is active.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.constants.ProtobufEnums.FOREIGN_TRACER_SYSTEM;
import com.dynatrace.agent.constants.ProtobufEnums.SPAN_ATTACHMENT_SDS_VERSION;
import com.dynatrace.agent.constants.ProtobufEnums.SPAN_KIND;
import com.dynatrace.agent.constants.ProtobufEnums.SPAN_STATUS_CODE;
import com.dynatrace.agent.introspection.span.config.SpanEventData;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.OrderableReentrantLock;
import com.dynatrace.agent.util.OrderableReentrantLock.DualLock;
import com.dynatrace.agent.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The isActive, isFinished and finishOnDeactivate flags are read and written by finish,
 * activateNode and deactivateNode only while activationLock is held; the setters and getters do
 * not take it.
 */
public class SpanSubPath {
    // Span definition
    private final SpanSensor sensor;
    private final boolean isDebug;
    private final String logPrefix;
    /**
     * Kept apart from spanNameAtEnd so finish writes an end name only when it differs from this
     * one.
     */
    private final String spanNameAtStart;
    private final String instrumentationLibraryName;
    private final String instrumentationLibraryVersion;
    private final ProtobufEnums.SPAN_KIND spanKind;

    // Dynamic Span information
    private String spanNameAtEnd;
    /**
     * Stays null unless methodEnter succeeded in the constructor.
     */
    private TraceIdAndSpanId traceIdAndSpanId;
    /**
     * Null when capture is denied or no parent could be chosen for a non-entry-point span; every
     * later operation checks it and becomes a no-op.
     */
    private final SubPathReference subPathReference;
    private final int serialNo;
    /**
     * Null exactly when subPathReference is null; otherwise created once in the constructor and
     * reused by finish for the end values.
     */
    private final AttachmentBuilder attachment;
    /**
     * Pairs the sensor node position this span forked from with the local link children fork from;
     * null unless methodEnter succeeded.
     */
    private SpanUplink localLink;
    /**
     * Both link fields are set only when Links.create returned a usable handle; otherwise the
     * getters return null.
     */
    private DistributedTracingHeaders serializedLinkHeaders;
    private byte[] serializedLinkBlob;
    /**
     * Guards the activation flags; activateNode and deactivateNode also lock the other span's lock
     * through DualLock.
     */
    private final OrderableReentrantLock activationLock = new OrderableReentrantLock();
    private boolean isActive;
    private boolean isFinished;
    /**
     * Insertion-ordered so attributes are written to the attachment in the order they were given.
     */
    private final Map<String, Object> attributesAtStart = new LinkedHashMap<>();
    private final Map<String, Object> attributesAtEnd = new LinkedHashMap<>();
    /**
     * True when the parent chosen was the active local span or the current sensor node, not an
     * explicit local or remote parent or no parent.
     */
    private boolean hasAttachedToActiveNode;
    /**
     * Set when finish is called while the span is active, so deactivateNodeInternal can complete
     * the finish afterwards.
     */
    private boolean finishOnDeactivate;
    private ProtobufEnums.SPAN_STATUS_CODE statusCode;
    private String statusDescription;

    /**
     * The parentSpanLocalLink and activeSpanLocalLink arguments are used only if their recorded
     * sensor position matches the current node, or if no sensor node is current; attributes must
     * be non-null because putAll reads it.
     */
    public SpanSubPath(
            SpanSensor sensor,
            FOREIGN_TRACER_SYSTEM tracerSystem,
            String spanName,
            Map<String, Object> attributes,
            String instrumentationLibraryName,
            String instrumentationLibraryVersion,
            SPAN_KIND spanKind,
            long methodId,
            DistributedTracingHeaders parentSpanContextHeaders,
            byte[] parentSpanContextBlob,
            SpanUplink parentSpanLocalLink,
            SpanUplink activeSpanLocalLink,
            boolean isIgnoreActiveSpan) {
        this.instrumentationLibraryName = instrumentationLibraryName;
        this.instrumentationLibraryVersion = instrumentationLibraryVersion;
        this.spanKind = spanKind;

        final SpanSensorConfig config = sensor.getConfig();
        this.sensor = sensor;
        this.isDebug = sensor.isDebug();
        this.logPrefix = sensor.getLoggingPrefix();
        this.spanNameAtStart = spanName;
        this.attributesAtStart.putAll(attributes);
        // The same serial number ties together the attachment, the stack trace attachment,
        // methodEnter, the suspend and the final methodExit.
        this.serialNo = Agent.getNextSerialNumber();

        // These defaults stay in place when the span does not fork from a sensor node, so the
        // stored local link then carries NO_PATH and position 0.
        long sensorNodePathHandle = CorrelationInterface.NO_PATH;
        int sensorNodeTreePosition = 0;

        // The config check is skipped when the sensor itself disallows capture, because of the
        // short-circuit and.
        final boolean isCapture =
                sensor.isCapture()
                        && config.isCapture(
                                instrumentationLibraryName,
                                instrumentationLibraryVersion,
                                spanKind,
                                spanName,
                                attributes);
        // Parent precedence under a sensor node is explicit local link, then active local link,
        // then the current node. In a pure span stack it is explicit local link, then remote
        // headers or blob, then active local link, then a root that is allowed only for entry
        // points.
        if (isCapture) {
            // Only createRootSpan refuses to start when this is false; the other creators pass it
            // on to startArtificialPath.
            boolean isEntryPoint =
                    sensor.isEntryPoint()
                            && config.isEntryPoint(
                                    instrumentationLibraryName,
                                    instrumentationLibraryVersion,
                                    spanKind,
                                    spanName,
                                    attributes);
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.INFO, "Allowed to be entrypoint: " + isEntryPoint);
            }

            // look if we are running on a method node or a span node
            TraceTag traceTag = TraceTagStorage.getTraceTag();
            // A sensor node is current only if the trace tag has a started subpath that is not a
            // span node.
            boolean hasCurrentSensorNode =
                    traceTag != null
                            && traceTag.isSubPathStarted()
                            && !traceTag.subPath.getSubPathRef().isSpanNode();
            if (hasCurrentSensorNode) {
                // we are running in span nested in regular nodes, specify the current node in order
                // to create a
                // fork

                // get node details for current sensor tree position
                long currentPathHandle = traceTag.subPath.getSubPathRef().getHandle();
                // For example, if the current node has handle H at position 3, a parent link
                // recorded at H and position 3 is used, and one recorded at H and position 2 falls
                // through to the next choice.
                int currentNodeTreePosition = traceTag.subPath.getSubPathRef().getNodeTreePosition();

                // check if span has an explicit link to the current sensor tree position
                if (parentSpanLocalLink != null
                        && parentSpanLocalLink.getSensorNodePathHandle() == currentPathHandle
                        && parentSpanLocalLink.getNodeTreePosition() == currentNodeTreePosition) {
                    // fork from an explicit local link

                    // create child span which is forked from the local link
                    subPathReference =
                            createSpanAsChildOfExplicitLocalSpan(
                                    sensor, parentSpanLocalLink.getLocalLink(), isEntryPoint);
                    // The span inherits the sensor position of its parent link, so its own
                    // children can match the same node.
                    sensorNodePathHandle = parentSpanLocalLink.getSensorNodePathHandle();
                    sensorNodeTreePosition = parentSpanLocalLink.getNodeTreePosition();
                } else if (activeSpanLocalLink != null
                        && activeSpanLocalLink.getSensorNodePathHandle() == currentPathHandle
                        && activeSpanLocalLink.getNodeTreePosition() == currentNodeTreePosition) {
                    // fork from the currently active local span from the span stack, if that stack
                    // was used

                    // create child span which is forked from the local link
                    subPathReference =
                            createSpanAsChildOfImplicitLocalSpan(
                                    sensor, activeSpanLocalLink.getLocalLink(), isEntryPoint);
                    // Same as the explicit case, but the span is marked as attached to the active
                    // node.
                    sensorNodePathHandle = activeSpanLocalLink.getSensorNodePathHandle();
                    sensorNodeTreePosition = activeSpanLocalLink.getNodeTreePosition();
                    hasAttachedToActiveNode = true;
                } else {
                    // no local link, fork from the current sensor node
                    subPathReference = createSpanAsChildOfSensorNode(sensor, traceTag, isEntryPoint);
                    // Forking directly from the current sensor node records that node's handle and
                    // position for children.
                    sensorNodePathHandle = currentPathHandle;
                    sensorNodeTreePosition = traceTag.subPath.getSubPathRef().getNodeTreePosition();
                    hasAttachedToActiveNode = true;
                }
            } else {
                // we are running in span with a pure span stack, start new path

                if (parentSpanLocalLink != null) {
                    // span with explicit local parent

                    subPathReference =
                            createSpanAsChildOfExplicitLocalSpan(
                                    sensor, parentSpanLocalLink.getLocalLink(), isEntryPoint);
                } else if (parentSpanContextHeaders != null || parentSpanContextBlob != null) {
                    // span with uplink

                    subPathReference =
                            createSpanAsChildOfRemoteSpan(
                                    sensor,
                                    parentSpanContextHeaders,
                                    parentSpanContextBlob,
                                    isEntryPoint);
                } else if (activeSpanLocalLink != null) {
                    // span with implicit uplink

                    subPathReference =
                            createSpanAsChildOfImplicitLocalSpan(
                                    sensor, activeSpanLocalLink.getLocalLink(), isEntryPoint);
                    // Only the implicit active parent sets this flag in the pure span branch.
                    hasAttachedToActiveNode = true;
                } else {
                    // root span or disallowed entry point

                    subPathReference = createRootSpan(sensor, isEntryPoint);
                }
            }
        } else {
            // With no subpath, the attachment is null, no method tag is entered, and every getter
            // returns null.
            subPathReference = null;

            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span is not allowed to be captured");
            }
        }

        // Also null when a create method returned null, for example a root span that is not an
        // entry point.
        if (subPathReference != null) {
            subPathReference.markAsSpanPath();

            if (isDebug) {
                if (subPathReference.isDropped()) {
                    Logger.logDebug(
                            logPrefix,
                            Padding.SUCCESS,
                            "Created SubPath (dropped by correlation) " + subPathReference.toString());
                } else {
                    Logger.logDebug(
                            logPrefix, Padding.SUCCESS, "Created SubPath " + subPathReference.toString());
                }
            }

            // create a new attachment
            this.attachment =
                    subPathReference.createNodeAttachment(
                            this.serialNo,
                            AttachmentConstants.ATTACHMENT_SPAN_ID,
                            SPAN_ATTACHMENT_SDS_VERSION.V2);

            // enable fast access
            this.attachment.enableFastAccess();
            // Fast access is enabled just around the writes, and the finally block disables it
            // even if a write throws.
            try {
                // write attachment content
                this.attachment.setInt(AttachmentConstants.SPAN_TRACING_SYSTEM, tracerSystem.getNumericValue());
                this.attachment.setCachedString(AttachmentConstants.SPAN_NAME_AT_START, spanNameAtStart);
                // Each attribute is written as its key followed by a typed value through
                // writeAttribute.
                for (Map.Entry<String, Object> tag : attributesAtStart.entrySet()) {
                    writeAttribute(
                            this.attachment, AttachmentConstants.SPAN_ATTRIBUTE_KEY_AT_START, tag.getKey(), tag.getValue());
                }
                // A null library name, version or kind is omitted rather than written.
                if (instrumentationLibraryName != null) {
                    this.attachment.setCachedString(
                            AttachmentConstants.SPAN_INSTRUMENTATION_LIBRARY_NAME, instrumentationLibraryName);
                }
                if (instrumentationLibraryVersion != null) {
                    this.attachment.setCachedString(
                            AttachmentConstants.SPAN_INSTRUMENTATION_LIBRARY_VERSION, instrumentationLibraryVersion);
                }
                if (spanKind != null) {
                    this.attachment.setEnum(AttachmentConstants.SPAN_KIND, spanKind);
                }
            } finally {
                // disable fast access
                this.attachment.disableFastAccess();
            }

            // insert agent-managed stack trace, if enabled
            if (AgentOptions.optionCaptureStackTraceForEverySpanJava) {
                // This uses the same serial number as the span attachment, so both belong to the
                // same span tag.
                subPathReference.createStackTraceAttachment(serialNo);
            }

            // insert span tag
            boolean entered =
                    this.subPathReference.methodEnter(
                            methodId, serialNo, CorrelationInterface.METHOD_CATEGORY_NONE, true, false, false, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
            // When the enter fails, the trace and span ids, the local link and the link data all
            // stay null, but the subpath still exists and finish still ends it.
            if (entered) {
                this.traceIdAndSpanId = subPathReference.getTraceIdAndSpanId();

                if (isDebug) {
                    Logger.logDebug(logPrefix, Padding.INFO, "SpanID: " + traceIdAndSpanId);
                }

                // store local link which will be used by children spans
                LocalLink localChildrenLink =
                        subPathReference.addLocalLink(sensor.getSensorId(), false, 0);
                // Children compare the handle and position stored here against their current
                // sensor node before forking from this span's local link.
                this.localLink =
                        SpanUplink.of(sensorNodePathHandle, sensorNodeTreePosition, localChildrenLink);

                // create headers for this span tag in the currentTraceTag and use these as links
                long linkHandle = Links.create(subPathReference);
                // Both the no-link and the dropped-link handles are skipped, so headers and blob
                // are produced only for a real link.
                if (linkHandle != Links.NO_LINK && linkHandle != CorrelationInterface.DROPPED_LINK) {
                    // distributed tracing headers
                    this.serializedLinkHeaders =
                            DistributedTracingHeaders.serializeLink(
                                    linkHandle, SpanSensor.getTraceSettings(), true);
                    if (isDebug) {
                        Logger.logDebug(
                                logPrefix, Padding.INFO, "Inserted link " + this.serializedLinkHeaders);
                    }

                    // blob
                    this.serializedLinkBlob = Links.serializeToBlob(linkHandle);

                    // link
                    subPathReference.addLink(false, sensor.getSensorId(), linkHandle);
                }

                // suspend span tag until the span is finished
                subPathReference.methodSuspendNoAutoSensor(serialNo);
            }
        } else {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Could not start path");
            }
            // The attachment is left null so finish skips the end-value writes.
            this.attachment = null;
        }
    }

    /**
     * Adds a local link tag on the thread's current subpath and starts the new path from it, so
     * the span appears as a fork of that sensor node.
     */
    private static SubPathReference createSpanAsChildOfSensorNode(
            SpanSensor sensor, TraceTag traceTag, boolean isEntryPoint) {
        if (sensor.isDebug()) {
            Logger.logDebug(sensor.getLoggingPrefix(), Padding.INFO, "Span with subpath node as parent");
        }

        final LocalLink localLink =
                traceTag.subPath.addLocalLinkTag(
                        sensor.getSensorId(), false, 1);
        return SubPathReference.startArtificialPath(sensor.getSensorId(), isEntryPoint, localLink);
    }

    /**
     * Returns null if the parent span had no local link, which leaves the span uncaptured.
     */
    private static SubPathReference createSpanAsChildOfExplicitLocalSpan(
            SpanSensor sensor, LocalLink parentSpanLocalLink, boolean isEntryPoint) {
        final boolean isDebug = sensor.isDebug();
        final String logPrefix = sensor.getLoggingPrefix();

        if (parentSpanLocalLink != null) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.INFO, "Span with explicit parent span");
            }
            return SubPathReference.startArtificialPath(
                    sensor.getSensorId(), isEntryPoint, parentSpanLocalLink);
        }

        return null;
    }

    /**
     * Same as the explicit variant except that nothing is logged; a null link again yields null.
     */
    private static SubPathReference createSpanAsChildOfImplicitLocalSpan(
            SpanSensor sensor, LocalLink parentSpanLocalLink, boolean isEntryPoint) {
        final boolean isDebug = sensor.isDebug();
        final String logPrefix = sensor.getLoggingPrefix();

        if (parentSpanLocalLink != null) {
            return SubPathReference.startArtificialPath(
                    sensor.getSensorId(), isEntryPoint, parentSpanLocalLink);
        }

        return null;
    }

    /**
     * Headers take precedence when both headers and blob are given; null is returned only when
     * both are null.
     */
    private static SubPathReference createSpanAsChildOfRemoteSpan(
            SpanSensor sensor,
            DistributedTracingHeaders parentSpanContextHeaders,
            byte[] parentSpanContextBlob,
            boolean isEntryPoint) {
        final boolean isDebug = sensor.isDebug();
        final String logPrefix = sensor.getLoggingPrefix();

        if (parentSpanContextHeaders != null) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.INFO, "Span with uplink: " + parentSpanContextHeaders);
            }
            return SubPathReference.startArtificialPath(
                    sensor.getSensorId(), isEntryPoint, parentSpanContextHeaders);
        }
        if (parentSpanContextBlob != null) {
            if (isDebug) {
                Logger.logDebug(
                        logPrefix,
                        Padding.INFO,
                        "Span with uplink: " + HexUtil.bytesToHexString(parentSpanContextBlob));
            }
            return SubPathReference.startArtificialPath(
                    sensor.getSensorId(), isEntryPoint, parentSpanContextBlob);
        }

        return null;
    }

    /**
     * Only entry points may start a parentless path; otherwise null is returned and the span is
     * not captured.
     */
    private static SubPathReference createRootSpan(SpanSensor sensor, boolean isEntryPoint) {
        final boolean isDebug = sensor.isDebug();
        final String logPrefix = sensor.getLoggingPrefix();

        // path start without parent, must be an entrypoint
        if (isEntryPoint) {
            // only start new path if entry point is allowed
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.INFO, "Span without parent");
            }
            return SubPathReference.startArtificialRootPath(sensor.getSensorId(), isEntryPoint);
        }

        if (isDebug) {
            Logger.logDebug(logPrefix, Padding.ABORT, "Span is not allowed to be entrypoint");
        }
        return null;
    }

    /**
     * Null when the span was not captured or its method tag could not be entered.
     */
    public TraceIdAndSpanId getTraceIdAndSpanId() {
        return traceIdAndSpanId;
    }

    /**
     * Children started under this span can use the flag to tell an implicit parent from an
     * explicit one.
     */
    public boolean hasAttachedToActiveNode() {
        return this.hasAttachedToActiveNode;
    }

    public DistributedTracingHeaders getSerializedLinkHeaders() {
        return serializedLinkHeaders;
    }

    public byte[] getSerializedLinkBlob() {
        return serializedLinkBlob;
    }

    public SpanUplink getLocalLink() {
        return localLink;
    }

    /**
     * Null keys or values and calls after finish are ignored; a repeated key overwrites its
     * earlier end value.
     */
    public void setTag(String key, Object value) {
        if (isDebug) {
            Logger.logDebug(logPrefix, Padding.INFO, "key = " + key);
            Logger.logDebug(logPrefix, Padding.INFO, "value = " + value);
        }
        if (key == null || value == null) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Ignore due to null key or value");
            }
            return;
        }

        if (isFinished) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span already finished");
            }
            return;
        }

        // Values are only buffered here; finishInternal writes those that differ from the start
        // attributes.
        this.attributesAtEnd.put(key, value);
    }

    /**
     * Not locked and not null-checked, so passing null restores the start name for getSpanName and
     * the finish write.
     */
    public void setSpanName(String operationName) {
        if (isFinished) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span already finished");
            }
            return;
        }

        this.spanNameAtEnd = operationName;
    }

    /**
     * Checks run in order: the disable option, a missing name, finished state, then the subpath.
     * Events are passed straight to the subpath rather than buffered until finish.
     */
    public void addEvent(SpanEventData spanEvent) {
        if (AgentOptions.optionDisableOpenTelemetryAddSpanEventJava) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "ignore span event, option is disabled");
            }
            return;
        }

        if (spanEvent == null || StringUtils.isNullOrEmpty(spanEvent.getName())) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "ignore span event, as name is empty");
            }
            return;
        }

        if (isDebug) {
            Logger.logDebug(logPrefix, Padding.INFO, "name = " + spanEvent.getName());
        }
        if (isFinished) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span already finished");
            }
            return;
        }

        if (subPathReference == null) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span has no subpath");
            }
            return;
        }

        subPathReference.addSpanEvent(spanEvent);
    }

    /**
     * Serializes with activate and deactivate so the active check and the finished flag cannot
     * race.
     */
    public void finish() {
        this.activationLock.lock();
        try {
            finishInternal();
        } finally {
            this.activationLock.unlock();
        }
    }

    /**
     * Reached from finish and from deactivateNodeInternal, and both callers hold this span's
     * activationLock.
     */
    private void finishInternal() {
        // ensure that the path isn't finished multiple times
        if (isFinished) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span already finished");
            }
            return;
        }

        // ensure that the path isn't ended while beeing active
        if (isActive) {
            // The finish is deferred instead of dropped; deactivation runs it once the span is no
            // longer active.
            finishOnDeactivate = true;

            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span still active");
            }
            return;
        }
        // Set before the subpath check, so an uncaptured span still reports finished and rejects
        // later tags.
        isFinished = true;

        // ensure that path exists
        if (subPathReference == null) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Subpath is null");
            }
            return;
        }

        // update attachment with end values
        if (this.attachment != null) {
            // enable fast access
            attachment.enableFastAccess();

            try {
                // add span name
                if (this.spanNameAtEnd != null && !this.spanNameAtEnd.equals(this.spanNameAtStart)) {
                    attachment.setCachedString(AttachmentConstants.SPAN_NAME_AT_END, this.spanNameAtEnd);
                }
                // add additional span attributes
                for (Map.Entry<String, Object> tag : attributesAtEnd.entrySet()) {
                    // For example, with start attributes {k=1} and end attributes {k=1, m=2}, only
                    // m is written; {k=2} would rewrite k.
                    Object valueAtStart = attributesAtStart.get(tag.getKey());
                    if (valueAtStart == null || !valueAtStart.equals(tag.getValue())) {
                        writeAttribute(
                                attachment, AttachmentConstants.SPAN_ATTRIBUTE_KEY_AT_END, tag.getKey(), tag.getValue());
                    }
                }
                // add span status
                if (statusCode != null) {
                    attachment.setEnum(AttachmentConstants.SPAN_STATUS_CODE, statusCode);
                }
                if (this.statusDescription != null) {
                    attachment.setCachedString(
                            AttachmentConstants.SPAN_STATUS_MESSAGE, this.statusDescription);
                }
            } finally {
                // disable fast access
                attachment.disableFastAccess();
            }
        }

        // exit/end the span path
        subPathReference.methodExit(serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
        // The suspended tag is exited before the path is ended, mirroring the enter-then-suspend
        // order in the constructor.
        subPathReference.endPathNoAutoSensors();
        if (isDebug) {
            Logger.logDebug(logPrefix, Padding.SUCCESS, "Ended path " + subPathReference.toString());
        }
    }

    /**
     * Always writes the key, then the value in a field chosen by its type. Double and Float are
     * tested before Number so they keep their floating type. Other Numbers go through longValue,
     * so for example a BigDecimal of 2.5 is stored as 2. Values of any other type write only the
     * key.
     */
    private static void writeAttribute(
            AttachmentBuilder attachment, short target, String key, Object value) {
        attachment.setCachedString(target, key);
        if (value instanceof String) {
            // String values are cut to the configured span attribute truncation limit.
            attachment.setCachedString(
                    (short) 5,
                    (String) value,
                    Agent.getConfig().getStringTruncationLimitSpanAttribute());
        } else if (value instanceof Boolean) {
            attachment.setBool((short) 1, (Boolean) value);
        } else if (value instanceof Double) {
            attachment.setDouble((short) 4, (Double) value);
        } else if (value instanceof Float) {
            attachment.setFloat((short) 7, (Float) value);
        } else if (value instanceof Number) {
            attachment.setLong((short) 3, ((Number) value).longValue());
        }
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * When another span is active on this trace tag, both spans' locks are taken together, so the
     * hand-over of the isActive flag happens as one step.
     */
    public boolean activateNode(TraceTag traceTag) {
        final SpanSubPath activeSpanSubPath = traceTag.subPath.activeSpanSubPath;
        if (activeSpanSubPath == null) {
            this.activationLock.lock();
            try {
                return activateNodeInternal(traceTag);
            } finally {
                this.activationLock.unlock();
            }
        } else {
            final DualLock lock = new DualLock(this.activationLock, activeSpanSubPath.activationLock);
            lock.lock();
            try {
                return activateNodeInternal(traceTag);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns false without switching when there is no subpath or the span is already active or
     * finished.
     */
    private boolean activateNodeInternal(TraceTag traceTag) {
        // ensure that path exists
        if (subPathReference == null) {
            return false;
        }

        // ensure we're exclusive
        if (isActive) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span already active");
            }
            return false;
        }

        // ensure we're not finished yet
        if (isFinished) {
            if (isDebug) {
                Logger.logDebug(logPrefix, Padding.ABORT, "Span already finished");
            }
            return false;
        }

        // check cross thread usage
        final SpanSubPath activeSpanSubPath = traceTag.subPath.activeSpanSubPath;

        if (isDebug) {
            Logger.logDebug(
                    logPrefix,
                    Padding.INFO,
                    "traceTag.subPath.getSubPathRef: " + traceTag.subPath.getSubPathRef());
            if (activeSpanSubPath != null) {
                Logger.logDebug(
                        logPrefix,
                        Padding.INFO,
                        "activeSpanSubPath.subPathReference: " + activeSpanSubPath.subPathReference);
            }
        }
        // this should not happen, as both nodes have acquired exclusive locks
        if (activeSpanSubPath != null
                && traceTag.subPath.getSubPathRef() != null
                && traceTag.subPath.getSubPathRef() != activeSpanSubPath.subPathReference) {
            sensor.logThrottledWarning(
                    "activate: traceTag.subPath.getSubPathRef() != activeSpanSubPath.subPathReference");
        }

        if (isDebug) {
            if (activeSpanSubPath != null) {
                Logger.logDebug(
                        logPrefix,
                        Padding.SUCCESS,
                        "Deactivate subpath " + activeSpanSubPath.subPathReference.toString());
            }
            Logger.logDebug(
                    logPrefix, Padding.SUCCESS, "Activate subpath " + subPathReference.toString());
        }

        // The old span is not stacked here; the caller must keep it and its subpath reference and
        // pass them back to deactivateNode to restore them.
        traceTag.subPath.switchToSubPath(subPathReference);
        traceTag.subPath.activeSpanSubPath = this;
        // mark as active
        this.isActive = true;

        // deactivate old node
        if (activeSpanSubPath != null) {
            // The previous span only loses its active flag; its subpath is left as it is.
            activeSpanSubPath.isActive = false;
        }

        return true;
    }

    /**
     * The arguments are the span and subpath reference that were current before this span was
     * activated; either may be null.
     */
    public void deactivateNode(
            SpanSubPath previousActiveSpanSubPath, SubPathReference previousActiveSubPathReference) {
        if (previousActiveSpanSubPath == null) {
            this.activationLock.lock();
            try {
                deactivateNodeInternal(previousActiveSpanSubPath, previousActiveSubPathReference);
            } finally {
                this.activationLock.unlock();
            }
        } else {
            final DualLock lock =
                    new DualLock(this.activationLock, previousActiveSpanSubPath.activationLock);
            lock.lock();
            try {
                deactivateNodeInternal(previousActiveSpanSubPath, previousActiveSubPathReference);
            } finally {
                lock.unlock();
            }
        }
    }

    private void deactivateNodeInternal(
            SpanSubPath previousActiveSpanSubPath, SubPathReference previousActiveSubPathReference) {
        // ensure that path exists
        if (subPathReference == null) {
            return;
        }

        // ensure we were active
        if (!isActive) {
            if (isDebug) {
                Logger.logDebug(logPrefix, "  - Span is not active");
            }
            return;
        }

        // note if the span has already been finished
        if (isFinished && isDebug) {
            Logger.logDebug(logPrefix, "  ! Span already finished");
        }

        // make sure that the current thread is our current thread
        // check if we are currently active
        TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
        SubPathReference traceTagSubPathRef = traceTag.subPath.getSubPathRef();
        // If another subpath is current here, the span was activated on a different thread, so
        // nothing is changed.
        if (traceTagSubPathRef != subPathReference) {
            // cross-thread usage -> ignore
            if (isDebug) {
                Logger.logDebug(logPrefix, "  - Span is not active on this thread");
            }
            return;
        }

        // check if we should really switch to another node, or if are we already active
        if (previousActiveSpanSubPath != null && previousActiveSpanSubPath.isActive) {
            previousActiveSpanSubPath = null;
            previousActiveSubPathReference = null;
        }

        if (isDebug) {
            Logger.logDebug(
                    logPrefix, Padding.SUCCESS, "Deactivate subpath " + subPathReference.toString());
            if (previousActiveSubPathReference != null) {
                Logger.logDebug(
                        logPrefix,
                        Padding.SUCCESS,
                        "Activate subpath " + previousActiveSubPathReference.toString());
            }
        }
        // A null reference leaves the thread without a current subpath.
        traceTag.subPath.switchToSubPath(previousActiveSubPathReference);

        traceTag.subPath.activeSpanSubPath = previousActiveSpanSubPath;

        // reactivate previous node
        if (previousActiveSpanSubPath != null) {
            previousActiveSpanSubPath.isActive = true;
        }

        // deactivate local node
        this.isActive = false;

        // finish now, if finishing was requested while active
        if (this.finishOnDeactivate) {
            finishInternal();
        }
    }

    public ProtobufEnums.SPAN_STATUS_CODE getStatusCode() {
        return statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    /**
     * Clears any earlier description, so only the code is written at finish.
     */
    public void setStatus(SPAN_STATUS_CODE statusCode) {
        this.statusCode = statusCode;
        this.statusDescription = null;
    }

    public void setStatus(SPAN_STATUS_CODE statusCode, String description) {
        this.statusCode = statusCode;
        this.statusDescription = description;
    }

    /**
     * Decides with the current name and with the end attributes overriding start attributes for
     * the same key; the merged map is a copy, so neither stored map changes.
     */
    public boolean isTagging() {
        final String name = spanNameAtEnd == null ? spanNameAtStart : spanNameAtEnd;
        final Map<String, Object> attributes = new HashMap<>(attributesAtStart);
        attributes.putAll(attributesAtEnd);

        return this.sensor
                .getConfig()
                .isTagging(
                        instrumentationLibraryName,
                        instrumentationLibraryVersion,
                        spanKind,
                        name,
                        attributes);
    }

    public boolean hasSubPath() {
        return subPathReference != null;
    }

    /**
     * False for an uncaptured span even before finish, and false for every span once finish has
     * completed.
     */
    public boolean isRecording() {
        return this.hasSubPath() && !isFinished;
    }

    public ProtobufEnums.SPAN_KIND getSpanKind() {
        return spanKind;
    }

    /**
     * The end name set by setSpanName wins over the start name whenever it is non-null.
     */
    public String getSpanName() {
        if (spanNameAtEnd != null) {
            return spanNameAtEnd;
        }
        return spanNameAtStart;
    }

    public String getInstrumentationLibraryName() {
        return instrumentationLibraryName;
    }

    public String getInstrumentationLibraryVersion() {
        return instrumentationLibraryVersion;
    }

    public boolean isFinished() {
        return isFinished;
    }
}
