/*
 * Traces outgoing calls made through HttpURLConnection by hooking the entry, exit and exception
 * points of getInputStream and getOutputStream, and by writing distributed tracing headers into
 * the request header objects. A synchronous call enters the client entry tracker in
 * HttpSensorState, starts a subpath and an attachment, and records the response code and headers
 * when getInputStream exits. A call that writes a body through getOutputStream instead starts an
 * AsyncUrlConnectionHttpApiCall, which is stored in a field on the connection itself (or on its
 * "delegate"), so that later hooks on the same connection find it. That async call is finished by
 * the getInputStream exit, by a getOutputStream exception or by a scheduled timeout task, and only
 * the first of these is recorded. Every successful enter hook must be matched by a leaveEntryPoint
 * with the same serialNo, because the tracker rejects nested entries.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.DaemonThreadFactory;
import com.dynatrace.agent.util.HttpUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Has no instance fields, so all state shared between calls lives in the static per-class field
 * lookups, the lazily created scheduler and the objects reached through the TraceTag and the
 * connection.
 */
public final class ThreadSafeHttpUrlConnectionIntrospection {
	/**
	 * Debug format that prints the HttpSensorState id and the connection id, so log lines from the
	 * enter and exit hooks of one call can be matched.
	 */
	private static final String HTTP_SENSOR_STATE_ID_S_URLCONNECTIONID_S = "    httpSensorState id=%s, urlconnectionid=%s";
	/**
	 * Field names read reflectively from the connection class; a null Field from the lookups below
	 * means the class has no such field.
	 */
	private static final String FIELDNAME_INPUTSTREAM = "inputStream";
	private static final String FIELDNAME_OUTPUTSTREAM = "outputStream";
	private static final String FIELDNAME_REMEMBEREDEXCEPTION = "rememberedException";
	private static final String FIELDNAME_RESPONSECODE = "responseCode";
	/**
	 * Field on the connection (or its delegate) that stores the AsyncUrlConnectionHttpApiCall
	 * between hooks; accessAsyncField reads and writes it.
	 */
	private static final String ASYNC_CALL_FIELD = "oaAsyncCallObject";

	// method hash used for all async url connection calls
	public static final LazyMethodHash ASYNC_METHODHASH = new LazyMethodHash("JDK URLConnection", "Outgoing web request");

	/**
	 * Lookups keyed by the connection's class that return the named Field, or null when the class
	 * does not declare it; every caller checks for null before use.
	 */
	private static final ClassValue<Field> inputStreamField = new FieldClassValue<Field>(FIELDNAME_INPUTSTREAM);
	private static final ClassValue<Field> rememberedExceptionField = new FieldClassValue<Field>(FIELDNAME_REMEMBEREDEXCEPTION);
	private static final ClassValue<Field> responseCodeField = new FieldClassValue<Field>(FIELDNAME_RESPONSECODE);
	private static final ClassValue<Field> asyncCallObjectFieldValue = new FieldClassValue<Field>(ASYNC_CALL_FIELD);

	/**
	 * Volatile because getAsyncCallTimeoutScheduler reads it outside the lock in its
	 * double-checked creation.
	 */
	private static volatile ScheduledExecutorService asyncCallTimeoutScheduler;

	/**
	 * async api call that can only be finished once and keeps its scheduled timeout task
	 */
	private static class AsyncUrlConnectionHttpApiCall extends AsyncApiCallWithDistributedTracingHeaders {
		/**
		 * compareAndSet on this flag lets only the first of end() or exception() reach the
		 * superclass, even when the timeout thread and the request thread race.
		 */
		private final AtomicBoolean isFinished = new AtomicBoolean(false);

		/**
		 * Stays null until doStartAsyncCall schedules the timeout; InputStreamEnter reads it to
		 * cancel the timeout once the response is requested.
		 */
		private ScheduledFuture<?> timeoutTask;

		public AsyncUrlConnectionHttpApiCall(Sensor sensor, long methodHashId) {
			super(sensor, methodHashId);
		}

		/**
		 * Sets the timeout task - needed for canceling the task once the input stream is requested
		 */
		public void setTimeoutTask(ScheduledFuture<?> timeoutTask) {
			this.timeoutTask = timeoutTask;
		}

		/**
		 * @return
		 *             the scheduled timeout task
		 */
		public ScheduledFuture<?> getTimeoutTask() {
			return timeoutTask;
		}

		@Override
		public void end() {
			// Example: the timeout task calls end() first and sets the flag to true; a later end()
			// from the getInputStream exit then fails the compareAndSet and does nothing.
			if (isFinished.compareAndSet(false, true)) {
				super.end();
			}
		}

