/*
 * Traces outgoing Reactor Netty HTTP client calls by wrapping the client, by reflection, with
 * connect, request and response callbacks. On connect, a ReactorTracingContext is written into the
 * connection's Reactor context. The request callback reads it back from the request, starts an
 * AsyncHttpApiCall and injects distributed tracing headers. The response and error callbacks read
 * the same context object, record status and headers, end the call and clear it. The shared
 * mutable ReactorTracingContext is the only state passed between these callbacks, so connect
 * handling must run before any request or response callback can trace anything.
 */
package com.dynatrace.agent.introspection.http.reactornetty;

import static com.dynatrace.agent.Logger.Padding.ABORT;
import static com.dynatrace.agent.Logger.Padding.INFO;
import static com.dynatrace.agent.Logger.Padding.SUCCESS;
import static com.dynatrace.agent.Logger.logDebugF;
import static com.dynatrace.agent.Logger.traceMethodCall;
import static com.dynatrace.agent.introspection.Introspection.CheckSensors;
import static com.dynatrace.agent.introspection.Introspection.CheckTag;
import static com.dynatrace.agent.introspection.IntrospectionBase.rethrowIfNecessary;
import static com.dynatrace.agent.util.FlagUtil.isFlagActive;
import static com.dynatrace.agent.util.Reflection.getObjectId;
import static com.dynatrace.agent.util.StringUtils.isNullOrEmpty;
import static com.dynatrace.agent.util.reflector.chain.Chain.method;

