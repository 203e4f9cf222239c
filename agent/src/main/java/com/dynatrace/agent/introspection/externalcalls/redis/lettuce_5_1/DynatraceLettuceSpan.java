/*
 * Turns one Lettuce tracing span into an agent async API call that records a single Redis command
 * as an external call. start(command) takes the command type as the default name and registers a
 * completion callback; that callback records any throwable or output error and then calls
 * finish(). start() creates the call only while the span is INITIALIZED and its context holds a
 * local link. Host, port and name are read once, in startInternal, so remoteEndpoint() and name()
 * must come before start() to reach the attachment. The state moves from INITIALIZED to STARTED to
 * FINISHED, or to DISABLED, and finish() ends the call only from STARTED.
 */
package com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AsyncApiCallNoLink;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.externalcalls.ExternalCallConstants;
import com.dynatrace.agent.introspection.externalcalls.redis.RedisSensor;
import com.dynatrace.agent.util.InetAddressUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;

import io.lettuce.core.output.CommandOutput;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;
import io.lettuce.core.tracing.Tracer;
import io.lettuce.core.tracing.Tracing;

import java.net.InetSocketAddress;

public class DynatraceLettuceSpan extends Tracer.Span {

	/**
	 * DISABLED is final: start() acts only on INITIALIZED and finish() only on STARTED, so a
	 * disabled span never creates or ends a call.
	 */
	private static enum SpanState {
		INITIALIZED, STARTED, FINISHED, DISABLED
	}

	private static final LazyMethodHash METHOD_HASH_SEND_COMMAND = new LazyMethodHash("RedisLettuceClient",
			"sendCommand");
	private static final String NAME_DEFAULT = "<unknown>";

	/**
	 * Written by error(), by the completion callback, or built from the output's error text;
	 * finishInternal uses it to choose between ending the call with an exception or normally.
	 */
	private Throwable throwableOccurred = null;

	private String name;
	private InetSocketAddress socketAddress;
	private SpanState spanState = SpanState.INITIALIZED;
	/**
	 * Non-null only from a successful prepare in startInternal until finishInternal, which clears
	 * it so this span ends the call at most once.
	 */
	private AsyncApiCall asyncAPICall = null;

	private final DynatraceLettuceSpanContext spanContext;

	public DynatraceLettuceSpan(DynatraceLettuceSpanContext spanContext) {
		this.spanContext = spanContext;

		if (spanContext.isDebug()) {
			Logger.logDebugF("redis     ", Logger.Padding.INFO, "new DynatraceLettuceSpan '%s' with DynatraceLettuceSpanContext '%s'",
					Reflection.getSimpleObjectId(this), Reflection.getSimpleObjectId(spanContext));
		}
	}

	public Tracer.Span start(RedisCommand<?, ?, ?> command) {
		log("start(%s)", command);

		// A name already set through name() is kept; the command type name is only the fallback.
		if (name == null) {
			name = command.getType().name(); // default span name
		}

		if (command instanceof CompleteableCommand) {
			CompleteableCommand<?> completeableCommand = (CompleteableCommand<?>) command;
			completeableCommand.onComplete((o, throwable) -> {

				// A throwable handed to the callback replaces one set earlier through error(). The
				// output's error text is used only when no throwable is known, and it is wrapped
				// in a plain Throwable.
				if (throwable != null) {
					throwableOccurred = throwable;
				}

				CommandOutput<?, ?, ?> output = command.getOutput();
				if (output != null) {

					if (throwableOccurred == null) {
						String error = output.getError();
						if (error != null) {
							throwableOccurred = new Throwable(error);
						}
					}
				}

				finish();
			});
		}
		else {
			if (spanContext.isDebug()) {
				Logger.logDebugF("redis     ", Logger.Padding.ABORT, "will not start span, as given command ('%s') is not a CompleteableCommand.",
						Reflection.getObjectId(command));
			}

			// Without a completion callback nothing would call finish(), so the span is disabled
			// before start() runs and start() then leaves it alone.
			spanState = SpanState.DISABLED;
		}

		this.start();
		return this;
	}

	@Override
	public Tracer.Span start() {
		log("start()");

		if (spanState == SpanState.INITIALIZED) {
			// Without a local link the state stays INITIALIZED, so finish() does nothing and a
			// later start() may try again.
			if (spanContext.getLocalLinkId() != Links.NO_LINK) {
				spanState = startInternal();
			}
			else if (spanContext.isDebug()) {
				Logger.logDebugF("redis     ", Logger.Padding.ABORT, "did not start AsyncApiCall. No link has been created.");
			}
		}

		return this;
	}

