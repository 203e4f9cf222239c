/*
 * Wraps a driver result callback in a dynamic proxy that implements both the driver's callback
 * interface and WrappedSingleResultCallback. createWrapper looks up the interface for the
 * callback's class and returns null when that class doesn't qualify. The handler intercepts
 * onResult: it records the result on the optional WrappedSingleResultCallbackImpl, passes the wire
 * op to an async batch cursor, and sets MongoDBState.asyncLinkToCallback only while the real
 * callback runs. extendWithAsyncApiCall can attach the artificial node after the proxy has been
 * built.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Instantiates a new decorated SingleResultCallback
 */
public final class SingleResultCallbackWrapperFactory {
    /**
     * One shared lookup for every wrapper; per-class results come from
     * SingleResultCallbackClassValue.initialize.
     */
    private static final SingleResultCallbackClassValue mongoSingleCallbackClassValue = new SingleResultCallbackClassValue();

    private SingleResultCallbackWrapperFactory() {
    }

    /**
     * Variant without an artificial node: onResult only sets the CALLBACK_WITHOUT_ASYNC_LINK
     * marker until extendWithAsyncApiCall supplies an AsyncApiCall.
     */
    public static WrappedSingleResultCallback createWrapper(Object objectToWrap, WireOp wireOp) {
        return createWrapper(objectToWrap, null, wireOp);
    }

    public static WrappedSingleResultCallback createWrapper(Object objectToWrap, AsyncApiCall asyncApiCall, WireOp wireOp) {

        InvocationHandler invocationHandler = new SingleResultCallbackInvocationHandler(objectToWrap, asyncApiCall, wireOp);

        // Null when the driver interface can't be loaded from the callback's loader, or when the
        // class doesn't implement it.
        SingleResultCallbackReflectionInfo reflectionInfo = mongoSingleCallbackClassValue.get(objectToWrap.getClass());

        if (reflectionInfo == null) {
            if (DebugFlags.debugMongoDbIntrospectionJava) {
                Mongo3AsyncIntrospection.logNegative("can't wrap callback.");
            }

            return null;
        }

        // The proxy is defined in the callback's own class loader, which must see both interfaces.
        // The cast holds because WrappedSingleResultCallback is one of the proxied interfaces.
        WrappedSingleResultCallback wrappedSingleResultCallback = (WrappedSingleResultCallback) Proxy.newProxyInstance(objectToWrap.getClass().getClassLoader(),
                new Class[]{reflectionInfo.singleResultCallBackInfoInterface, WrappedSingleResultCallback.class},
                invocationHandler);

        return wrappedSingleResultCallback;
    }

    /**
     * invocation handler for invoking the methods on the proxy objects
     */
    private static class SingleResultCallbackInvocationHandler implements InvocationHandler {

        private final Object wrappedSingleResultCallback;

        /**
         * Not final, because extendWithAsyncApiCall replaces it later; null means there is no
         * artificial node.
         */
        private WrappedSingleResultCallbackImpl dtSingleResultCallback;

        private final WireOp wireOp;

        private SingleResultCallbackInvocationHandler(Object singleResultCallbackToWrap, AsyncApiCall asyncApiCall, WireOp wireOp) {
            this.wireOp = wireOp;

            // determine if we have a full node to create or not
            if (asyncApiCall != null) {
                this.dtSingleResultCallback = new WrappedSingleResultCallbackImpl(asyncApiCall, wireOp);
            } else {
                this.dtSingleResultCallback = null;
            }

            this.wrappedSingleResultCallback = singleResultCallbackToWrap;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws
                Throwable {
            // Only the two-argument onResult(result, throwable) is intercepted; args[1] is cast to
            // Throwable.
            if (method.getName().equals("onResult") && (args.length == 2)) {
                if (DebugFlags.debugMongoDbIntrospectionJava) {
                    Logger.traceMethodCall(MongoDbSensor.get(), SingleResultCallbackInvocationHandler.class, "onResult");
                    Mongo3AsyncIntrospection.logMongoDb("with artificial node: " + (dtSingleResultCallback != null));
                }

                if (dtSingleResultCallback != null) {
                    dtSingleResultCallback.onResultCalled(args[0], (Throwable) args[1]);
                }

                // The link set below is stored on the MongoDB state for the current trace tag
                // while the wrapped callback runs.
                TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
                MongoDBState state = MongoDbSensor.getState(traceTag);

                if ((args[0] != null) && args[0].getClass().getName().equals("com.mongodb.operation.AsyncQueryBatchCursor")) {

                    /*
                     * the wireOp of the wrapping batchCursor object is passed into the batchCursor
                     */

                    if (dtSingleResultCallback != null) {
                        // Hands the artificial node's wire op to the cursor through its
                        // ruxitSetWireOp method, so the cursor carries the same wire op.
                        Reflection.invokePublicMethod(args[0], "ruxitSetWireOp",
                                new Class[]{WireOp.class},
                                new Object[]{dtSingleResultCallback.getWireOp()});
                    }
                }

                try {
                    /*
                     * remember to which artificial node this callback should be linked
                     */
                    if (dtSingleResultCallback != null) {
                        state.asyncLinkToCallback = dtSingleResultCallback.getAsyncApiCall().getLinkForArtificialPath();
                    } else {
                        state.asyncLinkToCallback = MongoDBState.CALLBACK_WITHOUT_ASYNC_LINK;
                    }

                    // invoke method
                    return method.invoke(wrappedSingleResultCallback, args);
                } catch (InvocationTargetException e) {
                    // rethrow what the wrapped callback threw
                    throw e.getCause();
                } finally {
                    // Cleared in finally, so the link does not outlive the callback whether it
                    // returns or throws.
                    state.asyncLinkToCallback = null;
                }
            } else if (method.getName().equals("createAttachments")) {
                if (dtSingleResultCallback != null) {
                    dtSingleResultCallback.createAttachments();
                }

                return null;
            } else if (method.getName().equals("extendWithAsyncApiCall")) {
                // Replaces any existing artificial node and reuses the wireOp given at
                // construction.
                dtSingleResultCallback = new WrappedSingleResultCallbackImpl((AsyncApiCall) args[0], wireOp);

                return null;
            } else {
                // Every other method, including Object methods, goes to the artificial node; if
                // none exists, Object methods go to the wrapped callback.
                if (dtSingleResultCallback == null && method.getDeclaringClass() == Object.class) {
                    return method.invoke(wrappedSingleResultCallback, args);
                }
                return method.invoke(dtSingleResultCallback, args);
            }
        }
    }
}
