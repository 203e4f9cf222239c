package com.dynatrace.agent.introspection.http.java11;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.ReferencedByNativeAgent;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.http.HttpIntrospection;
import com.dynatrace.agent.introspection.http.HttpSensor;
import com.dynatrace.agent.introspection.http.HttpSensorState;
import com.dynatrace.agent.introspection.http.MapEntryAccessor;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.NonDefaultInvocationHandler;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;
import com.dynatrace.agent.util.reflector.invoker.StaticReflectiveInvoker;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;

import static com.dynatrace.agent.DebugFlags.debugHttpTaggingJava;
import static com.dynatrace.agent.Logger.Padding.ABORT;
import static com.dynatrace.agent.Logger.Padding.INFO;
import static com.dynatrace.agent.Logger.traceMethodCall;
import static com.dynatrace.agent.introspection.http.HttpIntrospection.isURIIncluded;
import static com.dynatrace.agent.util.Reflection.getObjectId;

/**
 * Hooks for the Java 11 HttpClientImpl.sendAsync path. The Enter, WrapBodyHandler,
 * HttpRequestHeaders, Exit and Exception hooks share a HttpRequestTraceContext; the async call is
 * closed by whichever comes first, the body handler's apply or the future's completion.
 */
public final class Java11HttpClientIntrospection {

	/**
	 * Resolved lazily on the first get(), so building this class does not register a method hash.
	 */
	private static final LazyMethodHash CLIENT_SENDASYNC_METHODHASH = new LazyMethodHash(
			"Java HttpClientImpl", "Outgoing web request");

	private static class AsyncHttpApiCall extends AsyncApiCallWithDistributedTracingHeaders {
		public AsyncHttpApiCall(Sensor sensor, long methodHashId) {
			super(sensor, methodHashId);
		}
	}

	/**
	 * The active call sits in an AtomicReference because apply and whenComplete can run on other
	 * threads than the one that started the call.
	 */
	@ReferencedByNativeAgent
	public static class HttpRequestTraceContext {
		final private AtomicReference<AsyncHttpApiCall> asyncApiCallReference;

		URL url;
		String method;

		public HttpRequestTraceContext() {
			asyncApiCallReference = new AtomicReference<AsyncHttpApiCall>(null);
			url = null;
			method = null;
		}

		@Override
		public String toString() {
			return Reflection.getObjectId(this);
		}

		/**
		 * True only between setAsyncApiCall(apiCall) in WrapBodyHandler and the reset to null in
		 * closeAsyncApiCall; this check is what keeps a call from being closed twice.
		 */
		public boolean isAsyncApiCallActive() {
			return asyncApiCallReference.get() != null;
		}

		public void setAsyncApiCall(AsyncHttpApiCall asyncHttpApiCall) {
			asyncApiCallReference.set(asyncHttpApiCall);
		}

		public AsyncHttpApiCall getAsyncApiCall() {
			return asyncApiCallReference.get();
		}
	}

	/**
	 * Introspection for HttpClientImpl.sendAsync method. This initiates the tracing by filling the HttpRequestTraceContext
	 * and starting the link and the synthetic path for the link.
	 *
	 * @param tag            the tag object
	 * @param serialNo       the serial number
	 * @param context        the context of the http request
	 * @param request        the request(HttpRequestImpl) to get description of the request
	 * @return the introspection result
	 */
	public IntrospectionResult HttpClientImplSendAsyncEnter(final TraceTag tag,
															final int serialNo,
															final HttpRequestTraceContext context,
															final Object request) {
		ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();

		// extract url + method info from request parameter
		// request = jdk/internal/net/http/HttpRequestImpl
		URI uri = invoker.invokeGetter(URI.class, request, "uri");
		String uriAsString = Agent.makeString(uri);
		String method = invoker.invokeGetter(String.class, request, "method");

		if (debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", INFO, "context=%s", getObjectId(context));
			Logger.logDebugF("httpclient", INFO, "request=%s", request);
			Logger.logDebugF("httpclient", INFO, "http-method %s", method);
			Logger.logDebugF("httpclient", INFO, "uri %s", uriAsString);
		}

		// The exclusion check runs on the string form; uri.isAbsolute() below is reached only for
		// included URIs, so a null uri reaches it only if makeString accepted null.
		if (!isURIIncluded(uriAsString)) {
			if (debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", ABORT, "Skip: uri '%s' is excluded", uri);
			}
			return IntrospectionResult.OFF;
		}
		// A relative URI cannot become a URL, since URI.toURL() rejects it with
		// IllegalArgumentException, so it is skipped here first.
		if (!uri.isAbsolute()) {
			if (debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", ABORT, "Skip: uri '%s' is not absolute", uri);
			}
			return IntrospectionResult.OFF;
		}

		try {
			context.url = uri.toURL();
		} catch (MalformedURLException e) {
			if (debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", ABORT, "Skip: uri '%s' is malformed", uri);
			}
			return IntrospectionResult.OFF;
		}

		// url and method are both set only on this success path; WrapBodyHandler treats either one
		// being null as a sign that Enter returned OFF.
		context.method = method;

		// start the link if it isn't already started
		if (!tag.isSubPathStarted()) {
			final boolean subPathStarted = tag.startSubPath(HttpSensor.get(), serialNo);
			if (!subPathStarted) { // OneAgent interface failed -> quit
				if (debugHttpTaggingJava) {
					Logger.logDebug("httpclient", ABORT, "Skip: failed to start path");
				}
				return IntrospectionResult.OFF;
			}
		}

		return IntrospectionResult.ON;
	}


