/*
 * Per-call state that ties a server call's metadata wrapper to its artificial server path and
 * stores itself on gRPC objects through hook accessors. setOntoServerCall attaches the hook to the
 * server call. It can be found again from the server call directly, or from a response observer
 * through that observer's call field. A request observer reaches it through a separate stream
 * observer hook.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

public class ServerCallHook {

    private static final GRPCHookAccessor<ServerCallHook> SERVER_CALL_HOOK_ACCESSOR =
        new GRPCHookAccessor<>("dynatraceServerCallHook", ServerCallHook.class);

    private static final GRPCHookAccessor<ServerCallHook> STREAM_OBSERVER_HOOK_ACCESSOR =
        new GRPCHookAccessor<>("dynatraceStreamObserverHook", ServerCallHook.class);

    private final MetadataWrapper metadataWrapper;
    /**
     * Null after construction until setPath is called; toString and
     * setArtificialServerPathOntoRequestObserver pass it on as it is.
     */
    private GRPCArtificialServerPath path;

    public ServerCallHook(MetadataWrapper metadataWrapper) {
        this.metadataWrapper = metadataWrapper;
    }

    public GRPCArtificialServerPath getPath() {
        return this.path;
    }

    public void setPath(GRPCArtificialServerPath path) {
        this.path = path;
    }

    public MetadataWrapper getMetadataWrapper() {
        return metadataWrapper;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("ServerCallHook: { ");
        b.append("metadataWrapper: ").append(this.metadataWrapper != null ? this.metadataWrapper.toString() : "null").append(", ");
        b.append("path: ").append(this.path != null ? this.path.toString() : "null").append(" }");
        return b.toString();
    }

    public static ServerCallHook fromServerCall(Object serverCall) {
        return SERVER_CALL_HOOK_ACCESSOR.getHook(serverCall);
    }

    public void setOntoServerCall(Object serverCall) {
        SERVER_CALL_HOOK_ACCESSOR.setHook(this, serverCall);
    }

    public static ServerCallHook fromResponseObserver(Object responseObserver) {
        // The response observer reaches its server call only through a field named "call"; when
        // the observer class has no such field, the result is null.
        final FieldAccessorInterface<Object> callField = GRPCSensor.get().getReflectiveInvoker().
                getField(Object.class, responseObserver, "call");
        if (callField.exists()) {
            return fromServerCall(callField.get());
        }
        return null;
    }

    // reads the hook stored on the stream observer under "dynatraceStreamObserverHook"
    public static ServerCallHook fromRequestObserver(Object responseObserver) {
        return STREAM_OBSERVER_HOOK_ACCESSOR.getHook(responseObserver);
    }

    public void setArtificialServerPathOntoRequestObserver(Object requestObserver) {
        GRPCUtils.STREAM_OBSERVER_HOOK_ACCESSOR.setHook(getPath(), requestObserver);
    }

}
