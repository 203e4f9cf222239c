package com.dynatrace.agent.introspection.grpc;

/**
 * This class is used as a hook between ClientCall and the call to {@link ClientCall.Listener#onMessage(Object)}.
 * It is necessary as some values are known at the time of {@link Channel#newCall(MethodDescriptor, CallOptions)},
 * others first at the time of {@link ClientCall#start(ClientCall.Listener, io.grpc.Metadata)} and every time at
 * {@link ClientCall.Listener#onMessage(Object)}.
 */
public class ClientCallHook {

	/**
	 * Both accessors store the same hook type under different field names, so one hook can be
	 * attached to a ClientCall and to its Listener at once and read back from either side.
	 */
	private static final GRPCHookAccessor<ClientCallHook> CLIENT_CALL_HOOK_ACCESSOR =
			new GRPCHookAccessor<ClientCallHook>("dynatraceClientCallHook", ClientCallHook.class);

	private static final GRPCHookAccessor<ClientCallHook> CLIENT_CALL_LISTENER_HOOK_ACCESSOR =
			new GRPCHookAccessor<ClientCallHook>("dynatraceClientCallListenerHook", ClientCallHook.class);

	private final MethodDescriptorWrapper methodDescriptorWrapper;
	private final String clientAuthority;

	/**
	 * Left null until set, and not final, because the client node may be created after the hook
	 * has already been attached.
	 */
	private GRPCArtificialClientNode asyncClientApiCall;

	public GRPCArtificialClientNode getAsyncClientApiCall() {
		return asyncClientApiCall;
	}

	public void setAsyncClientApiCall(GRPCArtificialClientNode asyncClientApiCall) {
		this.asyncClientApiCall = asyncClientApiCall;
	}

	public ClientCallHook(MethodDescriptorWrapper methodDescriptorWrapper, String clientAuthority) {
		this.methodDescriptorWrapper = methodDescriptorWrapper;
		this.clientAuthority = clientAuthority;
	}

	public MethodDescriptorWrapper getMethodDescriptorWrapper() {
		return this.methodDescriptorWrapper;
	}

	public String getClientAuthority() {
		return clientAuthority;
	}

	/**
	 * Does nothing but log when the client call has no field with the accessor's name.
	 */
	public void setOntoClientCall(Object clientCall) {
		CLIENT_CALL_HOOK_ACCESSOR.setHook(this, clientCall);
	}

	/**
	 * The listener needs its own field, since onMessage runs on the listener and has no reference
	 * to the ClientCall.
	 */
	public void setOntoClientCallListener(Object listener) {
		CLIENT_CALL_LISTENER_HOOK_ACCESSOR.setHook(this, listener);
	}

	/**
	 * Does not return a clean object. might be null.
	 *
	 * @param clientCall the object to get the clientCallHook from
	 */
	public static ClientCallHook getFromClientCall(Object clientCall) {
		// Returns null when the field is missing, unset, or holds an object of another type.
		return CLIENT_CALL_HOOK_ACCESSOR.getHook(clientCall);
	}

	/**
	 * Does not return a clean object. might be null.
	 *
	 * @param listener the object to get the clientCallHook from
	 */
	public static ClientCallHook getFromClientCallListener(Object listener) {
		return CLIENT_CALL_LISTENER_HOOK_ACCESSOR.getHook(listener);
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("ClientCallHook { ");

		b.append("methodDescriptorWrapper: ").append(
				this.methodDescriptorWrapper == null ? "null" : this.methodDescriptorWrapper.toString());
		b.append(", ");

		b.append("clientAuthority: ").append(this.clientAuthority);
		b.append(", ");

		b.append("asyncClientApiCall: ").append(
				this.asyncClientApiCall == null ? "null" : this.asyncClientApiCall.toString()).append("}");
		return b.toString();
	}
}