import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.Introspection;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.http.HttpIntrospection;
import com.dynatrace.agent.introspection.http.HttpSensor;
import com.dynatrace.agent.introspection.http.HttpSensorState;
import com.dynatrace.agent.introspection.http.util.TraceStateSetUtils;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.classvalue.FallBackMethodClassValue;
import com.dynatrace.agent.util.reflector.chain.Chain.ChainSpec;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class ReactorNettyHttpIntrospection {

	/**
	 * Format string for debug logging of a connection's object id; it is shared by
	 * handleMapConnect and handleOnResponse.
	 */
	private static final String DEBUG_LOG_MSG_CONNECTION = "    connection: %s";
	/**
	 * Key of the tracing context in the Reactor context.
	 */
	private static final String CONTEXT_KEY_DT_TRACE_CONTEXT = "DynatraceTraceContext";

	/**
	 * Method hash shared by every AsyncHttpApiCall created here, so all traced Reactor Netty
	 * requests report under the same method.
	 */
	private static final LazyMethodHash ASYNC_METHODHASH = new LazyMethodHash("Reactor Netty", "Outgoing web request");

	/**
	 * Async API call bound to the HTTP sensor and the shared Reactor Netty method hash; a new
	 * instance is created per traced request in httpClientRequestOnRequestEnter.
	 */
	private static class AsyncHttpApiCall extends AsyncApiCallWithDistributedTracingHeaders {

		public AsyncHttpApiCall() {
			super(HttpSensor.get(), ASYNC_METHODHASH.get());
		}

	}

	/**
	 * Tracing state stored in the Reactor context of a connection.
	 *
	 */
	private static class ReactorTracingContext {
		/*
		 * Set if the call is issued from within the WebClient exchange function. Such
		 * calls are captured by the spring-webflux instrumentation, so they are not
		 * captured here again.
		 */
		boolean doNotCapture = false;
		/**
		 * Call started by the request callback; it is non-null while a request is in flight and is
		 * reset to null once the response or error has ended it.
		 */
		AsyncHttpApiCall trackedAsyncCall;
		/**
		 * Local async link handle, set only when the creating tag had a started sub path; it is
		 * passed to prepare so the async call links back to that path.
		 */
		long localLinkHandle = Links.NO_LINK;

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ReactorTracingContext [");
			if (trackedAsyncCall != null) {
				builder.append("trackedAsyncCall=");
				builder.append(getObjectId(trackedAsyncCall));
				builder.append(", ");
			}
			builder.append("doNotCapture=");
			builder.append(doNotCapture);
			builder.append(", localLinkHandle=");
			builder.append(localLinkHandle);
			builder.append("]");
			return builder.toString();
		}

	};

	/**
	 * Enriches the HttpClient with callbacks to intercept connect, request and
	 * response.
	 * 
	 * @param httpClient     HttpClient
	 * @return the enriched HttpClient, or the given one if it can't be enriched
	 */
	public Object HttpClientCreateExit(Object httpClient) {
		// Injection goes ahead only when shouldBlockHttpClientCallbackInjection returns true,
		// which happens when HttpClientInfos loads from the client's class loader; otherwise the
		// client is returned untouched.
		if (!shouldBlockHttpClientCallbackInjection(httpClient)) {
			return httpClient;
		}
		Object httpClientInternal = httpClient;
		ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();

		// Each accessor below is looked up on httpClientInternal, the client returned by the
		// previous step, so every callback is registered on the latest derived client.
		MethodAccessorInterface<Object> mapConnectV10 = invoker.getMethod(Object.class, httpClientInternal,
				"mapConnect", Function.class);
		/*
		 * The mapConnect function from HttpClient was changed from Reactor v0.9 to v1.0
		 * Use the Function or BiFunction lambda depending on getMethod returns a method
		 * which exist
		 */
		if (mapConnectV10.exists()) {
			httpClientInternal = mapConnectV10.invoke((Function<Object, Object>) m -> {
				return handleMapConnect(m);
			});
		} else {
			MethodAccessorInterface<Object> mapConnectV09 = invoker.getMethod(Object.class, httpClientInternal,
					"mapConnect", BiFunction.class);
			if (mapConnectV09.exists()) {
				httpClientInternal = mapConnectV09
						.invoke((BiFunction<Object, Object, Object>) (m, s) -> handleMapConnect(m));
			} else {
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug("httpclient", ABORT,
							"Skip: will not inject reactor netty introspection, as mapConnect method not available.");
				}
				// Without a mapConnect hook no tracing context reaches the connection, so the
				// request and response callbacks could never find one; the original client is
				// returned without registering them.
				return httpClient;
			}
		}

		MethodAccessorInterface<Object> doOnRequestMethod = invoker.getMethod(Object.class, httpClientInternal,
 "doOnRequest", BiConsumer.class);
		if (doOnRequestMethod.exists()) {
			// Each doOn* registration is optional: if a method is absent on this client version,
			// that callback is skipped and the previously derived client is kept.
			httpClientInternal = doOnRequestMethod.invoke((BiConsumer<Object, Object>) ReactorNettyHttpIntrospection::handleOnRequest);
		}
		MethodAccessorInterface<Object> doOnRequestErrorMethod = invoker.getMethod(Object.class, httpClientInternal,
"doOnRequestError", BiConsumer.class);
		if (doOnRequestErrorMethod.exists()) {

			// Request errors are routed to handleOnRequestError, which ends the tracked call with
			// the throwable just like a response error.
			httpClientInternal = doOnRequestErrorMethod.invoke((BiConsumer<Object, Throwable>) ReactorNettyHttpIntrospection::handleOnRequestError);
		}
		MethodAccessorInterface<Object> doOnResponseMethod = invoker.getMethod(Object.class, httpClientInternal,
 "doOnResponse", BiConsumer.class);
		if (doOnResponseMethod.exists()) {
			httpClientInternal = doOnResponseMethod.invoke((BiConsumer<Object, Object>) ReactorNettyHttpIntrospection::handleOnResponse);
		}

		MethodAccessorInterface<Object> doOnResponseErrorMethod = invoker.getMethod(Object.class, httpClientInternal,
"doOnResponseError", BiConsumer.class);
		if (doOnResponseErrorMethod.exists()) {
			httpClientInternal = doOnResponseErrorMethod.invoke((BiConsumer<Object, Throwable>) ReactorNettyHttpIntrospection::handleOnResponseError);
		}

		return httpClientInternal;
	}

	/**
	 * Attaches the tracing context to the connection, unless a mapConnect handler
	 * is already configured.
	 * 
	 * @param monoConnection the Mono of the connection
	 * @param config         http client configuration
	 * @return the Mono of the connection
	 */
	public Object HttpClientConnectExit(Object monoConnection, Object config) {
		if (DebugFlags.debugHttpTaggingJava) {
			logDebugF("httpclient", INFO, "monoConnection: %s", getObjectId(monoConnection));
			logDebugF("httpclient", INFO, "config: %s", getObjectId(config));
		}
		ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
		// deferredConf and connector are read reflectively from the client configuration to tell
		// whether the mapConnect hook from HttpClientCreateExit is already in effect.
		FieldAccessorInterface<Function> deferredConf = invoker.getField(Function.class, config, "deferredConf");
		FieldAccessorInterface<Function> connector = invoker.getField(Function.class, config, "connector");

		if (deferredConf.exists() && connector.exists()) {
			/*
			 * Only the connector set means the mapConnect handler was already added.
			 */
			if (deferredConf.get() == null && connector.get() != null) {
				// Map was already added, So there is no need to wrap additional handling in the
				// context of this Monoconnection
				return monoConnection;
			}
			// Any other combination, for example both fields null or deferredConf set, means no
			// hook is in place yet, so the tracing context is attached to this connection Mono
			// directly.
			return handleMapConnect(monoConnection);
		} else {
			if (DebugFlags.debugHttpTaggingJava) {
				logDebugF("httpclient", ABORT, "Expected fields deferredConf or connector not found in %s", getObjectId(config));
			}
			// If either field is missing on this configuration class, the connection is left as is
			// and nothing is traced.
			return monoConnection;
		}
	}

	/**
	 * Handles a header being set on a request: for non-null key and value it defers to
	 * TraceStateSetUtils with a provider for the request's existing tracestate values; a null key
	 * or value is returned unchanged.
	 */
	public CharSequence HttpHeadersSet(TraceTag tag, Object httpRequest, CharSequence headerKey,
			CharSequence headerValue) {
		ReflectiveInvoker reflectiveInvoker = HttpSensor.get().getReflectiveInvoker();
		// requestHeaders is called once here; the anonymous provider below only reads tracestate
		// values from it when TraceStateSetUtils asks for them.
		Object headers = reflectiveInvoker.getMethod(Object.class, httpRequest, "requestHeaders").invoke();
		// provides the tracestate headers already set on the request
		TraceStateSetUtils.W3CTraceStateHeaderProvider traceStateProvider = new TraceStateSetUtils.W3CTraceStateHeaderProvider() {
			public List<String> getTraceStateHeaders() {
				return new ReactorNettyHeadersAccessor(headers, reflectiveInvoker).getValues("tracestate");
			}
		};
		if (headerKey != null && headerValue != null) {
			return TraceStateSetUtils.handleTraceStateSet(tag, headerKey.toString(), headerValue.toString(),
					traceStateProvider, HttpSensor.get());
		}
		return headerValue;
	}

	/**
	 * Writes a new ReactorTracingContext into the Reactor context of the connection Mono and
	 * returns the wrapped Mono; without an active tag, or on a handled exception, the original
	 * Mono is returned.
	 */
	private static Object handleMapConnect(Object monoOfConnection) {
		HttpSensor sensor = HttpSensor.get();
		if (DebugFlags.debugHttpTaggingJava) {
			traceMethodCall(sensor, ReactorNettyHttpIntrospection.class, "handleMapConnect");
			logDebugF("httpclient", DEBUG_LOG_MSG_CONNECTION, getObjectId(monoOfConnection));
		}
		ReflectiveInvoker invoker = sensor.getReflectiveInvoker();

		/*
		 * We insert the trace-context to the context of connection establishing phase,
		 * so it can be read by the request and response callbacks.
		 */
		long sensorsPresent = sensor.getSensorFlag();
		long sensorsEnabled = CheckSensors(sensorsPresent);
		// The connection is only given a context when a trace tag exists on the current thread at
		// connect time; later callbacks may run on other threads and rely on this context instead.
		Object tag = CheckTag(sensorsEnabled);
		if (tag != null) {
			try {
				TraceTag traceTag = (TraceTag) tag;
				ReactorTracingContext tracingContext = new ReactorTracingContext();
				HttpSensorState httpSensorState = HttpSensor.getState(traceTag);
				// Copies the WebFlux exchange flag so that a request already captured by the
				// WebClient instrumentation is skipped later in isBlockedByFieldValue.
				tracingContext.doNotCapture = httpSensorState.insideWebFluxClientExchangeFunction;
				if (traceTag.isSubPathStarted()) {
					tracingContext.localLinkHandle = traceTag.insertLocalAsyncLink(SensorConstants.SENSOR_ID_HTTP, 1);
				}
				if (DebugFlags.debugHttpTaggingJava) {
					logDebugF("httpclient", INFO, "context: %s", tracingContext);
				}
				// connectionContextWrite resolves contextWrite or subscriberContext on the Mono's
				// class; the function puts the context object under CONTEXT_KEY_DT_TRACE_CONTEXT
				// and returns the resulting Reactor context.
				return connectionContextWrite.invoke(monoOfConnection, (Function<Object, Object>) m -> {
					Object r = invoker.getMethod(Object.class, m, "put", Object.class, Object.class)
							.invoke(CONTEXT_KEY_DT_TRACE_CONTEXT, tracingContext);
					if (DebugFlags.debugHttpTaggingJava) {
						logDebugF("httpclient", INFO, "subscriberContext: %s", getObjectId(m));
					}
					return r;
				});
			} catch (Throwable e) {
				sensor.logThrottledWarning("Exception in handleMapConnect %s", e);
				// Exceptions are only logged with throttling; rethrowIfNecessary decides which
				// ones propagate, and for the rest the unwrapped Mono is returned below.
				rethrowIfNecessary(e);
			}
		}
		return monoOfConnection;
	}

	/**
	 * Called before a request is sent. Starts tracing the request and adds the
	 * tracing headers.
	 *
	 * @param request
	 *            the request
	 * @param connection
	 *            the connection
	 */
	private static void handleOnRequest(Object request, Object connection) {
		HttpSensor sensor = HttpSensor.get();
		if (DebugFlags.debugHttpTaggingJava) {
			traceMethodCall(sensor, ReactorNettyHttpIntrospection.class, "handleOnRequest");
		}
		long sensorsPresent = sensor.getSensorFlag();
		long sensorsEnabled = CheckSensors(sensorsPresent);
		// The request is traced only when the sensor is enabled and a tag is available on the
		// calling thread; the tag is then used to prepare the async call.
		TraceTag tag = Introspection.checkTag(sensorsEnabled, true);
		if (isFlagActive(sensorsEnabled, sensorsPresent) && tag != null) {
			try {
				ReflectiveInvoker invoker = sensor.getReflectiveInvoker();
				// The context is read from the request's Reactor context; a null result means
				// handleMapConnect never ran for this connection, so nothing is traced.
				ReactorTracingContext tracingContext = readTracingContext(invoker, request);
				if (tracingContext == null) {
					if (DebugFlags.debugHttpTaggingJava) {
						logDebugF("httpclient", ABORT, "skip, tracingContext is null");
					}
					return;
				}

				IntrospectionResult process = httpClientRequestOnRequestEnter(tag, tracingContext, request);

				// Headers are injected only when a new async call was started; OFF covers blocked,
				// excluded or malformed URLs and a failed prepare.
				if (process == IntrospectionResult.ON) {

					if (DebugFlags.debugHttpTaggingJava) {
						logDebugF("httpclient", INFO, "request: %s", getObjectId(request));
						logDebugF("httpclient", DEBUG_LOG_MSG_CONNECTION, getObjectId(connection));
					}

					httpClientRequestOnRequestInjectHeader(tracingContext, request);
				}
			} catch (Throwable e) {
				sensor.logThrottledWarning("Exception in handleOnRequest %s", e);
				rethrowIfNecessary(e);
			}
		} else {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT, "skip, as sensor inactive or no tag available");
			}
		}
	}

	/**
	 * Starts an async call for the request and stores it in the shared context, returning ON;
	 * returns OFF without side effects when the context blocks tracing, the URL is empty, excluded
	 * or malformed, or prepare fails.
	 */
	private static IntrospectionResult httpClientRequestOnRequestEnter(TraceTag tag, ReactorTracingContext context,
			Object request) throws IllegalAccessException {
		ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();

		if (isBlockedByFieldValue(context)) {
			return IntrospectionResult.OFF;
		}

		if (DebugFlags.debugHttpTaggingJava) {
			logDebugF("httpclient", SUCCESS, "trace http request %s", getObjectId(request));
		}

		URL url = convertAndCheckUri(invoker, request);
		if (url == null) {
			return IntrospectionResult.OFF;
		}
		// Evaluates request.method().name(), for example GET, to label the attachment.
		String httpMethod = HTTPMETHOD_NAME.eval(String.class, invoker, request);

		AsyncHttpApiCall asyncCall = new AsyncHttpApiCall();
		if (!asyncCall.prepare(tag, context.localLinkHandle)) {
			return IntrospectionResult.OFF;
		}

		AttachmentBuilder attachment = HttpSensorState.createAttachment(asyncCall.getSyntheticPath(),
				asyncCall.getSerialNo(), httpMethod, url);
		asyncCall.setAttachment(attachment);

		// start the asyncCall!
		asyncCall.start();
		// Storing the call on the shared context lets the response callbacks end it and makes
		// isBlockedByFieldValue skip further requests on this context until it is cleared.
		context.trackedAsyncCall = asyncCall;
		return IntrospectionResult.ON;
	}

	private static void httpClientRequestOnRequestInjectHeader(ReactorTracingContext context, Object request)
			throws Exception {
		// A missing call means nothing was started for this context, so no headers are written.
		if (context.trackedAsyncCall == null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT, "skip, no asyncApiCall");
			}
			return;
		}
		AsyncApiCallWithDistributedTracingHeaders asyncCall = context.trackedAsyncCall;
		HttpSensor sensor = HttpSensor.get();
		ReflectiveInvoker reflectiveInvoker = sensor.getReflectiveInvoker();

		Object headers = reflectiveInvoker.getMethod(Object.class, request, "requestHeaders").invoke();
		// The serialized link is written as headers through request.header(name, value); the
		// headers accessor lets setHttpHeaders read what the request already carries.
		asyncCall.getSerializedLinkToServer().setHttpHeaders(sensor, new DistributedTracingHeaders.HeaderSetter() {
			@Override
			public void setHeader(String name, String value) throws Exception {
				try {
					reflectiveInvoker.getMethod(Object.class, request, "header", CharSequence.class, CharSequence.class)
							.invoke(name, value);
				} catch (IllegalStateException e) {
					if (DebugFlags.debugHttpTaggingJava) {
						Logger.logDebug("httpclient", INFO, "setHeader failed with " + e.getMessage());
					}
				}
			}
		}, new ReactorNettyHeadersAccessor(headers, reflectiveInvoker));
		// Request headers named in the sensor configuration are captured into the attachment; an
		// empty or null capture result leaves the attachment unchanged.
		if (asyncCall.getAttachment() != null) {
			Map<String, List<String>> caputeredHeaders = HttpIntrospection.capture(
					sensor.getConfig().getRequestHeaderNamesToCapture(),
					new ReactorNettyHeadersAccessor(headers, reflectiveInvoker));

			if (caputeredHeaders != null && !caputeredHeaders.isEmpty()) {
				HttpSensorState.setRequestHeader(asyncCall.getAttachment(), caputeredHeaders);
			}
		}
	}

	/**
	 * Request errors need the same handling as response errors: the tracked call is ended with the
	 * throwable.
	 */
	private static void handleOnRequestError(Object httpClientRequest, Throwable throwable) {
		handleOnResponseError(httpClientRequest, throwable);
	}

	private static void handleOnResponse(Object httpClientResponse, Object connection) {
		HttpSensor sensor = HttpSensor.get();
		if (DebugFlags.debugHttpTaggingJava) {
			traceMethodCall(sensor, ReactorNettyHttpIntrospection.class, "handleOnResponse");
		}
		try {
			ReflectiveInvoker invoker = sensor.getReflectiveInvoker();
			ReactorTracingContext tracingContext = readTracingContext(invoker, httpClientResponse);
			// No context means this connection was not prepared by handleMapConnect; the response
			// is ignored.
			if (tracingContext == null) {
				return;
			}
			if (DebugFlags.debugHttpTaggingJava) {
				logDebugF("httpclient", INFO, "httpClientResponse: %s", getObjectId(httpClientResponse));
				logDebugF("httpclient", DEBUG_LOG_MSG_CONNECTION, getObjectId(connection));
			}

			// The call is only finished when one is tracked, so a response for a request that was
			// skipped or already finished is a no-op.
			if (tracingContext.trackedAsyncCall != null) {
				httpClientResponseOnResponse(tracingContext, httpClientResponse, null);
			}
		} catch (Throwable e) {
			sensor.logThrottledWarning("Exception in handleOnResponse %s", e);
			rethrowIfNecessary(e);
		}
	}

	private static void handleOnResponseError(Object httpClientRequest, Throwable throwable) {
		HttpSensor sensor = HttpSensor.get();
		if (DebugFlags.debugHttpTaggingJava) {
			traceMethodCall(sensor, ReactorNettyHttpIntrospection.class, "handleOnResponseError");
		}
		try {
			ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
			// The context is read from the request object passed to the error callback, which
			// shares the connection's Reactor context.
			ReactorTracingContext tracingContext = readTracingContext(invoker, httpClientRequest);
			if (tracingContext == null) {
				return;
			}
			if (DebugFlags.debugHttpTaggingJava) {
				logDebugF("httpclient", INFO, "httpClientRequest: %s", getObjectId(httpClientRequest));
				logDebugF("httpclient", INFO, "throwable: %s", getObjectId(throwable));
			}
			if (tracingContext.trackedAsyncCall != null) {
				httpClientResponseOnResponse(tracingContext, null, throwable);
			}
		} catch (Throwable e) {
			sensor.logThrottledWarning("Exception in handleOnResponseError %s", e);
			rethrowIfNecessary(e);
		}
	}

	/**
	 * Finishes the tracked call: with a response it records status code, captured response headers
	 * and, when enabled, response tagging headers, then ends it; with a throwable it records the
	 * exception instead.
	 */
	private static void httpClientResponseOnResponse(ReactorTracingContext context, Object response, Throwable throwable)
	{
		HttpSensor sensor = HttpSensor.get();
		ReflectiveInvoker invoker = sensor.getReflectiveInvoker();

		AsyncHttpApiCall asyncCall = context.trackedAsyncCall;

		if (asyncCall != null) {
			if (response != null) {
				AttachmentBuilder attachment = asyncCall.getAttachment();
				if (attachment != null) {
					// Evaluates response.status().code(), for example 200, and stores it only when
					// the chain yields a value.
					Integer statusCode = HTTPRESPONSESTATUS_CODE.eval(int.class, invoker, response);
					if (statusCode != null) {
						HttpSensorState.setResponseCode(attachment, statusCode);
					}
					Object responseHeaders = invoker.getMethod(Object.class, response, "responseHeaders").invoke();
					if (responseHeaders != null) {
						ReactorNettyHeadersAccessor responseHeaderAccessor = new ReactorNettyHeadersAccessor(
								responseHeaders, invoker);
						HttpSensorState.setResponseHeader(attachment,
								HttpIntrospection.capture(sensor.getConfig().getResponseHeaderNamesToCapture(),
										responseHeaderAccessor));
						// Response tagging headers are captured only when the sensor enables
						// response tagging, and reuse the accessor built for header capture.
						if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
							ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(
									asyncCall.getSyntheticPath(),
									HttpSensor.get(),
									responseHeaderAccessor);
						}
					}
				}

			}
			if (throwable != null) {
				asyncCall.exception(throwable);
			} else {
				asyncCall.end();
			}
		} else {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT, "Skip: asyncCall on context is null");
			}
		}

		// Clearing the call lets a later request on the same context pass isBlockedByFieldValue
		// and ensures a second callback for this request finds nothing to end.
		context.trackedAsyncCall = null;
	}

	/**
	 * Adapts Reactor Netty header objects to HttpEntryAccessor by calling names() and
	 * getAll(String) reflectively; it only wraps the references it is given.
	 */
	private static class ReactorNettyHeadersAccessor implements HttpIntrospection.HttpEntryAccessor {

		private final Object headers;

		private final ReflectiveInvoker invoker;

		ReactorNettyHeadersAccessor(Object headers, ReflectiveInvoker invoker) {
			this.headers = headers;
			this.invoker = invoker;
		}

		@Override
		public Set<String> getKeys() {
			// Keys come from the headers object's names() getter.
			return invoker.invokeGetter(Set.class, headers, "names");
		}

		@Override
		public List<String> getValues(String key) {
			// Values for a key come from getAll(key), so repeated headers such as several
			// tracestate entries are all returned.
			return invoker.getMethod(List.class, headers, "getAll", String.class).invoke(key);
		}

	}

	/**
	 * Checks whether the HttpClient can be enriched with the callbacks, i.e.
	 * whether HttpClientInfos is available in its class loader.
	 */
	private boolean shouldBlockHttpClientCallbackInjection(Object httpClient) {
		// The class loader of the concrete client is used so the lookup matches the Reactor Netty
		// version actually loaded by the application.
		ClassLoader cl = httpClient.getClass().getClassLoader();
		try {
			String className = "reactor.netty.http.client.HttpClientInfos";
			Class<?> clazz = cl.loadClass(className);
			if (clazz != null) {
				// Returning true lets HttpClientCreateExit continue with injection; a null class
				// or a ClassNotFoundException returns false and skips it.
				return true;
			} else {
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug("httpclient", ABORT,
							"Skip: will not inject reactor netty introspection, as class [rnhc].HttpClientInfos is null.");
				}
				return false;
			}
		} catch (ClassNotFoundException e) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT,
						"Skip: will not inject reactor netty introspection, as interface [rnhc].HttpClientInfos not found.");
			}
			return false;
		}
	}

	/**
	 * Reflective chain evaluating method().name() on a request to get the HTTP method text.
	 */
	private static final ChainSpec HTTPMETHOD_NAME = method("method").andThen(method("name"));
	/**
	 * Reflective chain evaluating status().code() on a response to get the numeric status code.
	 */
	private static final ChainSpec HTTPRESPONSESTATUS_CODE = method("status").andThen(method("code"));

	/**
	 * Checks whether the request must not be traced, because the call is already
	 * tracked or must not be captured.
	 *
	 * @param context
	 *            the tracing context
	 * @return true, if the request must not be traced
	 */
	private static boolean isBlockedByFieldValue(ReactorTracingContext context) {
		// A null context does not block; callers already return earlier on a null context.
		if (context == null) {
			return false;
		}
		// Blocks when a call is already in flight on this context or when the WebClient
		// instrumentation captures the call, so the same request is never traced twice.
		if (context.trackedAsyncCall != null || context.doNotCapture) {
			if (DebugFlags.debugHttpTaggingJava) {
				logDebugF("httpclient", ABORT, "Skip: as called is already tracked %s", context.trackedAsyncCall);
			}
			return true;
		}
		return false;
	}

	/**
	 * Read tracing context.
	 *
	 * @param invoker
	 *            the invoker
	 * @param httpClientInfos
	 *            the request or response
	 * @return the reactor dynatrace tracing context
	 * @throws IllegalAccessException
	 *             the illegal access exception
	 * @throws InvocationTargetException
	 */
	private static ReactorTracingContext readTracingContext(ReflectiveInvoker invoker, Object httpClientInfos)
			throws IllegalAccessException, InvocationTargetException {
		try {
			// requestCurrentContextView resolves currentContextView or currentContext on the
			// request or response class to get its Reactor context view.
			Object context = requestCurrentContextView.invoke(httpClientInfos);

			if (DebugFlags.debugHttpTaggingJava) {
				logDebugF("httpclient", INFO, "readTracingContext from %s", getObjectId(context));
			}

			// hasKey is checked before get so a missing key returns null without raising an
			// exception.
			if ((boolean) invoker.getMethod(boolean.class, context, "hasKey", Object.class).invoke(CONTEXT_KEY_DT_TRACE_CONTEXT)) {
				ReactorTracingContext tracingContext = (ReactorTracingContext) invoker
						.getMethod(Object.class, context, "get", Object.class).invoke(CONTEXT_KEY_DT_TRACE_CONTEXT);

				if (DebugFlags.debugHttpTaggingJava) {
					if (tracingContext == null) {
						Logger.logDebug("httpclient", ABORT, "skip, as context is null");
					} else {
						logDebugF("httpclient", INFO, "tracingContext: %s", tracingContext);
					}
				}
				return tracingContext;
			} else {
				if (DebugFlags.debugHttpTaggingJava) {
					logDebugF("httpclient", ABORT, "skip, key for tracingcontext not found in context %s", context);
				}
				return null;
			}
		} catch (InvocationTargetException e) {
			// If get still throws NoSuchElementException, it arrives wrapped by the reflective
			// call; it is treated as a missing key, while any other cause is rethrown.
			if (e.getCause() instanceof NoSuchElementException) {
				// the key is not present in the context
				return null;
			}
			throw e;
		}

	}

	/**
	 * Convert and check uri.
	 *
	 * @param invoker
	 *            the invoker
	 * @param httpClientRequest
	 *            the request
	 * @return the url
	 * @throws IllegalAccessException
	 *             the illegal access exception
	 */
	private static URL convertAndCheckUri(ReflectiveInvoker invoker, Object httpClientRequest)
			throws IllegalAccessException {
		// The URI must be non-empty, accepted by HttpIntrospection.isURIIncluded and parseable as
		// a URL; failing any of these returns null, so the request is not traced.
		String uri = readResourceUrlFromClientRequest(invoker, httpClientRequest);

		if (isNullOrEmpty(uri)) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT, "Skip: uri is empty");
			}
			return null;
		}

		if (!HttpIntrospection.isURIIncluded(uri)) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", ABORT, "Skip: !isURIIncluded uri=%s", uri);
			}
			return null;
		}

		try {
			// A relative or scheme-less URI makes the URL constructor throw MalformedURLException,
			// which is logged and turns into null.
			return new URL(uri);
		} catch (MalformedURLException e) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", ABORT, "Skip: uri=%s is malformed", uri);
			}
			return null;
		}
	}

	/**
	 * Read resource url from client request.
	 *
	 * @param invoker
	 *            the invoker
	 * @param httpClientRequest
	 *            the request
	 * @return the resource url, or null if not available
	 */
	private static String readResourceUrlFromClientRequest(ReflectiveInvoker invoker, Object httpClientRequest) {
		// resourceUrl is optional on the request type; when it is absent null is returned and the
		// request is skipped as having an empty URI.
		MethodAccessorInterface<String> methodResourceUrl = invoker.getMethod(String.class, httpClientRequest,
				"resourceUrl");
		if (methodResourceUrl.exists()) {
			return methodResourceUrl.invoke();
		}
		return null;
	}

	/**
	 * Holds the alternative names contextWrite and subscriberContext, each taking a Function, for
	 * writing into a Mono's Reactor context; handleMapConnect uses it through invoke.
	 */
	final private static FallBackMethodClassValue<Object> connectionContextWrite = new FallBackMethodClassValue<>(
			new String[] { "contextWrite", "subscriberContext" },
			new Class[] { Function.class });

	/**
	 * Holds the alternative names currentContextView and currentContext, taking no arguments, for
	 * reading a request's or response's Reactor context in readTracingContext.
	 */
	final private static FallBackMethodClassValue<Object> requestCurrentContextView = new FallBackMethodClassValue<>(
			new String[] { "currentContextView", "currentContext" });

}