	private SpanState startInternal() {
		log("startInternal()");

		asyncAPICall = new AsyncApiCallNoLink(RedisSensor.get(), METHOD_HASH_SEND_COMMAND.get());
		// When prepare returns false, the span becomes DISABLED and the call reference is dropped,
		// so finish() has nothing to end.
		if (asyncAPICall.prepare(null, spanContext.getLocalLinkId())) {

			// socketAddress is set only by remoteEndpoint(); if it is missing, the call still
			// starts but carries no external call attachment.
			if (socketAddress != null) {
				AttachmentBuilder externalCallAttachmentBuilder = asyncAPICall.getSyntheticPath().createNodeAttachment(asyncAPICall.getSerialNo(), AttachmentConstants.ATTACHMENT_EXTERNAL_CALL_ID);
				// Fast access is turned off in the finally block, so it is undone even when one of
				// the setters throws.
				externalCallAttachmentBuilder.enableFastAccess();
				try {
					externalCallAttachmentBuilder.setInt(AttachmentConstants.EXTERNALCALL_CALL_TYPE_ID, ExternalCallConstants.EXTERNAL_CALL_TYPE_REDIS);
					externalCallAttachmentBuilder.setInt(AttachmentConstants.EXTERNALCALL_PORTNO_ID, socketAddress.getPort());
					externalCallAttachmentBuilder.setHostname(AttachmentConstants.EXTERNALCALL_HOSTNAME_ID, InetAddressUtil.getHostnameNoDNSLookup(socketAddress));
					// When name has no usable value, the operation name falls back to
					// NAME_DEFAULT.
					externalCallAttachmentBuilder.setCachedString(AttachmentConstants.EXTERNALCALL_OPERATION_NAME_ID,
							StringUtils.firstNonEmpty(name, NAME_DEFAULT));
				}
				finally {
					externalCallAttachmentBuilder.disableFastAccess();
				}
			}
			else if (spanContext.isDebug()) {
				Logger.logDebug("redis     ", Logger.Padding.ABORT, "could not create external call attachment. endpoint information is not available.");
			}

			asyncAPICall.start(true);
			return SpanState.STARTED;
		}
		else {
			if (spanContext.isDebug()) {
				Logger.logDebug("redis     ", Logger.Padding.ABORT, "could not prepare async API call.");
			}

			asyncAPICall = null;
			return SpanState.DISABLED;
		}
	}

	@Override
	public Tracer.Span name(String name) {
		log("name('%s')", name);

		// Null or empty names are ignored, so the previous name, or the command-type fallback,
		// stays in place.
		if (!StringUtils.isNullOrEmpty(name)) {
			this.name = name;
		}

		return this;
	}

	@Override
	public Tracer.Span annotate(String value) {
		log("annotate('%s')", value);

		// annotate() and tag() only log; their values are not recorded on the call.
		return this;
	}

	@Override
	public Tracer.Span tag(String key, String value) {
		log("tag('%s', '%s')", key, value);

		return this;
	}

	@Override
	public Tracer.Span error(Throwable throwable) {
		log("error(%s)", throwable);

		// Overwrites any earlier throwable; the completion callback may replace it again if it
		// receives one itself.
		this.throwableOccurred = throwable;
		return this;
	}

	@Override
	public Tracer.Span remoteEndpoint(Tracing.Endpoint endpoint) {
		log("remoteEndpoint(%s)", endpoint);

		// Endpoints of any other type, including null, leave socketAddress unchanged.
		if (endpoint instanceof DynatraceLettuceTracingEndpoint) {
			socketAddress = ((DynatraceLettuceTracingEndpoint) endpoint).getSocketAddress();
		}

		return this;
	}

	@Override
	public void finish() {
		log("finish()");

		// Moving to FINISHED before finishInternal makes repeated calls harmless: a second
		// finish() from the callback or the caller finds FINISHED and returns.
		if (spanState == SpanState.STARTED) {
			spanState = SpanState.FINISHED;
			finishInternal();
		}
	}

	private void finishInternal() {
		log("finishInternal()");

		// A missing call or one that has already ended is left untouched.
		if (asyncAPICall == null) {
			return;
		}
		else if (asyncAPICall.isEnded()) {
			return;
		}
		else {
			if (throwableOccurred != null) {
				asyncAPICall.exception(throwableOccurred);
			}
			else {
				asyncAPICall.end();
			}
		}

		asyncAPICall = null;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(Reflection.getSimpleObjectId(this));
		b.append("{");

		b.append("'throwableOccurred' : ").append(throwableOccurred).append(", ");
		b.append("'name' : ").append(name).append(", ");
		b.append("'socketAddress' : ").append(socketAddress).append(", ");
		b.append("'spanState' : ").append(spanState);

		b.append("}");
		return b.toString();
	}

	/**
	 * The message prefix joins the object id, the method name and the current state; nothing is
	 * formatted unless debug is on.
	 */
	private void log(String methodName, Object... args) {
		if (spanContext.isDebug()) {
			Logger.logDebugF("redis     ", Reflection.getSimpleObjectId(this) + "." + methodName + " - spanState: " + spanState, args);
		}
	}

}
