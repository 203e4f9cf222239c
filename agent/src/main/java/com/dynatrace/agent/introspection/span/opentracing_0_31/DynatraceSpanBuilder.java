/*
 * Collects the parent, tags and ignore-active flag for one span, then passes itself to the span
 * constructor in start(). Parent choice is decided by whichever call comes last among asChildOf,
 * addReference and ignoreActiveSpan. Each accepted parent clears the other parent field, so at
 * most one of parentSpan and parentSpanContext is set, and ignoreActiveSpan clears both. Parents
 * of foreign types are ignored and only logged under debug. start() turns any internal Exception
 * into a no-op span, and startManual and startActive are both built on it.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import static com.dynatrace.agent.AgentOptions.optionIgnoreFollowsFromSpanReferencesJava;
import static com.dynatrace.agent.DebugFlags.debugOpenTracingIntrospectionJava;
import static com.dynatrace.agent.Logger.Padding.ABORT;
import static com.dynatrace.agent.Logger.Padding.INFO;
import static com.dynatrace.agent.Logger.logDebug;
import static com.dynatrace.agent.Logger.traceMethodCall;
import static com.dynatrace.agent.util.Reflection.getSimpleObjectId;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer.SpanBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

class DynatraceSpanBuilder implements SpanBuilder {
    /**
     * The two values match the two reference strings accepted by addReference; the stored value
     * decides whether a later follows_from reference may still replace the parent.
     */
    static enum ReferenceType {
        CHILD_OF,
        FOLLOWS_FROM;
    }

    private final DynatraceScopeManager scopeManager;
    private final String operationName;
    private DynatraceSpan parentSpan;
    private DynatraceSpanContext parentSpanContext;
    /**
     * Stays null until a parent is accepted. ignoreActiveSpan does not reset it, so a child_of
     * recorded earlier still blocks later follows_from references.
     */
    private ReferenceType parentType;
    /**
     * Holds only non-null keys and values, in first-insertion order, and is given to the span
     * constructor as is through getTags.
     */
    private final Map<String, Object> tags = new LinkedHashMap<String, Object>();
    private boolean isIgnoreActiveSpan;

    public DynatraceSpanBuilder(DynatraceScopeManager scopeManager, String operationName) {
        this.scopeManager = scopeManager;
        this.operationName = operationName;
    }

    DynatraceScopeManager getScopeManager() {
        return scopeManager;
    }

    String getOperationName() {
        return operationName;
    }

    DynatraceSpan getParentSpan() {
        return parentSpan;
    }

    DynatraceSpanContext getParentSpanContext() {
        return parentSpanContext;
    }

    Map<String, Object> getTags() {
        return tags;
    }

    boolean isIgnoreActiveSpan() {
        return isIgnoreActiveSpan;
    }

    @Override
    @OpenTracingAPI
    public SpanBuilder asChildOf(SpanContext parent) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "asChildOf");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "spanBuilder = " + getSimpleObjectId(this));
            logDebug("opentracng", INFO, "parent = " + getSimpleObjectId(parent));
        }

        // The special parent type is checked first so it gets its own debug message. In both
        // rejecting branches the builder is left unchanged.
        if (parent instanceof PurePathRepresentingSpanContext) {
            if (debugOpenTracingIntrospectionJava) {
                logDebug("opentracng", ABORT, "Ignore PurePath-representing parent");
            }
            return this;
        }

        if (!(parent instanceof DynatraceSpanContext)) {
            if (debugOpenTracingIntrospectionJava) {
                logDebug("opentracng", ABORT, "Ignore invalid parent");
            }
            return this;
        }

        // Accepting a parent also cancels an earlier ignoreActiveSpan call and replaces any parent
        // span or reference recorded before.
        this.parentSpan = null;
        this.parentSpanContext = (DynatraceSpanContext) parent;
        this.isIgnoreActiveSpan = false;
        this.parentType = ReferenceType.CHILD_OF;

        return this;
    }

    @Override
    @OpenTracingAPI
    public SpanBuilder asChildOf(Span parent) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "asChildOf");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "spanBuilder = " + getSimpleObjectId(this));
            logDebug("opentracng", INFO, "parent = " + getSimpleObjectId(parent));
        }

        if (parent instanceof PurePathRepresentingImmutableSpan) {
            if (debugOpenTracingIntrospectionJava) {
                logDebug("opentracng", ABORT, "Ignore PurePath-representing parent");
            }
            return this;
        }

        if (!(parent instanceof DynatraceSpan)) {
            if (debugOpenTracingIntrospectionJava) {
                logDebug("opentracng", ABORT, "Ignore invalid parent");
            }
            return this;
        }

        this.parentSpan = (DynatraceSpan) parent;
        this.parentSpanContext = null;
        this.isIgnoreActiveSpan = false;
        this.parentType = ReferenceType.CHILD_OF;

        return this;
    }

    @Override
    @OpenTracingAPI
    public SpanBuilder addReference(String referenceType, SpanContext referencedContext) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "addReference");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "spanBuilder = " + getSimpleObjectId(this));
            logDebug("opentracng", INFO, "referenceType = " + referenceType);
            logDebug("opentracng", INFO, "referencedContext = " + getSimpleObjectId(referencedContext));
        }

        ReferenceType type;

        // Only these exact lowercase strings are recognized; anything else, including null, leaves
        // the builder as it was.
        if ("child_of".equals(referenceType)) {
            type = ReferenceType.CHILD_OF;
        } else if ("follows_from".equals(referenceType)) {
            type = ReferenceType.FOLLOWS_FROM;
        } else {
            if (debugOpenTracingIntrospectionJava) {
                logDebug("opentracng", ABORT, "Invalid reference type");
            }
            return this;
        }

        // follows_from acts only as a fallback parent: it is dropped once a child_of parent
        // exists, and also when the agent option disables it. For example, follows_from A, then
        // child_of B, then follows_from C leaves B with CHILD_OF, while follows_from A then
        // follows_from C leaves C.
        if (type == ReferenceType.FOLLOWS_FROM) {
            if (parentType == ReferenceType.CHILD_OF) {
                if (debugOpenTracingIntrospectionJava) {
                    logDebug("opentracng", ABORT, "Ignore reference (already have parent via child_of)");
                }
                return this;
            }

            if (optionIgnoreFollowsFromSpanReferencesJava) {
                if (debugOpenTracingIntrospectionJava) {
                    logDebug("opentracng", ABORT, "Ignore follows_from reference (disabled)");
                }
                return this;
            }
        }

        // The type is stored only after the context passes this check, so a rejected context
        // cannot block a later follows_from reference.
        if (!(referencedContext instanceof DynatraceSpanContext)) {
            if (debugOpenTracingIntrospectionJava) {
                logDebug("opentracng", ABORT, "Ignore invalid parent");
            }
            return this;
        }

        this.parentSpan = null;
        this.parentSpanContext = (DynatraceSpanContext) referencedContext;
        this.isIgnoreActiveSpan = false;
        this.parentType = type;

        return this;
    }

    @Override
    @OpenTracingAPI
    public SpanBuilder ignoreActiveSpan() {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "ignoreActiveSpan");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "spanBuilder = " + getSimpleObjectId(this));
        }

        // With both fields cleared the span starts as a root and also skips the active span; a
        // later asChildOf or addReference undoes this.
        this.parentSpan = null;
        this.parentSpanContext = null;
        this.isIgnoreActiveSpan = true;

        return this;
    }

    @Override
    @OpenTracingAPI
    public SpanBuilder withTag(String key, String value) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withTag");
        withTagInternal(key, value);
        return this;
    }

    @Override
    @OpenTracingAPI
    public SpanBuilder withTag(String key, boolean value) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withTag");
        withTagInternal(key, value);
        return this;
    }

    @Override
    @OpenTracingAPI
    public SpanBuilder withTag(String key, Number value) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withTag");
        withTagInternal(key, value);
        return this;
    }

    /**
     * Shared by the three withTag overloads. A null key or value is skipped, and a repeated key
     * replaces the value but keeps the key's first position.
     */
    private void withTagInternal(String key, Object value) {
        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "spanBuilder = " + getSimpleObjectId(this));
            logDebug("opentracng", INFO, "key = " + key);
            logDebug("opentracng", INFO, "value = " + value);
        }

        if (key == null || value == null) {
            if (debugOpenTracingIntrospectionJava) {
                logDebug("opentracng", ABORT, "Ignore due to null key or value");
            }

            return;
        }

        tags.put(key, value);
    }

    @Override
    @OpenTracingAPI
    public SpanBuilder withStartTimestamp(long microseconds) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withStartTimestamp");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "spanBuilder = " + getSimpleObjectId(this));
        }

        // No-op.
        return this;
    }

    @Override
    @OpenTracingAPI
    public Span start() {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "start");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "spanBuilder = " + getSimpleObjectId(this));
        }

        // Any Exception while building the span is logged as a warning and turned into the shared
        // no-op span, so the application gets an untraced span instead of an exception.
        try {
            DynatraceSpan result = new DynatraceSpan(this);

            if (debugOpenTracingIntrospectionJava) {
                logDebug("opentracng", INFO, "result = " + getSimpleObjectId(result));
            }

            return result;
        } catch (Exception e) {
            OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
            return NoopSpan.INSTANCE;
        }
    }

    @Override
    @OpenTracingAPI
    public Span startManual() {
        // Behaves like start(); nothing is activated here.
        return start();
    }

    @Override
    @OpenTracingAPI
    public Scope startActive(boolean finishSpanOnClose) {
        // Starts the span and then activates it through this builder's scope manager. If start
        // fell back to the no-op span, that span is the one activated.
        return scopeManager.activate(start(), finishSpanOnClose);
    }
}
