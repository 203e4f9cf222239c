/*
 * Collects everything needed to start one span: a single parent reference, the tags and whether
 * the active span should be ignored. `start()` passes the builder itself to the `DynatraceSpan`
 * constructor, which reads this state back through the package-private getters. Each accepted
 * `asChildOf` or `addReference` call replaces whatever parent was set before, and
 * `ignoreActiveSpan()` clears the parent. A parent that represents a PurePath, or is not one of
 * this package's span or context types, is skipped with a debug log, and the builder is left as it
 * was. `startActive` hands the started span to the scope manager shared with the tracer.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.tag.Tag;

import java.util.LinkedHashMap;
import java.util.Map;

class DynatraceSpanBuilder implements Tracer.SpanBuilder {

    /**
     * Kind of link to the recorded parent; kept in parentType so that `addReference` can refuse a
     * `follows_from` link once a `child_of` parent exists.
     */
    enum ReferenceType {
        CHILD_OF,
        FOLLOWS_FROM,
    }

    private final DynatraceScopeManager scopeManager;

    private final String operationName;

    /**
     * The setters keep at most one of parentSpan and parentSpanContext non-null; both are null
     * before any parent is accepted and after `ignoreActiveSpan()`.
     */
    private DynatraceSpan parentSpan;
    private DynatraceSpanContext parentSpanContext;
    /**
     * Null until the first parent is accepted, and not cleared by `ignoreActiveSpan()`.
     */
    private ReferenceType parentType;

    /**
     * Insertion order is kept; a repeated key overwrites the value but keeps the key's first
     * position.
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

    /**
     * Returns the builder's own map, so changes made through it change the tags the span will see.
     */
    Map<String, Object> getTags() {
        return tags;
    }

    boolean isIgnoreActiveSpan() {
        return isIgnoreActiveSpan;
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder asChildOf(SpanContext parent) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "asChildOf");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "parent = " + Reflection.getSimpleObjectId(parent));
        }

        // A skipped parent leaves any earlier parent and flags untouched, so the span falls back
        // to whatever was set before.
        if (parent instanceof PurePathRepresentingSpanContext) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore PurePath-representing parent");
            }

            return this;
        }

        if (!(parent instanceof DynatraceSpanContext)) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore invalid parent");
            }

            return this;
        }

        // The span reference is dropped so that the context is the only parent, and an earlier
        // `ignoreActiveSpan()` is undone because an explicit parent is now given.
        parentSpan = null;
        parentSpanContext = (DynatraceSpanContext) parent;
        isIgnoreActiveSpan = false;
        parentType = ReferenceType.CHILD_OF;

        return this;
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder asChildOf(Span parent) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "asChildOf");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "parent = " + Reflection.getSimpleObjectId(parent));
        }

        if (parent instanceof PurePathRepresentingImmutableSpan) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore PurePath-representing parent");
            }

            return this;
        }

        if (!(parent instanceof DynatraceSpan)) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore invalid parent");
            }

            return this;
        }

        // Mirror of the context overload: the live span becomes the parent and any earlier context
        // is dropped.
        parentSpan = (DynatraceSpan) parent;
        parentSpanContext = null;
        isIgnoreActiveSpan = false;
        parentType = ReferenceType.CHILD_OF;

        return this;
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder addReference(String referenceType, SpanContext referencedContext) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "addReference");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "referenceType = " + referenceType);
            Logger.logDebug("opentracng", Logger.Padding.INFO, "referencedContext = " + Reflection.getSimpleObjectId(referencedContext));
        }

        ReferenceType type;
        // Only these exact lowercase strings are accepted; null or any other string leaves the
        // builder unchanged.
        if ("child_of".equals(referenceType)) {
            type = ReferenceType.CHILD_OF;
        } else if ("follows_from".equals(referenceType)) {
            type = ReferenceType.FOLLOWS_FROM;
        } else {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Invalid reference type");
            }

            return this;
        }

        // Only allow follows_from spans if there's no child_of span being used
        if (type == ReferenceType.FOLLOWS_FROM) {
            // Example: `asChildOf(ctxA)` followed by `addReference("follows_from", ctxB)` keeps
            // ctxA. In the reverse order, a later `child_of` replaces a `follows_from` parent, and
            // a second `child_of` replaces the first.
            if (parentType == ReferenceType.CHILD_OF) {
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore reference (already have parent via child_of)");
                }

                return this;
            }

            // Agent option that turns every `follows_from` reference into a no-op, even when no
            // parent is set yet.
            if (AgentOptions.optionIgnoreFollowsFromSpanReferencesJava) {
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore follows_from reference (disabled)");
                }

                return this;
            }
        }

        // The type check comes after the reference-type checks, so a rejected `follows_from` never
        // inspects the context.
        if (!(referencedContext instanceof DynatraceSpanContext)) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore invalid parent");
            }

            return this;
        }

        parentSpan = null;
        parentSpanContext = (DynatraceSpanContext) referencedContext;
        isIgnoreActiveSpan = false;
        // Records the kind of link, so that a later `follows_from` reference sees whether the
        // current parent came from `child_of`.
        parentType = type;

        return this;
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder ignoreActiveSpan() {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "ignoreActiveSpan");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
        }

        // parentType is left as it was, so after `asChildOf(x)` and then `ignoreActiveSpan()`, a
        // `follows_from` reference is still refused.
        parentSpan = null;
        parentSpanContext = null;
        isIgnoreActiveSpan = true;

        return this;
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder withTag(String key, String value) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withTag");

        withTagInternal(key, value);

        return this;
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder withTag(String key, boolean value) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withTag");

        withTagInternal(key, value);

        return this;
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder withTag(String key, Number value) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withTag");

        withTagInternal(key, value);

        return this;
    }

    @OpenTracingAPI
    public <T> Tracer.SpanBuilder withTag(Tag<T> tag, T value) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withTag");

        // A null Tag yields a null key, which `withTagInternal` drops.
        String key = tag == null ? null : tag.getKey();

        withTagInternal(key, value);

        return this;
    }

    private void withTagInternal(String key, Object value) {
        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "key = " + key);
            Logger.logDebug("opentracng", Logger.Padding.INFO, "value = " + value);
        }

        // Both must be non-null to be stored; the boolean overload boxes its primitive argument,
        // so only its key can be null.
        if (key == null || value == null) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore due to null key or value");
            }

            return;
        }

        tags.put(key, value);
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder withStartTimestamp(long microseconds) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "withStartTimestamp");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
        }

        // Unimplemented - ignore timestamp

        return this;
    }

    @OpenTracingAPI
    public Span start() {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpanBuilder.class, "start");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
        }

        // Any Exception thrown while building the span is logged as a warning, and
        // `NoopSpan.INSTANCE` is returned instead of propagating the error into the caller's code.
        try {
            final DynatraceSpan result = new DynatraceSpan(this);

            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
            }

            return result;
        } catch (Exception e) {
            OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
            return NoopSpan.INSTANCE;
        }
    }

    @OpenTracingAPI
    public Span startManual() {
        // No separate unactivated path exists; this behaves exactly like `start()`.
        return start();
    }

    @OpenTracingAPI
    public Scope startActive(boolean finishSpanOnClose) {
        // If `start()` fell back to the no-op span, that no-op span is what gets activated.
        return scopeManager.activate(start(), finishSpanOnClose);
    }
}
