/*
 * Traces gRPC server and client calls by building artificial paths and passing them between
 * framework objects through hooks. On the server, ServerStartCall attaches a ServerCallHook
 * holding the incoming metadata to the server call. ServerInvokeEnter later reads that hook,
 * starts an artificial path with a suspended node and a local link, and stores the path back on
 * the hook. ServerInvokeException, ServerCallSendHeaders and ServerCallClose then end that path.
 * On the client, ClientCallNew attaches a ClientCallHook, and ClientCallStartEnter starts an
 * artificial client node, injects its link into the outgoing metadata and puts the hook on the
 * listener; cancellation or header/close ends the node. The future and stream-observer methods
 * hand the client node from object to object so callback invocations can start sub paths.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.http.util.TraceStateSetUtils;
import com.dynatrace.agent.util.Reflection;

import java.util.Collections;
import java.util.List;

/**
 * Introspection implementation details for <code>grpc</code>.
 */
public final class GRPCIntrospection {
    /**
     * Method hash of the artificial server node.
     */
    private static final LazyMethodHash ASYNC_METHODHASH_SERVER = new LazyMethodHash("gRPC", "invoke");
    /**
     * Method hash of the artificial client node.
     */
    private static final LazyMethodHash ASYNC_METHODHASH_CLIENT = new LazyMethodHash("gRPC", "start");

    /* ------------
        CASE 1: start new Server Path
       ------------ */

