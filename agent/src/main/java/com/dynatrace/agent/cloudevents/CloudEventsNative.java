/*
 * Java side of the native cloud event engine: each operation passes native config, factory or
 * builder pointers as longs to native methods. Bindings the native side reports by ID are resolved
 * into Binding objects once and cached in an int-keyed map, so later builders and stages reuse
 * them. BindingInfo carries a binding's fields from native code back into Java.
 */
package com.dynatrace.agent.cloudevents;

import com.dynatrace.agent.AccessedByNativeAgent;
import com.dynatrace.agent.util.IntHashMap;

class CloudEventsNative {

    /**
     * Shared by all lookups on this instance and guarded by synchronizing on the map itself.
     */
    private final IntHashMap<Binding> cachedBindings = new IntHashMap<Binding>();

    public CloudEventsNative() {
    }

    public native long createConfig(String sensorKey);

    public native long addDataSource(long configPtr, long stageBit, String dataSourceName);

    public native long finishConfig(long configPtr);

    public native long createBuilder(long eventFactoryPtr, boolean verboseLogging);

    public native void releaseBuilder(long eventBuilderPtr);


    /**
     * Immutable description of one binding: the data source that supplies it and the extractor
     * expression applied to that source.
     */
    public static class Binding {
        public final long bindingId;
        public final long dataSourceId;
        public final String extractorExpression;
        public final int extractorExpressionType;

        public Binding(long bindingId, long dataSourceId, String extractorExpression, int extractorExpressionType) {
            this.bindingId = bindingId;
            this.dataSourceId = dataSourceId;
            this.extractorExpression = extractorExpression;
            this.extractorExpressionType = extractorExpressionType;
        }
    }

    public boolean needsDataFromStage(long eventBuilderPtr, long stageBit) {
        return isAnyBindingFromStagePotentiallyNeeded(eventBuilderPtr, stageBit);
    }

    private native boolean isAnyBindingFromStagePotentiallyNeeded(long eventBuilderPtr, long stageBit);

    public boolean setCurrentStage(long eventFactoryPtr, long eventBuilderPtr, long stageBit) {
        // The factory pointer is dropped; only the builder pointer reaches the native stage
        // setter.
        return setCurrentStage(eventBuilderPtr, stageBit);
    }

    public Binding getNextBindingForCurrentStage(long eventFactoryPtr, long eventBuilderPtr) {
        long bindingId = getNextBindingIdForCurrentStage(eventBuilderPtr);
        return getBinding(eventFactoryPtr, bindingId);
    }

    private Binding getBinding(long eventFactoryPtr, long bindingId) {
        // A negative ID signals that the current stage has no more bindings; processStages ends on
        // the resulting null.
        if (bindingId < 0) {
            return null;
        }

        // IDs above Integer.MAX_VALUE cannot serve as int cache keys, so they throw instead of
        // being silently truncated by the cast below.
        if (bindingId > Integer.MAX_VALUE) {
            throw new IllegalStateException("Got unexpected binding ID " + bindingId);
        }

        int bindingIdAsInt = (int) bindingId;

        synchronized (cachedBindings) {
            Binding binding = cachedBindings.get(bindingIdAsInt);
            // The cache key is the binding ID alone; eventFactoryPtr is consulted only on a miss.
            if (binding != null) {
                return binding;
            }

            BindingInfo bindingInfo = new BindingInfo();
            // When the native lookup returns false, nothing is cached and null is returned, which
            // processStages treats like the end of the stage.
            if (getBinding(eventFactoryPtr, bindingId, bindingInfo)) {
                binding = new Binding(bindingId, bindingInfo.dataSourceId, bindingInfo.extractorExpression, bindingInfo.extractorExpressionType);
                cachedBindings.put(bindingIdAsInt, binding);
            }
            return binding;
        }
    }

    public native boolean setCurrentStage(long eventBuilderPtr, long stageBit);

    private native long getNextBindingIdForCurrentStage(long eventBuilderPtr);

    private native boolean getBinding(long eventFactoryPtr, long bindingId, BindingInfo bindingInfo);

    public native int provideString(long eventBuilderPtr, long bindingId, String value);

    public native int provideLong(long eventBuilderPtr, long bindingId, long value);

    public native int notProvidable(long eventBuilderPtr, long bindingId);

    public native int provideHttpContent(long eventBuilderPtr, long stageBit,
                                         String httpContentType, String httpContent);

    public native String getId(long eventBuilderPtr);

    /**
     * Out-parameter object whose fields are read only after native getBinding returns true.
     */
    private static class BindingInfo {
        @AccessedByNativeAgent(getter = false)
        public long dataSourceId;

        @AccessedByNativeAgent(getter = false)
        public String extractorExpression;

        @AccessedByNativeAgent(getter = false)
        public int extractorExpressionType;
    }
}