		@Override
		public void exception(Throwable exception) {
			// Shares the flag with end(), so an exception that arrives after a timeout or a normal
			// end is dropped instead of finishing the call a second time.
			if (isFinished.compareAndSet(false, true)) {
				super.exception(exception);
			}
		}

		/**
		 * @return
		 *             true if end() or exception() were called at least once
		 */
		public boolean isFinished() {
			// Becomes true as soon as a finish is attempted, before the superclass call runs.
			return isFinished.get();
		}
	}

	/**
	 * check if a Java or jdk HttpURLConnection should be introspected
	 * 
	 * @return {@link com.dynatrace.agent.introspection.IntrospectionResult#ON ON} if it should be introspected,
	 *         {@link com.dynatrace.agent.introspection.IntrospectionResult#OFF OFF} otherwise
	 */
	public IntrospectionResult ShouldIntrospect(Object urlConnection) {
		// always introspect when currently no InputStream is yet available
		Class<? extends Object> clazz = urlConnection.getClass();
		// Without an inputStream field the code cannot tell whether a stream was already opened,
		// so it falls back to tracing.
		Field field = inputStreamField.get(clazz);

		if (field == null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", "  + although field %s not found in class %s",
						FIELDNAME_INPUTSTREAM, clazz.getName());
			}
			return IntrospectionResult.ON;
		}

		// A non-null stream means getInputStream has already run on this connection, so a repeated
		// call is not traced again.
		Object inputStream = Reflection.getField(field, urlConnection);
		if (inputStream != null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", Padding.ABORT, "skip: inputStream != null");
			}
			return IntrospectionResult.OFF;
		}

		// there is no inputStream -> only include if there is no rememberedException.
		// rememberedException is set automatically/internally in case getInputStream throws an exception.
		// because if this field is not null -> getInputStream will ALWAYS throw an exception -> with the
		// agent we would get a new inclusion for every call -> that's not what the user wants.
		Field _rememberedExceptionField = rememberedExceptionField.get(clazz);
		if (_rememberedExceptionField == null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", "  + although field %s not found in class %s",
						FIELDNAME_REMEMBEREDEXCEPTION, clazz.getName());
			}

			return IntrospectionResult.ON;
		}

		// Only reached when the field exists; a missing field leads to ON above.
		Object rememberedException = Reflection.getField(_rememberedExceptionField, urlConnection);
		if (rememberedException != null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", Padding.ABORT,
						"should skip: rememberedException == %s", rememberedException);
			}

			return IntrospectionResult.OFF;
		}

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug("httpclient", Padding.SUCCESS, "include inputStream == null");
		}
		// Reached only when the stream has not been opened yet and no exception has been
		// remembered.
		return IntrospectionResult.ON;
	}

	/**
	 * called in the entry point of URLConnection.getInputStream. creates the attachment.
	 */
	public IntrospectionResult InputStreamEnter(TraceTag tag, int serialNo, Object urlConnectionO) throws NoSuchFieldException, IllegalAccessException {
		// Null means the URL is missing or this is a nested call. On success the preamble has
		// already entered the client entry tracker and reset the state.
		ThreadSafeCommonStreamEnterResult bean = commonGetStreamEnterPreamble(tag, serialNo, urlConnectionO);
		if (bean == null) {
			return IntrospectionResult.OFF;
		}

		HttpSensorState state = bean.getState();

		// if there's already an asyncCallObject set, we're dealing with an async node
		// -> start the pseudo path only
		AsyncUrlConnectionHttpApiCall asyncCall = getAsyncCall(urlConnectionO);
		if (asyncCall != null) {
			// if, for any reason, a getInputStream() call follows after the http connection has
			// completed, then we don't do anything and just leave the entry point.
			if (asyncCall.isFinished()) {
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug("httpclient", Padding.ABORT, "async pseudo node already finished.");
				}
				return IntrospectionResult.OFF;
			}

			// stop timeout task since we already got the inputStream
			ScheduledFuture<?> timeoutTask = asyncCall.getTimeoutTask();
			if (timeoutTask != null && !timeoutTask.isDone()) {
				timeoutTask.cancel(false);
			}

			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", Padding.INFO, "include (if on path), ASYNC pseudo node identified");
			}
			// For the async case no subpath or attachment is created here, because the async call
			// already carries its own attachment and synthetic path.
			return IntrospectionResult.ON;
		}

		// check if URI is excluded by URIFilter
		if (!isUriMontioredByUriFilter(bean.getUrl(), state)) {
			return IntrospectionResult.OFF;
		}

		// Starts a subpath when none is running yet; if none can be started, nothing is attached.
		if (!ensureOnPath(serialNo, tag)) {
			return IntrospectionResult.OFF;
		}

		// getRequestMethod returns GET by default. If set otherwise it can still return null -> we'll fall back to GET on null also.
		String httpRequestMethod = bean.getHttpUrlConnection().getRequestMethod();
		if (httpRequestMethod == null) {
			httpRequestMethod = "GET";
		}

		// Stores the attachment in the state; CommonExitGetInputStream later adds the response
		// code and headers to it and then clears it.
		state.createAttachment(tag, serialNo, httpRequestMethod, bean.getUrl());

		return IntrospectionResult.ON;
	}

	public void InputStreamExit(long sensors, Object tagO, int serialNo, Object urlConnectionO) {
		// Continues only if tryToLeave accepts this serialNo, so the exit of a nested call does
		// not finish the outer one.
		if (!leaveEntryPoint(tagO, serialNo)) {
			return;
		}

		// A null exception tells the common exit path that the call succeeded, so response headers
		// are captured as well.
		ThreadSafeHttpUrlConnectionIntrospectionWrapper.CommonExitGetInputStream(sensors, tagO, urlConnectionO, null);
	}

	public void InputStreamException(long sensors, Object tagO, int serialNo, Object urlConnectionO, Throwable exception) {
		if (!leaveEntryPoint(tagO, serialNo)) {
			return;
		}

		// Passes the thrown exception through; the common exit path then skips header capture and
		// finishes any async call with this exception.
		ThreadSafeHttpUrlConnectionIntrospectionWrapper.CommonExitGetInputStream(sensors, tagO, urlConnectionO, exception);
	}

	/**
	 * Unlike InputStreamEnter, the URI filter is checked before the async lookup, and an existing
	 * async call turns tracing off, so only the first getOutputStream on a connection starts an
	 * async call.
	 */
	public IntrospectionResult GetOutputStreamEnter(TraceTag tag, int serialNo, Object urlConnectionO) throws IllegalAccessException {
		ThreadSafeCommonStreamEnterResult streamEnterResult = commonGetStreamEnterPreamble(tag, serialNo, urlConnectionO);
		if (streamEnterResult == null) {
			return IntrospectionResult.OFF;
		}

		HttpSensorState state = streamEnterResult.getState();

		// check if URI is excluded by URIFilter
		if (!isUriMontioredByUriFilter(streamEnterResult.getUrl(), state)) {
			return IntrospectionResult.OFF;
		}

		// check if this is an async call
		// on first call if getOutputStream/getInputStream is invoked multiple times
		// if async call is already tracked to skip every execution except the first
		AsyncUrlConnectionHttpApiCall asyncCall = getAsyncCall(urlConnectionO);
		if (asyncCall != null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", Padding.ABORT,
						"Skip: asyncCall is already tracked %s", Reflection.getObjectId(asyncCall));
			}
			return IntrospectionResult.OFF;
		}

		return ensureOnPath(serialNo, tag) ? IntrospectionResult.ON : IntrospectionResult.OFF;
	}

	/**
	 * Starts the async pseudo call for this connection. A failure is only logged, and the
	 * connection is then left without an async call.
	 */
	public void GetOutputStreamInsertLink(TraceTag tag, int serialNo, Object urlConnectionO) {
		HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnectionO;
		URL url = httpUrlConnection.getURL();

		AsyncUrlConnectionHttpApiCall asyncCall = doInsertAsyncLink(tag, httpUrlConnection, url);
		if (DebugFlags.debugHttpTaggingJava && asyncCall == null) {
			Logger.logDebug("httpclient", Padding.ABORT, "Skip: asyncCall is null");
		}
	}

	/**
	 * Only releases the entry tracker; the async call started for the output stream stays open
	 * until getInputStream exits, an exception occurs or the timeout fires.
	 */
	public void GetOutputStreamExit(long sensors, Object tagO, int serialNo) {
		leaveEntryPoint(tagO, serialNo);
	}

	public void GetOutputStreamException(long sensors, Object tagO, int serialNo, Object urlConnectionO, Throwable exception) {
		if (!leaveEntryPoint(tagO, serialNo)) {
			return;
		}

		// The wrapper is given the tag as Object and the serialNo; its argument list differs from
		// GetOutputStreamExceptionFinishCall below, which takes a TraceTag.
		ThreadSafeHttpUrlConnectionIntrospectionWrapper.GetOutputStreamExceptionFinishCall(sensors, tagO, serialNo, urlConnectionO, exception);
	}

	public void GetOutputStreamExceptionFinishCall(TraceTag tag, int serialNo, Object urlConnectionO, Throwable exception) throws NoSuchFieldException,
			IllegalAccessException {

		HttpSensorState state = HttpSensor.getState(tag);
		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", HTTP_SENSOR_STATE_ID_S_URLCONNECTIONID_S,
					Reflection.getObjectId(state), Reflection.getObjectId(urlConnectionO));
		}

		HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnectionO;
		// Ends the connection's async call, if one exists, with the exception and clears the
		// field, so the timeout task's later end() is ignored.
		checkfinishAsyncCallWithException(httpUrlConnection, exception);
	}

	/**
	 * writes the tracing headers into the request of the url connection
	 */
	public void SunUrlConnectionWriteRequestSetTraceTag(TraceTag tag, Object urlConnectionO, Object fieldRequestsO) throws Exception {
		// opName "set" is the name of the two-String method invoked reflectively on the requests
		// object to write each header.
		commonWriteTraceTag(tag, urlConnectionO, fieldRequestsO, "set");
	}

	public void DoSetRequestInsertLink(TraceTag tag, Object urlConnectionO, Object fieldRequestsO) throws Exception {
		// Same as SunUrlConnectionWriteRequestSetTraceTag: it writes the headers through a "set"
		// method on the given requests object.
		commonWriteTraceTag(tag, urlConnectionO, fieldRequestsO, "set");
	}

	public void WebMethodsNetUrlConnectionConnectExit(TraceTag tag, Object urlConnectionO) throws IllegalAccessException {
		// link the output stream back to its url connection via the "oaHttpUrlConnectionObject" field;
		// abort if the connection has no output stream
		ReflectiveInvoker reflectiveInvoker = HttpSensor.get().getReflectiveInvoker();

		// Returns null both when the stream is null and when the field cannot be read, as the
		// debug message says.
		Object outputStream = reflectiveInvoker.getField(Object.class, urlConnectionO, FIELDNAME_OUTPUTSTREAM).get();
		if (outputStream == null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", Padding.ABORT,
						"urlconnection %s outputstream field not found or null",
						Reflection.getObjectId(urlConnectionO));
			}
			return;
		}

		// Storing the connection on the output stream is what lets
		// WebMethodsHttpOutputStreamWriteHeader find it later, so this must run before headers are
		// written.
		FieldAccessorInterface<Object> fieldAccessor = reflectiveInvoker.getField(Object.class, outputStream,
				"oaHttpUrlConnectionObject");
		fieldAccessor.set(urlConnectionO);

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", Padding.INFO,
					"update outputstream %s, #oaHttpUrlConnectionObject==%s",
					Reflection.getObjectId(outputStream), Reflection.getObjectId(urlConnectionO));
		}
	}

	/*
	 * Insert tracing information into the headers of the linked url connection
	 */
	public void WebMethodsHttpOutputStreamWriteHeader(TraceTag tag, Object outputStreamO, Object fieldHeadersO) throws Exception {
		ReflectiveInvoker reflectiveInvoker = HttpSensor.get().getReflectiveInvoker();

		FieldAccessorInterface<Object> fieldAccessor = reflectiveInvoker.getField(Object.class, outputStreamO,
					"oaHttpUrlConnectionObject");
		// Null when the connect exit above did not run or found no output stream for this
		// connection.
		Object urlConnectionO = fieldAccessor.get();
		if (urlConnectionO == null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", Padding.ABORT,
						"outputStream %s parent urlconnection object is null",
						Reflection.getObjectId(outputStreamO), Reflection.getObjectId(urlConnectionO),
						Reflection.getObjectId(fieldHeadersO));
			}
			return;
		}

		// This header object is written through a method named "setField" instead of "set".
		commonWriteTraceTag(tag, urlConnectionO, fieldHeadersO, "setField");
	}

	/**
	 * The two stream enter hooks share this. The caller owns the tracker entry it makes and must
	 * leave it with the same serialNo on exit or exception.
	 */
	private static ThreadSafeCommonStreamEnterResult commonGetStreamEnterPreamble(TraceTag tag, int serialNo, Object urlConnectionO) {
		// don't introspect when URL is not set
		HttpURLConnection httpUrlConnection = (HttpURLConnection)urlConnectionO;
		URL url = httpUrlConnection.getURL();
		if (url == null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", Padding.ABORT, "skip as URL is null");
			}
			return null;
		}

		HttpSensorState state = HttpSensor.getState(tag);
		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", HTTP_SENSOR_STATE_ID_S_URLCONNECTIONID_S,
					Reflection.getObjectId(state), Reflection.getObjectId(urlConnectionO));
		}

		if (!state.clientEntryTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", Padding.ABORT, "Skip: nested called");
			}
			return null;
		}

		// ensure no state is left over from a previous call
		state.reset();

		return new ThreadSafeCommonStreamEnterResult(state, url, httpUrlConnection);
	}

	public void CommonExitGetInputStream(TraceTag tag, Object urlConnectionO, Throwable exception) throws NoSuchFieldException, IllegalAccessException {
		HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnectionO;
		HttpSensorState state = HttpSensor.getState(tag);

		// check if this is the exit of an async call
		AsyncUrlConnectionHttpApiCall asyncCall = getAsyncCall(httpUrlConnection);
		// The async branch records into the async call's attachment and synthetic path instead of
		// the sync state, and needs no started subpath on the tag.
		if (asyncCall != null) {
			captureResponseCode(httpUrlConnection, state, asyncCall.getAttachment(), exception);
			if (exception == null) {
				captureHeaders(httpUrlConnection, state, asyncCall.getAttachment(), asyncCall.getSyntheticPath());
			}
			// Finishing also clears the connection field, so any later getInputStream on this
			// connection no longer sees the async call.
			doFinishAsyncCall(httpUrlConnection, asyncCall, exception);

			return;
		}

		// A sync call is recorded only when InputStreamEnter started a subpath (through
		// ensureOnPath).
		if (!tag.isSubPathStarted()) {
			return;
		}

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", HTTP_SENSOR_STATE_ID_S_URLCONNECTIONID_S,
					Reflection.getObjectId(state), Reflection.getObjectId(urlConnectionO));
		}

		captureResponseCode(httpUrlConnection, state, null, exception);
		if (exception == null) {
			captureHeaders(httpUrlConnection, state, null, tag.subPath.getSubPathRef());
		}
		// Clearing after capture keeps the next call that reuses this state from seeing this
		// attachment.
		state.clearAttachment();
	}

	/*
	 * Writes the distributed tracing headers into the target object by invoking the given setter method via reflection
	 */
	private static void commonWriteTraceTag(TraceTag tag, Object urlConnectionO, Object targetField, final String opName) throws Exception {
		DistributedTracingHeaders tracingHeaders;
		// An async call takes precedence: its serialized link is written, and the entry tracker
		// and URI filter checks below are skipped.
		AsyncUrlConnectionHttpApiCall asyncCall = getAsyncCall((HttpURLConnection) urlConnectionO);
		if (asyncCall != null) {
			tracingHeaders = asyncCall.getSerializedLinkToServer();
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", Padding.INFO, "found async link and tag %s", tracingHeaders);
			}
		} else {
			if (!tag.isSubPathStarted()) {
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug("httpclient", Padding.ABORT, "skip as not on a valid subpath");
				}
			}

			// State is looked up again here because this hook runs at header write time, outside
			// the stream enter hooks.
			HttpSensorState state = HttpSensor.getState(tag);
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", Padding.INFO, "httpSensorState id=%s",
						Reflection.getObjectId(state));
			}

			// check if http entry point event was created or not
			if (!state.clientEntryTracker.isEntered()) {
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug("httpclient", Padding.ABORT, "skip as clientEntryPointTracker.isEntered() == false");
				}
				return;
			}

			// return if Request URI was suppressed by filter at the entry point
			if (state.isSuppressedByURIFilter()) {
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug("httpclient", Padding.ABORT, "skip as uri suppressed by filter == true");
				}
				return;
			}
			// Reuses headers already cached on the connection, so repeated writes send the same
			// link. A new sync link is inserted and cached only when none is cached.
			tracingHeaders = UrlConnectionHttpIntrospection.getDistributedTracingHeaders(urlConnectionO);
			if (tracingHeaders == null) {
				tracingHeaders = tag.insertSyncLinkAndGetDistributedTracingHeaders(HttpSensor.get().getSensorId());
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebugF("httpclient", Padding.INFO, "inserted sync link and tag %s", tracingHeaders);
				}
	
				if (tracingHeaders == null) {
					if (DebugFlags.debugHttpTaggingJava) {
						Logger.logDebug("httpclient", Padding.ABORT, "skip link == null");
					}
					return;
				}
				UrlConnectionHttpIntrospection.setDistributedTracingHeaders(urlConnectionO, tracingHeaders);
			}
		}

		// Resolves the setter named opName with two String parameters on targetField and calls it
		// once for each header pair that setHttpHeaders produces; the accessor gives it the
		// connection's request headers.
		if (tracingHeaders != null) {
			final MethodAccessorInterface<Void> setHeader = HttpSensor.get().getReflectiveInvoker().getVoidMethod(targetField, opName, String.class, String.class);

			tracingHeaders.setHttpHeaders(HttpSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
				@Override
				public void setHeader(String name, String value) {
					setHeader.invokeVoid(name, value);
				}
			}, new JdkUrlConnectionEntryAccessor(JdkUrlConnectionEntryAccessor.REQUESTS_HEADER, (HttpURLConnection) urlConnectionO));
		}
	}
	/**
	 * ensure that we're on a entry point by starting a subpath if needed
	 */
	private static boolean ensureOnPath(int serialNo, TraceTag tag) {
		// If a subpath is already running, for example from an outer traced call, it is reused and
		// no new one is started.
		if (!tag.isSubPathStarted()) {
			boolean subPathStarted = tag.startSubPath(HttpSensor.get(), serialNo);
			if (!subPathStarted) {
				// no subpath could be started!
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug("httpclient", Padding.ABORT, "Skip: failed to start path");
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * leave the client entrypoint tracker
	 */
	private static boolean leaveEntryPoint(Object tagO, int serialNo) {
		// The Object parameter is cast directly, so a non-TraceTag here throws before the try
		// block.
		TraceTag tag = (TraceTag) tagO;
		try {
			HttpSensorState state = HttpSensor.getState(tag);
			if (!state.clientEntryTracker.tryToLeave(serialNo)) {
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug("httpclient", Padding.ABORT, "Skip: Leaving nested call");
				}
				return false;
			}

			return true;
		} catch (Exception e) {
			IntrospectionBase.handleException(HttpSensor.get(), "httpclient", e, tag);
		}

		return false;
	}

	/**
	 * Runs on the scheduler thread after the configured async timeout and ends the call if nothing
	 * else has. It does not clear the connection's field.
	 */
	private static class UrlConnectionTimeoutTask implements Runnable {
		private final AsyncUrlConnectionHttpApiCall asyncCall;

		public UrlConnectionTimeoutTask(AsyncUrlConnectionHttpApiCall asyncCall) {
			this.asyncCall = asyncCall;
		}

		@SuppressWarnings("javadoc")
		@Override
		public void run() {
			Logger.traceMethodCall(HttpSensor.get(), UrlConnectionTimeoutTask.class, "run");

			try {
				asyncCall.end();
			} catch (Exception e) {
				HttpSensor.get().logException(Logger.LogLevel.WARNING, "httpclient", e);
			}
		}
	}

	/**
	 * Catches every exception so that starting the async call cannot break the host's
	 * getOutputStream call; on failure it returns null.
	 */
	private static AsyncUrlConnectionHttpApiCall doInsertAsyncLink(TraceTag tag, HttpURLConnection httpUrlConnection, URL url) {
		try {
			// start tracing and insert link
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", Padding.INFO, "httpUrlConnection: " + Reflection.getObjectId(httpUrlConnection));
			}

			if (httpUrlConnection == null) {
				HttpSensor.get().logThrottledWarning("httpUrlConnection is null");
				return null;
			}

			AsyncUrlConnectionHttpApiCall result = doStartAsyncCall(tag, httpUrlConnection, url);

			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", Padding.INFO, "added AsyncUrlConnectionHttpApiCall: " + Reflection.getObjectId(result));
			}

			return result;
		} catch (Exception e) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logException(Logger.LogLevel.WARNING, "httpclient", "doInsertLink", e);
			}
		}

		return null;
	}

	private static AsyncUrlConnectionHttpApiCall doStartAsyncCall(TraceTag tag, HttpURLConnection httpUrlConnection, URL url) throws IllegalAccessException {

		AsyncUrlConnectionHttpApiCall asyncCall = new AsyncUrlConnectionHttpApiCall(HttpSensor.get(), ASYNC_METHODHASH.get());
		// If prepare fails, nothing is attached, scheduled or stored on the connection, and null
		// is returned.
		if (asyncCall.prepare(tag)) {
			// create attachment with POST as request method (this works for the method getOutputStream)
			AttachmentBuilder attachment = HttpSensorState.createAttachment(asyncCall.getSyntheticPath(), asyncCall.getSerialNo(), "POST", url);

			asyncCall.setAttachment(attachment);

			// The attachment is set before start() so that the started call already carries the
			// request method and URL.
			asyncCall.start();

			ScheduledExecutorService scheduledExecutorService = getAsyncCallTimeoutScheduler();
			// The timeout is read from config in milliseconds. Example: a value of 30000 ends the
			// call 30 seconds after it starts unless getInputStream finishes it first.
			ScheduledFuture<?> future = scheduledExecutorService.schedule(new UrlConnectionTimeoutTask(asyncCall),
					HttpSensor.get().getConfig().getAsyncTimeOut(), TimeUnit.MILLISECONDS);
			asyncCall.setTimeoutTask(future);

			// Stored last, so other hooks reading the field only ever see a fully started call
			// with its timeout task set.
			setAsyncCall(httpUrlConnection, asyncCall);

			return asyncCall;
		}

		return null;
	}

	/**
	 * checks if the http url connection has an active pseudo call and ends it. Does nothing if none was found.
	 */
	private static void checkfinishAsyncCallWithException(HttpURLConnection httpUrlConnection, Throwable exception) throws IllegalAccessException {
		AsyncUrlConnectionHttpApiCall asyncCall = getAsyncCall(httpUrlConnection);
		if (asyncCall != null) {
			doFinishAsyncCall(httpUrlConnection, asyncCall, exception);
		}
	}

	/**
	 * End the async call and clear the field on the url connection to prevent an occasional double counting.
	 */
	private static void doFinishAsyncCall(HttpURLConnection httpUrlConnection, AsyncUrlConnectionHttpApiCall asyncCall, Throwable exception) throws IllegalAccessException {
		// Records either the exception or a normal end; AsyncUrlConnectionHttpApiCall ignores the
		// call if a timeout or earlier finish already won.
		if (exception != null) {
			asyncCall.exception(exception);
		} else {
			asyncCall.end();
		}
		// Clearing the field stops the same async call from being finished or reused again through
		// this connection.
		setAsyncCall(httpUrlConnection, null);

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", Padding.INFO, "doFinishAsyncCall httpUrlConnection %s", Reflection.getObjectId(httpUrlConnection));
		}
	}

	private static void setAsyncCall(HttpURLConnection urlConnectionO, AsyncUrlConnectionHttpApiCall asyncCall) throws IllegalAccessException {
		accessAsyncField(urlConnectionO, false, asyncCall);
	}

	private static AsyncUrlConnectionHttpApiCall getAsyncCall(Object urlConnectionO) throws IllegalAccessException {
		return accessAsyncField(urlConnectionO, true, null);
	}

	/**
	 * With readAsyncCall true it returns the stored call, and with false it writes asyncCall and
	 * returns null. It first looks on the connection's own class and otherwise on the object in
	 * its "delegate" field.
	 */
	private static AsyncUrlConnectionHttpApiCall accessAsyncField(Object urlConnectionO, boolean readAsyncCall, AsyncUrlConnectionHttpApiCall asyncCall) throws IllegalAccessException {
		Class<?> c = urlConnectionO.getClass();
		Field field = asyncCallObjectFieldValue.get(c);
		if (field != null) {
			return consumeField(field, urlConnectionO, readAsyncCall, asyncCall);
		}

		ReflectiveInvoker reflectiveInvoker = HttpSensor.get().getReflectiveInvoker();

		// This path covers connection classes that lack the field themselves but wrap another
		// connection in a "delegate" field.
		FieldAccessorInterface<Object> delegateField = reflectiveInvoker.getField(Object.class, urlConnectionO, "delegate");
		if (delegateField.exists()) {
			Object delegate = delegateField.get();
			if (delegate == null) {
				HttpSensor.get().logThrottledWarning("    handleAsyncField: delegate is null of object %s", Reflection.getObjectId(urlConnectionO));
				// A delegate field that holds null gives no object to read or write, so the
				// operation is dropped with a throttled warning.
				return null;
			}
			field = asyncCallObjectFieldValue.get(delegate.getClass());
			if (field != null) {
				return consumeField(field, delegate, readAsyncCall, asyncCall);
			} else {
				HttpSensor.get().logThrottledWarning("    handleAsyncField: delegate#asyncCallObjectField not found in %s", Reflection.getObjectId(delegate));
			}
		} else {
			HttpSensor.get().logThrottledWarning(
					"    handleAsyncField: neither asyncCallObjectField nor delegate found in %s", Reflection.getObjectId(urlConnectionO));
		}

		// Reached only when neither the connection nor its delegate has the field; reads then
		// return null, meaning no async call.
		return null;
	}

	private static AsyncUrlConnectionHttpApiCall consumeField(Field field, Object obj, boolean readAsyncCall, AsyncUrlConnectionHttpApiCall asyncCall) throws IllegalAccessException {
		if (readAsyncCall) {
			// The cast relies on only AsyncUrlConnectionHttpApiCall instances or null being
			// written here by setAsyncCall.
			return (AsyncUrlConnectionHttpApiCall) field.get(obj);
		}

		field.set(obj, asyncCall);

		return null;
	}

	/**
	 * Either exclusion marks the state as suppressed; the mark stays until the next preamble
	 * resets the state.
	 */
	private static boolean isUriMontioredByUriFilter(URL url, HttpSensorState state) {
		// check if URI is excluded by URIFilter
		String uri = Agent.makeString(url);
		if (!HttpIntrospection.isURIIncluded(uri)) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", Padding.ABORT, "Skip: uri '%s' is excluded", uri);
			}
			state.setSuppressedByURIFilter(true);
			return false;
		}

		// check if URI object should be not instrumented
		if (HttpUtil.isSpecialIgnoredRequest(url.getPath())) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebugF("httpclient", Padding.ABORT, "Skip: uri '%s' is excluded by additional exclusions", uri);
			}
			state.setSuppressedByURIFilter(true);
			return false;
		}

		return true;
	}

	/**
	 * @param httpUrlConnection
	 *            the {@link java.net.HttpURLConnection}
	 * @param state
	 *            the current {@link HttpSensorState}
	 * @param attachmentBuilder
	 *            Optional {@link AttachmentBuilder}. Can be null.
	 */
	private static void captureResponseCode(HttpURLConnection httpUrlConnection, HttpSensorState state, AttachmentBuilder attachmentBuilder, Throwable exception) {
		// -1 means unknown. Example: the field reads 200, so no getResponseCode() call is made. If
		// the field reads -1 and the call succeeded, getResponseCode() is asked. After an
		// exception it stays at the field value, and any failure leaves the last value, possibly
		// -1.
		int responseCode = -1;

		try {
			Field responseCodeAccessor = responseCodeField.get(httpUrlConnection.getClass());
			if (responseCodeAccessor != null) {
				responseCode = responseCodeAccessor.getInt(httpUrlConnection);
			}

			// only query getResponseCode when no exception occurred during the call
			if (responseCode == -1 && exception == null) {
				responseCode = httpUrlConnection.getResponseCode();
			}
		} catch (Exception ex) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logException(Logger.LogLevel.DEBUG, "httpclient",
						"Exception caught in getResponseCode", ex);
			}
			// Ignore any exception
		}

		// An async call's attachment is updated directly, while a sync call writes into the
		// state's current attachment.
		if (attachmentBuilder != null) {
			HttpSensorState.setResponseCode(attachmentBuilder, responseCode);
		} else {
			state.setResponseCode(responseCode);
		}
	}

	/*
	 * Capture the configured request and response headers
	 */
	protected static void captureHeaders(HttpURLConnection httpUrlConnection, HttpSensorState state, AttachmentBuilder attachment, SubPathReference subPathReference) {
		HttpSensorConfig config = HttpSensor.get().getConfig();
		Set<String> requestHeaderNamesToCapture = config.getRequestHeaderNamesToCapture();
		// Request headers are read only when a non-empty set of names is configured; a null or
		// empty set captures nothing.
		if (requestHeaderNamesToCapture != null && !requestHeaderNamesToCapture.isEmpty()) {
			Map<String, List<String>> requestHeader = HttpIntrospection.capture(requestHeaderNamesToCapture,
					new JdkUrlConnectionEntryAccessor(JdkUrlConnectionEntryAccessor.REQUESTS_HEADER, httpUrlConnection));

			if (attachment != null) {
				HttpSensorState.setRequestHeader(attachment, requestHeader);
			} else {
				state.setRequestHeader(requestHeader);
			}
		}

		// Created unconditionally because response tagging below needs it even when no response
		// header names are configured.
		JdkUrlConnectionEntryAccessor responseHeaderAccessor = new JdkUrlConnectionEntryAccessor(
				JdkUrlConnectionEntryAccessor.RESPONSE_HEADER, httpUrlConnection);
		Set<String> responseHeaderNamesToCapture = config.getResponseHeaderNamesToCapture();
		if (responseHeaderNamesToCapture != null && !responseHeaderNamesToCapture.isEmpty()) {
			Map<String, List<String>> responseHeader = HttpIntrospection
					.capture(responseHeaderNamesToCapture, responseHeaderAccessor);

			if (attachment != null) {
				HttpSensorState.setResponseHeader(attachment, responseHeader);
			} else {
				state.setResponseHeader(responseHeader);
			}
		}

		// Capture and set response tagging header if response tagging is enabled
		if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
			ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(subPathReference, HttpSensor.get(), responseHeaderAccessor);
		}
	}


	/**
	 * Double-checked locking creates at most one single-thread scheduler, shared by all timeout
	 * tasks; the shown code never shuts it down.
	 */
	private static ScheduledExecutorService getAsyncCallTimeoutScheduler() {
		if (asyncCallTimeoutScheduler == null) {
			synchronized (ThreadSafeHttpUrlConnectionIntrospection.class) {
				if (asyncCallTimeoutScheduler == null) {
					asyncCallTimeoutScheduler = Executors
							.newSingleThreadScheduledExecutor(new DaemonThreadFactory(
									"oneagent-httpUrlConnection"));
				}
			}
		}
		return asyncCallTimeoutScheduler;
	}

}