    public void ServerStartCall(final Object serverCall, final Object metadata) throws Exception {
        // Every debug log in this class is guarded by isDebug, so the object-id lookups and string
        // formatting cost nothing when debugging is off.
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.INFO, "serverCall : %s, metadata: %s",
                Reflection.getObjectId(serverCall), Reflection.getObjectId(metadata));
        }
        // The wrapper is built once here, and its distributed tracing headers decide below whether
        // this server call is tracked at all.
        MetadataWrapper metadataWrapper = new MetadataWrapper(metadata);
        // without incoming headers, the metadata is only stored if this is an entry point
        if (metadataWrapper.getDistributedTracingHeaders() == null && !GRPCSensor.get().isEntryPoint()) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "metadata will not be stored onto ServerCall object; entryPoint: %b, subPathUpLink: %s",
                    GRPCSensor.get().isEntryPoint(), metadataWrapper.getDistributedTracingHeaders());
            }
            // Returning here leaves the server call without a hook, so ServerInvokeEnter later
            // finds none and returns OFF.
            return;
        }

        // if a path had already been added to this server call, we will not start another one here.
        if (ServerCallHook.fromServerCall(serverCall) != null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebug("grpc      ", Logger.Padding.INFO,
                    "found existing ServerCallHook on serverCall. Will not add another one.");
            }
            // The first hook stays in place, together with any artificial path that
            // ServerInvokeEnter may already have stored on it.
            return;
        }
        // The hook keeps the metadata wrapper because ServerInvokeEnter receives only the server
        // call and must read the incoming headers from it later.
        ServerCallHook serverCallHook = new ServerCallHook(metadataWrapper);
        serverCallHook.setOntoServerCall(serverCall);
    }

    /**
     * Returns ON only when the server call carries a hook, no path is stored on that hook yet, and
     * an artificial path could be started. Every earlier exit returns OFF. On success it registers
     * the remote server attachment, enters and suspends the artificial node, links the current
     * thread's path to it and stores the path on the hook, in that order.
     */
    public IntrospectionResult ServerInvokeEnter(final TraceTag tag, final int serialNo, final Object serverCall)
        throws Exception {
        // A null server call cannot carry a hook, so the method exits before any lookup.
        if (serverCall == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebug("grpc      ", Logger.Padding.ABORT,
                    "ServerInvokeEnter - no path will be started; serverCall is null");
            }
            return IntrospectionResult.OFF;
        }
        ServerCallHook serverCallHook = ServerCallHook.fromServerCall(serverCall);
        // No hook means ServerStartCall returned early for this call, for example because there
        // were no incoming headers and the sensor is not an entry point.
        if (serverCallHook == null) {
            return IntrospectionResult.OFF;
        }
        // if a path has already been started, we won't start another one
        if (serverCallHook.getPath() != null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebug("grpc      ", Logger.Padding.ABORT,
                    "artificial path has already been started before.");
            }
            return IntrospectionResult.OFF;
        }
        // The artificial node gets its own serial number, separate from the serialNo of the
        // instrumented method; the success log below reports both.
        final int artificialSerialNo = Agent.getNextSerialNumber();
        DistributedTracingHeaders subPathLink = serverCallHook.getMetadataWrapper().getDistributedTracingHeaders();

        // Both branches start an artificial path with the sensor id and the entry-point flag. They
        // differ only in whether the upstream link is passed, and the null case is cast to String
        // to pick that overload.
        SubPathReference synthServerSubPath;
        // if we don't have an incoming link
        if (subPathLink == null) {
            synthServerSubPath = SubPathReference.startArtificialPath(GRPCSensor.get().getSensorId(),
                GRPCSensor.get().isEntryPoint(), (String)null);
        }
        // if we have an incoming link, continue it
        else {
            synthServerSubPath = SubPathReference.startArtificialPath(GRPCSensor.get().getSensorId(),
                GRPCSensor.get().isEntryPoint(), subPathLink);
        }
        // A null subpath means no artificial path was started; nothing has been attached to the
        // server call yet, so OFF needs no cleanup apart from the serial number already taken.
        if (synthServerSubPath == null) {
            return IntrospectionResult.OFF;
        }
        // set an attachment so we can detect exceptions outside of instrumented area
        GRPCUtils.createRemoteServerAttachment(serverCall, synthServerSubPath, artificialSerialNo);
        // enter the artificial node
        boolean methodEntered =
            synthServerSubPath.methodEnter(ASYNC_METHODHASH_SERVER.get(), artificialSerialNo, CorrelationInterface.METHOD_CATEGORY_ASYNC_CALL, true, false, false, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS, "methodEntered: '%b'", methodEntered);
        }
        // suspend the node right away
        boolean methodSuspended = synthServerSubPath.methodSuspendNoAutoSensor(artificialSerialNo);
        // The entry and suspension results are only logged; the method carries on even if either
        // returned false.
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS, "methodSuspended: '%b'",
                methodSuspended);
        }
        // add local link on gRPC thread so it can pick up instrumented calls from within current thread
        long localPathExtraData = synthServerSubPath.addLocalLinkHandle(GRPCSensor.get().getSensorId(), false, 1);
        // The handle returned by addLocalLinkHandle is passed as extra data to startLocalPath,
        // which ties the path of the tag under serialNo to the artificial subpath. The boolean
        // result is only logged.
        boolean localLinkStarted = tag.startLocalPath(GRPCSensor.get(), serialNo, localPathExtraData);
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                "localLinkStarted: '%b' (localPaths enabled)", localLinkStarted);
        }

        // store the artificial path on the ServerCallHook for later retrieval
        serverCallHook.setPath(new GRPCArtificialServerPath(artificialSerialNo, synthServerSubPath));
        // The path stored just above is what makes later ServerInvokeEnter calls on the same
        // server call return OFF, and it is what finishArtificialPath reads to end the path.
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                "created path w/ serialNo %d and artificial node w/ serialNo %d", serialNo, artificialSerialNo);
        }

        // ON is returned even if methodEnter, methodSuspendNoAutoSensor or startLocalPath reported
        // false.
        return IntrospectionResult.ON;
    }

    /**
     * Finishes the artificial server path with the provided exception.
     */
    public void ServerInvokeException(final Object serverCall, Throwable exception) {
        // The three finishing calls end the same stored path; the first to run ends it, and the
        // later ones reach the already-finished branch of finishArtificialPath.
        finishArtificialPath(serverCall, exception);
    }

    /**
     * Finishes the artificial server path without an exception.
     * Following calls skip if the path has already been finished.
     */
    public void ServerCallSendHeaders(final Object serverCall) {
        // Passing null ends the path with no exception; if ServerInvokeException ran first, this
        // call changes nothing.
        finishArtificialPath(serverCall, null);
    }

    /**
     * Finishes the artificial server path with the cause found on the provided status, if any.
     */
    public void ServerCallClose(final Object serverCall, final Object status) {
        // The cause is read through the reflective invoker by calling getCause on the status. A
        // null cause ends the path just as ServerCallSendHeaders does.
        final Throwable cause =
            GRPCSensor.get().getReflectiveInvoker().getMethod(Throwable.class, status, "getCause").invoke();
        // This is logged only when the status actually carried a cause.
        if (GRPCSensor.get().isDebug() && cause != null) {
            Logger.logDebugF("grpc      ", Logger.Padding.INFO,
                "exception of type '%s' with message '%s' found on status '%s'. Attempting to close artificial path with exception",
                cause.getClass().getSimpleName(), cause.getMessage(), Reflection.getObjectId(status));
        }

        finishArtificialPath(serverCall, cause);
    }

    /**
     * Looks up the hook on the server call and ends its stored path with the given exception,
     * which may be null. The boolean from endPath separates the first end from later repeats. A
     * missing hook or missing path only produces a debug log.
     */
    private void finishArtificialPath(Object serverCall, final Throwable exception) {
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.INFO,
                "finishArtificialPath - serverCall: %s, throwable: %s", Reflection.getObjectId(serverCall),
                Reflection.getObjectId(exception));
        }

        // The hook comes from ServerStartCall and the path from ServerInvokeEnter, and either can
        // be absent when those methods returned early.
        final ServerCallHook serverCallHook = ServerCallHook.fromServerCall(serverCall);
        if (serverCallHook != null && serverCallHook.getPath() != null) {
            // A false result is treated as the path having been ended by an earlier finishing
            // call.
            if (serverCallHook.getPath().endPath(exception)) {
                if (GRPCSensor.get().isDebug()) {
                    Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                        "finished artificial path w/ serverCallHook: %s", serverCallHook.toString());
                }
            }
            else {
                if (GRPCSensor.get().isDebug()) {
                    Logger.logDebugF("grpc      ", Logger.Padding.INFO,
                        "artificial path has already been finished before. serverCallHook: %s",
                        Reflection.getObjectId(serverCallHook));
                }

            }
        }
        else {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.INFO,
                    "no ServerCallHook was found on serverCall %s", Reflection.getObjectId(serverCall));
            }
        }
    }

    /* ------------
        CASE 2: client call api basic (start & capture)
       ------------ */

    /**
     * Stores the provided parameters as a com.dynatrace.agent.introspection.grpc.ClientCallHook onto the provided
     * clientCall.
     */
    public void ClientCallNew(final TraceTag tag, int serialNo, final Object channel, final Object clientCall,
        final Object methodDescriptor) {

        // Any null argument skips the call, so no hook is attached and ClientCallStartEnter later
        // returns OFF for this client call.
        if (channel == null || clientCall == null || methodDescriptor == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "will not start gRPC instrumentation (null value found). channel: %s, clientCall: %s, methodDescriptor: %s",
                    Reflection.getObjectId(channel), Reflection.getObjectId(clientCall),
                    Reflection.getObjectId(methodDescriptor));
            }
            return;
        }
        else if (ClientCallHook.getFromClientCall(clientCall) != null) {
            // this clientCall already has a wrapping object attached, we do not replace it
            return;
        }

        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.INFO, "clientCall: %s",
                Reflection.getObjectId(clientCall));
        }
        // The hook pairs the wrapped method descriptor with the channel authority, read through
        // the reflective getter named "authority". ClientCallStartEnter uses both of them to
        // register the remote client attachment.
        ClientCallHook clientCallHook =
            new ClientCallHook(new MethodDescriptorWrapper(methodDescriptor),
                GRPCSensor.get().getReflectiveInvoker().invokeGetter(String.class, channel, "authority"));
        // Later methods receive only the client call, so attaching the hook to it is how they
        // reach the descriptor and the authority.
        clientCallHook.setOntoClientCall(clientCall);
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                "creating new ClientCallHook for clientCall '%s'", Reflection.getObjectId(clientCall));
            Logger.logDebugF("grpc      ", Logger.Padding.INFO, "methodDescriptor: %s",
                methodDescriptor.toString());
            Logger.logDebugF("grpc      ", Logger.Padding.INFO, "clientAuthority: %s",
                clientCallHook.getClientAuthority());
        }
    }

    /**
     * Starts the artificial client node, injects its link into the outgoing metadata and makes the
     * node reachable from both the client call hook and the listener. It returns ON only when all
     * of this succeeded. It requires capture and entry-point mode, non-null arguments, a hook from
     * ClientCallNew and metadata that was not injected before.
     */
    public IntrospectionResult ClientCallStartEnter(final TraceTag tag, final int serialNo, final Object clientCall,
        final Object listener, final Object metadata) throws Exception {
        // When the client state of the tag refuses this serialNo, nothing else is checked.
        // ClientCallStartExitOrException later calls leaveClientCallStart with the same serialNo.
        if (!GRPCSensor.getClientState(tag).enterClientCallStart(serialNo)) {
            return IntrospectionResult.OFF;
        }

        // An artificial client node carries the link of the client call;
        // the distributed tracing headers are added to the metadata manually.
        if (!GRPCSensor.get().isCapture() || !GRPCSensor.get().isEntryPoint() || clientCall == null
            || listener == null || metadata == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ",
                    "  - will NOT create artificial path. clientCall: %s, listener: %s, metadata: %s, isCapture: %b, isEntryPoint: %s",
                    Reflection.getObjectId(clientCall), Reflection.getObjectId(listener),
                    Reflection.getObjectId(metadata), GRPCSensor.get().isCapture(), GRPCSensor.get().isEntryPoint());
            }
            return IntrospectionResult.OFF;
        }

        // Without a hook from ClientCallNew there is no descriptor or authority, so no path is
        // started.
        ClientCallHook clientCallHook = ClientCallHook.getFromClientCall(clientCall);
        if (clientCallHook == null) {
            return IntrospectionResult.OFF;
        }

        // do not inject headers a second time into the same metadata
        MetadataWrapper metadataWrapper = new MetadataWrapper(metadata);
        // This check runs before any node is created, so returning OFF here needs nothing undone.
        if (metadataWrapper.wasAlreadyInjected()) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.INFO,
                    "metadata was already injected, do not start second path");
            }
            return IntrospectionResult.OFF;
        }

        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                "starting artificial path for clientCall '%s' to put onto listener '%s'",
                Reflection.getObjectId(clientCall), Reflection.getObjectId(listener));
        }

        // The node is created with the client method hash. prepare(tag) must succeed before its
        // synthetic path and serial number are used for the remote attachment, and the link to the
        // server is read only after start().
        GRPCArtificialClientNode asyncClientApiCall = new GRPCArtificialClientNode(ASYNC_METHODHASH_CLIENT.get());
        if (asyncClientApiCall.prepare(tag)) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebug("grpc      ", Logger.Padding.SUCCESS,
                    "successfully prepared artificial client call");
            }
            // register the remote attachment for the clientAuthority
            clientCallHook.getMethodDescriptorWrapper()
                .createRemoteClientAttachment(asyncClientApiCall.getSyntheticPath(), asyncClientApiCall.getSerialNo(),
                    clientCallHook.getClientAuthority());

            // this starts the synthetic child path and node
            asyncClientApiCall.start();
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebug("grpc      ", Logger.Padding.SUCCESS, "started artifical client call");
            }

            // we put it onto the metadata for server retrieval
            DistributedTracingHeaders serializedLinkToServer = asyncClientApiCall.getSerializedLinkToServer();
            // Headers are written with the trace settings for this sensor. On a server
            // instrumented by this class, ServerStartCall reads them from the incoming metadata
            // through MetadataWrapper.
            metadataWrapper.addDistributedTracingHeaders(serializedLinkToServer,
                Agent.getConfig().getTraceSettings(GRPCSensor.get()));

            // put asyncClientApiCall Object onto the clientCallHook
            clientCallHook.setAsyncClientApiCall(asyncClientApiCall);

            // and clientCallHook onto listener
            clientCallHook.setOntoClientCallListener(listener);
            // The node is now reachable in two ways: from the client call hook, which ClientCancel
            // and the future and stream-observer methods use, and from the listener, which
            // ClientReceivesHeaderOrClose uses.
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                    "put asyncClientApiCall '%s' onto clientCallListener '%s'",
                    Reflection.getObjectId(asyncClientApiCall), Reflection.getObjectId(listener));
            }
        }
        else {
            // When prepare fails, nothing is set on the hook or the listener in this call, so the
            // later finishing methods have nothing from it to end.
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebug("grpc      ", Logger.Padding.ABORT,
                    "unable to prepare artificial client call");
            }
            return IntrospectionResult.OFF;
        }

        // ON is reached only after the node was started and its headers were added to the
        // metadata.
        return IntrospectionResult.ON;
    }

    /**
     * Runs on both normal exit and exception exit, and pairs with the enterClientCallStart check
     * for the same serialNo.
     */
    public void ClientCallStartExitOrException(final long sensors, TraceTag tag, int serialNo) {
        GRPCSensor.getClientState(tag).leaveClientCallStart(serialNo);
    }

    /**
     * Calls {@link GRPCArtificialClientNode#endPath(Throwable)} so we can report exception information for exceptions
     * thrown outside of instrumented methods.
     */
    public void ClientCancel(final Object clientCall, final Throwable throwable) {
        // Returns quietly when no node is attached, for example because capture was off or prepare
        // failed in ClientCallStartEnter.
        ClientCallHook clientCallHook = ClientCallHook.getFromClientCall(clientCall);
        if (clientCallHook == null || clientCallHook.getAsyncClientApiCall() == null) {
            return;
        }
        if (GRPCSensor.get().isDebug()) {
            Logger.logException(
                Logger.LogLevel.DEBUG,
                "grpc      ",
                "    exception raised during client call. Artificial client node will be terminated manually",
                throwable);
        }
        // endPath is also called on the same path once headers have been received
        clientCallHook.getAsyncClientApiCall().endPath(throwable);
    }

    /**
     * Ends the artificial client path found on the listener.
     * Following calls simply skip in case the path had already finished.
     */
    public void ClientReceivesHeaderOrClose(final Object listener) {
        // The hook is read from the listener, where ClientCallStartEnter put it, because this
        // callback receives only the listener.
        ClientCallHook clientCallHook = ClientCallHook.getFromClientCallListener(listener);
        if (clientCallHook != null && clientCallHook.getAsyncClientApiCall() != null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                    "found localPath '%s' on listener '%s'. Attempting to close and remove path",
                    Reflection.getObjectId(clientCallHook.getAsyncClientApiCall()), Reflection.getObjectId(listener));
            }
            // endPath is also called on the same path when the client call is cancelled
            clientCallHook.getAsyncClientApiCall().endPath(null);
        }
    }

    /**
     * Non-string values are returned unchanged. String values are passed to
     * TraceStateSetUtils.handleTraceStateSet together with the key name and a provider for the
     * current tracestate header of the metadata, and its result is returned.
     */
    public Object MetadataPut(final TraceTag tag, final Object metadata, final Object key, final Object value) {
        if (!(value instanceof String)) {
            // non-string metadata has to be passed through without any changes
            return value;
        }

        // The key name is read through the reflective getter named "name" on the key object.
        final String keyName = GRPCSensor.get().getReflectiveInvoker().invokeGetter(String.class, key, "name");

        // The provider is lazy: the metadata is read only when handleTraceStateSet calls
        // getTraceStateHeaders, not when the provider is built.
        final TraceStateSetUtils.W3CTraceStateHeaderProvider traceStateProvider =
            new TraceStateSetUtils.W3CTraceStateHeaderProvider() {

                @Override
                public List<String> getTraceStateHeaders() {
                    // A failed read is logged and turned into an empty list, so no exception
                    // leaves the provider.
                    try {
                        // The metadata is wrapped again on each call, and the single tracestate
                        // value is returned as a one-element list.
                        return Collections.singletonList(new MetadataWrapper(metadata)
                            .getHeader("tracestate"));
                    }
                    catch (Exception e) {
                        if (GRPCSensor.get().isDebug()) {
                            Logger.logDebug("grpc      ", Logger.Padding.INFO,
                                "error reading header from metadata: " + e.getMessage());
                        }
                        return Collections.emptyList();
                    }
                }
            };

        return TraceStateSetUtils.handleTraceStateSet(tag, keyName, (String)value, traceStateProvider,
            GRPCSensor.get());
    }

    /**
     * Sets the {@link GRPCArtificialClientNode} of the <code>clientCall</code> onto the hook of the
     * <code>listenableFuture</code>.
     */
    public void ClientCallsFutureUnaryCallExit(final Object clientCall, final Object listenableFuture) {
        // The chain continues in FuturesAddCallback and ends in FutureCallbackOnSuccessOnFailure;
        // a missing hook on the client call stops it here.
        ClientCallHook clientCallHook = ClientCallHook.getFromClientCall(clientCall);
        if (clientCallHook == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not find ClientCallHook on '%s'", Reflection.getObjectId(clientCall));
            }
            return;
        }
        final GRPCArtificialClientNode asyncClientApiCall = clientCallHook.getAsyncClientApiCall();
        // A hook without a node means ClientCallStartEnter did not attach one, and the future then
        // stays without a hook.
        if (asyncClientApiCall != null) {
            GRPCUtils.LISTENABLE_FUTURE_HOOK_ACCESSOR.setHook(asyncClientApiCall, listenableFuture);
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                    "set GRPCArtificialClientNode '%s' onto %s's hook", Reflection.getObjectId(asyncClientApiCall),
                    Reflection.getObjectId(listenableFuture));
            }
        }
        else {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not find GRPCArtificialClientNode on ClientCallHook '%s'.",
                    Reflection.getObjectId(clientCallHook));
            }
        }
    }

    /**
     * Reads the hook from the provided <code>listenableFuture</code> and sets it onto <code>futureCallback</code>.
     */
    public void FuturesAddCallback(final Object listenableFuture, final Object futureCallback) {
        // The node is moved rather than shared. After it is set on the callback, the hook of the
        // future is cleared, so a second FuturesAddCallback on the same future finds nothing.
        final GRPCArtificialClientNode path = GRPCUtils.LISTENABLE_FUTURE_HOOK_ACCESSOR.getHook(listenableFuture);
        if (path != null) {
            GRPCUtils.FUTURE_CALLBACK_HOOK_ACCESSOR.setHook(path, futureCallback);
            // remove the hook
            GRPCUtils.LISTENABLE_FUTURE_HOOK_ACCESSOR.setHook(null, listenableFuture);
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ",
                    "  + moved GRPCArtificialClientNode '%s' from '%s' to '%s'", Reflection.getObjectId(path),
                    Reflection.getObjectId(listenableFuture), Reflection.getObjectId(futureCallback));
            }
        }
        else {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not find GRPCArtificialClientNode on '%s'", Reflection.getObjectId(listenableFuture));
            }
        }
    }

    /**
     * Calls {@link GRPCArtificialClientNode#startCallbackNode(TraceTag, int)} so the async callback of the future can
     * be measured.
     * 
     * @return {@link IntrospectionResult#ON} when a synthetic node could be started and
     *         {@link IntrospectionResult#OFF} if not.
     */
    public IntrospectionResult FutureCallbackOnSuccessOnFailure(final TraceTag tag, final int serialNo,
        final Object futureCallback) {
        // The callback hook is filled by FuturesAddCallback; without it there is no node to
        // measure this callback with.
        GRPCArtificialClientNode path = GRPCUtils.FUTURE_CALLBACK_HOOK_ACCESSOR.getHook(futureCallback);
        if (path == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not find GRPCArtificialClientNode on '%s'", Reflection.getObjectId(futureCallback));
            }
            return IntrospectionResult.OFF;
        }
        // The result of startCallbackNode for this tag and serialNo decides the return value. The
        // node stays on the callback hook, so each later invocation can try again.
        boolean subPathStarted = path.startCallbackNode(tag, serialNo);
        if (subPathStarted) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                    "started SubPath for FutureCallback '%s'", Reflection.getObjectId(futureCallback));
            }
            return IntrospectionResult.ON;
        }
        else {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not start SubPath for FutureCallback '%s'", Reflection.getObjectId(futureCallback));
            }
        }
        return IntrospectionResult.OFF;
    }

    /**
     * Stores the {@link GRPCArtificialClientNode} found on the <code>clientCall</code> onto the hook of the provided
     * <code>streamObserver</code>.
     */
    public void ClientCallsAsyncRequestCall(final Object clientCall, final Object streamObserver) {
        // Same handover as ClientCallsFutureUnaryCallExit, but onto the stream observer, whose
        // callbacks StreamObserverOnNextOnCompletedOnError then measures.
        ClientCallHook clientCallHook = ClientCallHook.getFromClientCall(clientCall);
        if (clientCallHook == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not find ClientCallHook on '%s'", Reflection.getObjectId(clientCall));
            }
            return;
        }
        final GRPCArtificialClientNode asyncClientApiCall = clientCallHook.getAsyncClientApiCall();
        if (asyncClientApiCall != null) {
            GRPCUtils.STREAM_OBSERVER_HOOK_ACCESSOR.setHook(asyncClientApiCall, streamObserver);
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                    "set GRPCArtificialClientNode '%s' onto %s's hook", Reflection.getObjectId(asyncClientApiCall),
                    Reflection.getObjectId(streamObserver));
            }
        }
        else {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not find GRPCArtificialClientNode on ClientCallHook '%s'.",
                    Reflection.getObjectId(clientCallHook));
            }
        }
    }

    /**
     * Links the <code>requestObserver</code> returned by a streaming RPC method call (on the Server) to the Call path
     * created for instrumentation.
     */
    public void StreamingRequestMethodInvokeExit(final Object responseObserver, final Object requestObserver) {
        // The server hook is looked up on the response observer, and without one no link is made
        // to the request observer.
        final ServerCallHook serverCallHook = ServerCallHook.fromResponseObserver(responseObserver);
        if (serverCallHook == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not find ServerCallHook on ResponseObserver '%s'", Reflection.getObjectId(responseObserver));
            }
            return;
        }
        // The hook passes on its artificial server path to the request observer, so the caller
        // does not need to touch the path itself.
        serverCallHook.setArtificialServerPathOntoRequestObserver(requestObserver);
    }

    /**
     * Measures callbacks into the <code>streamObserver</code> using the
     * {@link GRPCArtificialNode} from the
     * <code>streamObserver</code>'s hook.
     * 
     * @return {@link IntrospectionResult#ON} when a synthetic node could be started and
     *         {@link IntrospectionResult#OFF} if not.
     */
    public IntrospectionResult StreamObserverOnNextOnCompletedOnError(final TraceTag tag, final int serialNo,
        final Object streamObserver) {
        // ClientCallsAsyncRequestCall stores the client node on this hook, which is read here as a
        // GRPCArtificialNode.
        GRPCArtificialNode node = GRPCUtils.STREAM_OBSERVER_HOOK_ACCESSOR.getHook(streamObserver);
        if (node == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not find GRPCArtificialNode on '%s'", Reflection.getObjectId(streamObserver));
            }
            return IntrospectionResult.OFF;
        }
        // The hook is not cleared here, so each onNext, onCompleted or onError call on the same
        // observer tries to start its own callback node.
        boolean subPathStarted = node.startCallbackNode(tag, serialNo);
        if (subPathStarted) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
                    "started SubPath for StreamObserver '%s'", Reflection.getObjectId(streamObserver));
            }
            return IntrospectionResult.ON;
        }
        else {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebugF("grpc      ", Logger.Padding.ABORT,
                    "did not start SubPath for StreamObserver '%s'", Reflection.getObjectId(streamObserver));
            }
        }
        // A missing hook and a refused start both return OFF; only their debug messages differ.
        return IntrospectionResult.OFF;
    }
}