	/**
	 * This method wraps the original BodyHandler with an InvocationHandler to notify us about the
	 * end of async call by intercepting the body handler's single-argument apply call.
	 *
	 * <pre>
	 * R apply(T t);
	 * </pre>
	 *
	 * @param tag                   the tag object
	 * @param serialNo              the serial number
	 * @param context               the trace context
	 * @param bodyHandler           the original body handler (object)
	 * @param httpRequest           the request (object)
	 * @param bodyHandlerInterface  the body handler interface (class)
	 * @return An instance of interception proxy that wraps the original body handler
	 */
	public Object HttpClientImplSendAsyncWrapBodyHandler(final TraceTag tag,
														 final int serialNo,
														 final HttpRequestTraceContext context,
														 Object bodyHandler,
														 final Object httpRequest,
														 final Class<?> bodyHandlerInterface) {
		if (debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", INFO, "context=%s", getObjectId(context));
		}
		// If this guard trips, no call is created and the handler is returned unwrapped, so
		// nothing will ever close a call for this request.
		if (context.url == null || context.method == null) { // HttpClientImplSendAsyncEnter must have failed
			if (debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", ABORT, "context.url or method is null");
			}
			return bodyHandler;
		}
		AsyncHttpApiCall apiCall = new AsyncHttpApiCall(HttpSensor.get(), CLIENT_SENDASYNC_METHODHASH.get());
		// If prepare fails, the handler is returned unwrapped and nothing is stored in the
		// context, so later hooks see no active call.
		if (!apiCall.prepare(tag)) {
			return bodyHandler;
		}

		AttachmentBuilder attachment = HttpSensorState.createAttachment(
				apiCall.getSyntheticPath(), apiCall.getSerialNo(), context.method, context.url);
		// Request headers are read before HttpRequestHeaders adds the tracing headers, so the
		// captured set holds only what the caller sent.
		HttpIntrospection.captureRequestHeaders(attachment, getHeaderEntryAccessor(httpRequest));

		apiCall.setAttachment(attachment);

		// start timer now so that the call will automatically last from now till it's closed
		apiCall.start();

		// keep a reference to the API call so that on normal exit we can set properties and end the call
		context.setAsyncApiCall(apiCall);
		// Stored on the tag's sensor state so HttpRequestHeaders, which has no context argument,
		// can find this call; Exit and Exception clear it again.
		HttpSensor.getState(tag).asyncApiCall = apiCall;


		final HttpRequestTraceContext tracingContext = context;
		// JVM dynamic proxy wrapper that intercepts only body handler's apply(responseInfo) method
		// to notify us about the async calls end
		return Proxy.newProxyInstance(bodyHandlerInterface.getClassLoader(),
				new Class[]{bodyHandlerInterface},
				new NonDefaultInvocationHandler(bodyHandler) {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Only the one-argument apply means the response has arrived; every other
						// method is passed straight through to the original handler.
						if (method.getName().equals("apply") && method.getParameterTypes().length == 1) {
							Java11HttpClientIntrospection.handleBodyHandlerApply(tracingContext, args[0]);
						}
						return super.invoke(proxy, method, args);
					}
				});
	}

	/**
	 * Attach a <code>whenComplete</code> stage on the sendAsync result so that the async call is closed
	 * once <code>HttpClientImpl.sendAsync(HttpRequestImpl,BodyHandler)</code> completes.
	 *
	 * @param tag              the tag object
	 * @param serialNo         the serial number
	 * @param context          the trace context
	 * @param future           the future object created by sendAsync method
	 * @return the <code>whenComplete</code> wrapped CompletableFuture
	 */
	public CompletableFuture<Object> HttpClientImplSendAsyncExit(final TraceTag tag,
																 final int serialNo,
																 final HttpRequestTraceContext context,
																 final CompletableFuture<Object> future) {
		// Cleared on exit so a later request on the same tag cannot pick up this call's tracing
		// headers.
		HttpSensor.getState(tag).asyncApiCall = null;
		if (debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", INFO, "context=%s", getObjectId(context));
		}
		// The returned stage wraps the original future, so the caller's result and exception pass
		// through unchanged while the call is closed on completion.
		return future.whenComplete((response, exception) -> handleWhenComplete(context, response, exception));
	}

	/**
	 * Catch the exceptions that happened in sendAsync method. In this exception method we need to do minimal work:
	 * <ul>
	 *     <li>Ensure that an active async call is closed with the exception
	 * </ul>
	 *
	 * @param tag             the tag object
	 * @param serialNo        the serial number
	 * @param context         the trace context
	 * @param exception       the exception from sendAsync
	 */
	public void HttpClientImplSendAsyncException(final TraceTag tag, final int serialNo,
												 final HttpRequestTraceContext context,
												 final Throwable exception) {
		// Also cleared on the exception path, for the same reason as in the exit hook.
		HttpSensor.getState(tag).asyncApiCall = null;
		if (context != null && context.isAsyncApiCallActive()) {
			if (debugHttpTaggingJava) {
				Logger.logDebug("httpclient", INFO, "tracingContext#isAsyncApiCallActive() is true, ending call with exception");
			}
			closeAsyncApiCall(context, null, exception);
		}
	}

	/**
	 * Modify the headers in HttpRequestImpl class.
	 * {@link AsyncApiCallWithDistributedTracingHeaders} holds the information about distributed tracing headers
	 * If there exists tracing headers, we need to create copy of original headers, put new tracing tags and return the copied headers.
	 *
	 * @param tag               the tag object
	 * @param originalHttpHeaders the {@link java.net.http.HttpHeaders} object created by HttpRequestImpl
	 * @param httpHeadersClass the httpHeaders class
	 * @return a clone of original http headers if tracing headers exists, otherwise the original http headers
	 */
	public Object HttpRequestHeaders(final TraceTag tag,
									 final Object originalHttpHeaders,
									 final Class<?> httpHeadersClass) throws Exception {
		// the async call of the current request is kept in the sensor state of the tag
		AsyncApiCall asyncApiCall = HttpSensor.getState(tag).asyncApiCall;

		// The instanceof check also covers null, and it turns away any other async call type left
		// in the state.
		if (!(asyncApiCall instanceof AsyncHttpApiCall)) { //check for null
			if (debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT, "asyncApiCall from sensor tag is not instanceof AsyncHttpApiCall");
			}
			return originalHttpHeaders;
		}
		DistributedTracingHeaders tracingHeaders = ((AsyncHttpApiCall)asyncApiCall).getSerializedLinkToServer();
		if(tracingHeaders != null) { // there exists distributed tracing headers
			return applyTracingHeadersOnHttpHeaders(originalHttpHeaders, tracingHeaders, httpHeadersClass);
		}

		return originalHttpHeaders;
	}

	// ---------------------------
	// Private methods
	// ---------------------------

	private static void handleBodyHandlerApply(final HttpRequestTraceContext tracingContext, final Object responseInfo)
	{
		if (!tracingContext.isAsyncApiCallActive()) {
			if (debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT, "tracingContext#isAsyncApiCallActive() is false, skip");
			}
			return;
		}
		closeAsyncApiCall(tracingContext, responseInfo, null);
	}

	/**
	 * A non-null response ends the call with status and headers; otherwise it is failed with
	 * throwable. Callers check isAsyncApiCallActive first, since apiCall is read without a null
	 * check.
	 */
	private static void closeAsyncApiCall(HttpRequestTraceContext tracingContext,
										  Object response,
										  Throwable throwable) {
		AsyncHttpApiCall apiCall = tracingContext.getAsyncApiCall();
		// end or fail the AsyncApiCall
		if (response != null) {
			final AttachmentBuilder attachment = apiCall.getAttachment();
			if (attachment != null) {
				final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
				final Object headers = invoker.invokeGetter(Object.class, response, "headers");
				HttpSensorState.setResponseCode(attachment, invoker.invokeGetter(int.class, response, "statusCode"));
				// Response headers are read from the HttpHeaders map() getter; one accessor serves
				// both header capture and response tagging.
				final MapEntryAccessor responseHeaderAccessor = new MapEntryAccessor(invoker.invokeGetter(Map.class, headers, "map"));
				HttpIntrospection.captureResponseHeaders(attachment, responseHeaderAccessor);
				if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
					ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(apiCall.getSyntheticPath(), HttpSensor.get(), responseHeaderAccessor);
				}
			}
			apiCall.end();
		} else {
			apiCall.exception(throwable);
		}
		// Reset last so isAsyncApiCallActive turns false and the other completion path, apply or
		// whenComplete, skips the call.
		tracingContext.setAsyncApiCall(null);
	}


	/**
	 * Callback for CompletableFuture#whenComplete that closes the async call only when we have
	 * active distributed tracing call.
	 *
	 * @param context the tracing context of the async call
	 * @param response the response (object) to get status code and headers, will be null in case of errors.
	 * @param throwable the Throwable instance. It will be null in case of success, can test response parameter instead.
	 */
	private static void handleWhenComplete(final HttpRequestTraceContext context, Object response, Object throwable) {
		if (debugHttpTaggingJava) {
			traceMethodCall(HttpSensor.get(), Java11HttpClientIntrospection.class, "handleWhenComplete");
		}
		// Usually apply has already closed the call on success, so this path mainly handles errors
		// and responses with no body handler apply.
		if (!context.isAsyncApiCallActive()) {
			if (debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT, "tracingContext#isAsyncApiCallActive() is false, skip");
			}
			return;
		}
		// response is non-null on success, so the throwable cast is used only on the error branch,
		// where it is a Throwable.
		closeAsyncApiCall(context, response, (Throwable) throwable);
	}

	/**
	 * A new HttpHeaders is built because the original one is not modified here; on any reflective
	 * failure the caller keeps the original headers.
	 */
	private Object applyTracingHeadersOnHttpHeaders(final Object originalHttpHeaders, final DistributedTracingHeaders tracingHeaders, final Class<?> httpHeadersClass) throws Exception  {
		final StaticReflectiveInvoker staticInvoker = HttpSensor.get().getStaticReflectiveInvoker();
		final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();

		final Map<String, List<String>> originalMap = invoker.invokeGetter(Map.class, originalHttpHeaders, "map");

		// TreeMap is case-insensitive
		final Map<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		// If the original map held keys that differ only in case, putAll keeps one key and the
		// value of the last one copied.
		map.putAll(originalMap);

		// add tracing headers into the map
		tracingHeaders.setHttpHeaders(HttpSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
			public void setHeader(String key, String value) throws Exception {
				// Assuming each tracing header key is set only once; a header with
				// the same key is replaced by a single value.
				map.put(key, Collections.singletonList(value));
			}},
				new MapEntryAccessor(originalMap));

		// build the new headers through the static HttpHeaders.of(Map, BiPredicate) factory
		final MethodAccessorInterface<?> ofMethod = staticInvoker.getMethod(httpHeadersClass, httpHeadersClass, "of", Map.class, BiPredicate.class);
		// The filter accepts every name/value pair, so HttpHeaders.of drops nothing from the
		// merged map.
		final Object result = ofMethod.invoke(map, (BiPredicate<String, String>) (s, s2) -> true);
		if (result == null) { // cant modify the headers.
			if (debugHttpTaggingJava) {
				Logger.logDebug("httpclient", ABORT, "HttpHeaders.of method failed, returning original headers");
			}
			return originalHttpHeaders;
		}
		return result;
	}

	/**
	 * Creates a {@link com.dynatrace.agent.introspection.http.HttpIntrospection.HttpEntryAccessor} instance from httpRequest parameter.
	 * Reads the headers map of the HttpRequestImpl through the ReflectiveInvoker.
	 *
	 * @param request - HttpRequestImpl object
	 */
	private static HttpIntrospection.HttpEntryAccessor getHeaderEntryAccessor(Object request) {
		final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
		// request = jdk/internal/net/http/HttpRequestImpl
		final Object headers = invoker.invokeGetter(Object.class, request, "headers");
		// The map is wrapped as is; MapEntryAccessor reads from it at the time of capture.
		final Map<String, List<String>> headerMap = invoker.invokeGetter(Map.class, headers, "map");
		return new MapEntryAccessor(headerMap);
	}

}
