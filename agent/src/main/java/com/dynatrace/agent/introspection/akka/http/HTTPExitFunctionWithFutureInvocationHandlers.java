/*
 * Invocation handlers that let a proxy act as a one-argument Scala function over the outcome of an
 * akka-http client call; only a one-argument apply is treated as the call.
 * FillAttachmentValuesInvocationHandler unpacks a scala.util.Try, fills the attachment and
 * finishes the request's sub-path, but only after winning the RequestContext claim, so a second
 * completion logs "Race lost" instead. InjectTracingHeadersInvocationHandler passes the response
 * through, adding response tagging headers when enabled.
 * InjectTracingHeadersErrorResultInvocationHandler returns its Try unchanged. The first and third
 * answer isDefinedAt with true, and all three hand other methods to the
 * NonDefaultInvocationHandler base.
 */
package com.dynatrace.agent.introspection.akka.http;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.NonDefaultInvocationHandler;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Method;

class HTTPExitFunctionWithFutureInvocationHandlers {

	private static final String APPLY = "apply";

	private HTTPExitFunctionWithFutureInvocationHandlers() {
		// NOOP
	}

	static class FillAttachmentValuesInvocationHandler extends NonDefaultInvocationHandler {

		private final int serialNo;
		private final RequestContext context;
		private final AttachmentBuilder attachment;

		public FillAttachmentValuesInvocationHandler(int serialNo, RequestContext context, AttachmentBuilder attachment) {
			super(null);
			this.serialNo = serialNo;
			this.context = context;
			this.attachment = attachment;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Only a one-argument apply counts as the function call; args[0] is then the completed
			// Try.
			if (method.getName().equals(APPLY) && method.getParameterTypes().length == 1) {
				return handleApplyInvocation(args[0]);
			} else if (method.getName().equals("isDefinedAt") && method.getParameterTypes().length == 1) {
				// Answering true makes the proxy accept every input when it is used as a partial
				// function.
				return true;
			} else {
				return super.invoke(proxy, method, args);
			}
		}

		/**
		 * The proxy's result mirrors the Try: the successful value is returned, or the failure is
		 * rethrown. Filling the attachment and finishing the path happen only for the caller that
		 * wins tryClaim.
		 */
		private Object handleApplyInvocation(Object tryValue) throws Throwable {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebugF("akka-http ", "HTTPExitFunction (Future) (ASYNC %d) (AkkaHTTPIntrospection)", serialNo);
			}
			// A null Try still finishes the path, without an error and without filling the
			// attachment, so the path is not left open.
			if (tryValue == null) {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Try is null");
				}
				if (context.tryClaim()) {
					// finishAsync is always called while holding the path's monitor, and every
					// finish call in this class uses that same lock.
					synchronized (context.path) {
						context.path.finishAsync(false, null);
					}
				} else {
					if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
						Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost");
					}
				}
				return null;
			}

			// A value that is not a scala.util.Try is handled like null: the path is finished
			// without an error, and null is returned.
			if (!ClassUtils.isSubtypeOf(tryValue.getClass(), "scala.util.Try")) {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Try is of wrong type (" + tryValue.getClass().getName() + ")");
				}
				if (context.tryClaim()) {
					synchronized (context.path) {
						context.path.finishAsync(false, null);
					}
				} else {
					if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
						Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost");
					}
				}
				return null;
			}

			ReflectiveInvoker invoker = AkkaHTTPSensor.get().getReflectiveInvoker();
			// isSuccess and get are called reflectively through the sensor's invoker rather than
			// through compiled Scala types.
			if (invoker.invokeGetter(boolean.class, tryValue, "isSuccess")) {
				// success
				Object response = invoker.invokeGetter(Object.class, tryValue, "get");
				if (context.tryClaim()) {
					// A successful Try that holds null is recorded as a fake error; a non-null
					// response fills the attachment from its contents.
					if (response != null) {
						AkkaHTTPIntrospection.fillHTTPAttachmentWithResponse(attachment, response);
					} else {
						AkkaHTTPIntrospection.fillHTTPAttachmentWithFakeError(attachment);
					}
					synchronized (context.path) {
						context.path.finishAsync(false, null);
					}
				} else {
					if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
						Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost");
					}
				}

				// The response is returned even when the race was lost, so the callback chain
				// still receives the value.
				return response;
			}
			// failed
			tryValue = invoker.invokeGetter(Object.class, tryValue, "failed");
			Throwable throwable = invoker.invokeGetter(Throwable.class, tryValue, "get");
			if (context.tryClaim()) {
				AkkaHTTPIntrospection.fillHTTPAttachmentWithFakeError(attachment);
				synchronized (context.path) {
					// Only this path passes true and the throwable to finishAsync; the success and
					// abort paths pass false and null.
					context.path.finishAsync(true, throwable);
				}
			} else {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost");
				}
			}

			// The throwable is rethrown whether or not this call won the claim, so the failure
			// keeps propagating to whatever consumes the proxy's result.
			throw throwable;
		}

	}

	/**
	 * Takes no claim and never finishes the path; it only uses context.path to attach response
	 * tagging headers when tagging is enabled for the sensor.
	 */
	static class InjectTracingHeadersInvocationHandler extends NonDefaultInvocationHandler {

		private final int serialNo;
		private final RequestContext context;

		public InjectTracingHeadersInvocationHandler(int serialNo, RequestContext context) {
			super(null);
			this.serialNo = serialNo;
			this.context = context;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebugF("akka-http ", "HTTPExitFunction#2 (Future) (ASYNC %d)::\"%s\", proxy=%s, [%s]",
						serialNo, method.getName(), Reflection.getObjectId(proxy), Thread.currentThread().getName());
			}
			if (method.getName().equals(APPLY) && method.getParameterTypes().length == 1) {
				Object response = args[0];
				if (ResponseTaggingHeaders.isResponseTaggingEnabled(AkkaHTTPSensor.get())) {
					response = AkkaHTTPIntrospection.addResponseTaggingHeaders(context.path, response);
				}
				return response;
			}
			// Every other method, isDefinedAt included, goes to the base handler, unlike in the
			// other two handlers.
			return super.invoke(proxy, method, args);
		}

	}

	/**
	 * Acts as an identity function over the Try: it logs the value in debug mode and returns it
	 * unchanged.
	 */
	static class InjectTracingHeadersErrorResultInvocationHandler extends NonDefaultInvocationHandler {

		private final int serialNo;

		public InjectTracingHeadersErrorResultInvocationHandler(int serialNo) {
			super(null);
			this.serialNo = serialNo;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebugF("akka-http ", "HTTPExitFunction#3 (Future) (ASYNC %d)::\"%s\", proxy=%s, [%s]",
						serialNo, method.getName(), Reflection.getObjectId(proxy), Thread.currentThread().getName());
			}
			if (method.getName().equals(APPLY) && method.getParameterTypes().length == 1) {
				Object tryValue = args[0];
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebugF("akka-http ", Logger.Padding.INFO, "andThan#2 response=%s %s", Reflection.getObjectId(tryValue),
							tryValue);
				}
				return tryValue;
			} else if (method.getName().equals("isDefinedAt") && method.getParameterTypes().length == 1) {
				return true;
			} else {
				return super.invoke(proxy, method, args);
			}
		}

	}

}
