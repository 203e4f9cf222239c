package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.HttpUtil;
import com.dynatrace.agent.util.classvalue.FieldClassValue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Tags outgoing URLConnection requests with distributed tracing headers and links each
 * getInputStream call to the caller's sub path, keeping per-connection state in injected fields.
 */
public class UrlConnectionHttpIntrospection {

	private static final String DEBUG_MSG_THREAD = "thread = ";

	private static final String LOGGING_PREFIX = "httpclient";

	private static final String LINK_HANDLE_FIELD = "dynatraceLinkHandle";
	private static final String TRACING_HEADERS_FIELD = "dynatraceTracingHeaders";

	/**
	 * Both fields are read and written reflectively on the connection object, so the connection
	 * class must carry fields with exactly these names.
	 */
	private static final FieldClassValue<Long> linkHandleFieldValue = new FieldClassValue<Long>(LINK_HANDLE_FIELD);
	protected static final FieldClassValue<DistributedTracingHeaders> tracingHeadersFieldValue = new FieldClassValue<DistributedTracingHeaders>(TRACING_HEADERS_FIELD);

	// CHECKSTYLE.OFF: JavadocMethod
	// CHECKSTYLE.OFF: MethodName
	// CHECKSTYLE.OFF: MethodTypeParameterNameCheck
	// CHECKSTYLE.OFF: ParameterName
	/**
	 * Called when a URLConnection connects; adds the distributed tracing headers to the request.
	 *
	 * @param traceTag
	 *            TraceTag
	 * @param urlConnectionO
	 *            The URLConnection which connects
	 * @param connected
	 *            is already connected
	 * @throws Exception
	 *             Threw some thing
	 */
	public void ConnectEnter(final TraceTag traceTag, final Object urlConnectionO, boolean connected) throws Exception {
		// Request properties cannot be added once connected, so tagging a connected connection
		// would have no effect.
		if (connected) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Skip: Already connected");
			}
			return;
		}

		// find HttpSensorState
		HttpSensorState state = HttpSensor.getState(traceTag);

		// A suppression recorded earlier for this tag carries over, so the URI check is not
		// repeated.
		if (state.isSuppressedByURIFilter()) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Skip introspection, suppressed by URI filter");
			}
			return;
		}

		URLConnection urlConnection = (URLConnection)urlConnectionO;

		URL url = urlConnection.getURL();
		String uri = Agent.makeString(url);
		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "URL = " + uri);
		}
		if (!HttpIntrospection.isURIIncluded(uri)) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Skip: !isURIIncluded");
			}

			// remember that this request is suppressed by the URI filter
			state.setSuppressedByURIFilter(true);

			return; // not for creating a link to the webserver
		}


		// A connection that already has headers, stored by GetInputStreamInsertLink, reuses them
		// so the server sees the same link that is inserted into the path.
		DistributedTracingHeaders tracingHeaders = getDistributedTracingHeaders(urlConnectionO);
		if (tracingHeaders == null) {
			// try to create a new Link which allow the following webserver to connect the PurePaths
			long linkHandle = Links.createLinkWithNewSpanID(traceTag.subPath.getSubPathRef());

			// Zero means no link could be created; in that case nothing is stored and no header is
			// sent.
			if (linkHandle == Links.NO_LINK) { // could not get a new linkHandle
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Failed to create new link for tag " + traceTag.subPath.getDebugInfo(null, DEBUG_MSG_THREAD + Thread.currentThread().hashCode()));
				}
				return;
			}
			tracingHeaders = Links.serializeToDistributedTracingHeaders(linkHandle);

			//store for later use, e.g GetInputStream
			setLinkHandle(urlConnectionO, linkHandle);
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "Created a new link handle: " + tracingHeaders);
			}
		} else {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "Found existing link on HttpUrlConnection object");
			}
		}

		// Both branches above leave tracingHeaders non-null unless the serializer returned null.
		if (tracingHeaders != null) {
			// make our tag known to the webserver
			if (urlConnection instanceof HttpURLConnection) {
				// Only an HttpURLConnection gets the entry accessor; other URLConnection types are
				// tagged through the setter alone.
				tracingHeaders.setHttpHeaders(HttpSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
					@Override
					public void setHeader(String name, String value) throws Exception {
						urlConnection.setRequestProperty(name, value);
					}
				}, new JdkUrlConnectionEntryAccessor(JdkUrlConnectionEntryAccessor.REQUESTS_HEADER, (HttpURLConnection)urlConnectionO));
			} else {
				tracingHeaders.setHttpHeaders(HttpSensor.get(), new DistributedTracingHeaders.HeaderSetter() {
					@Override
					public void setHeader(String name, String value) throws Exception {
						urlConnection.setRequestProperty(name, value);
					}
				});
			}
		}
	}

	//CHECKSTYLE.OFF: BooleanExpressionComplexity - see following code
    /**
     * Decides whether setting a request property is blocked: while connecting, only the
     * Dynatrace headers (X-dynaTrace, traceparent, tracestate) may be set.
     *
     * @param isInsideConnectOrGetInputStream whether the connection is currently connecting
     * @param key                     HTTP Header name
     * @return whether or not setting of a request property of this connection is blocked
     */
	public boolean IsSettingOfRequestPropertyBlocked(boolean isInsideConnectOrGetInputStream, String key) {
		// While connecting or inside getInputStream, only the three tracing header names may be
		// set. For example "Accept" is blocked there, while "traceparent" is allowed. Outside
		// those calls nothing is blocked.
		if (isInsideConnectOrGetInputStream && !"X-dynaTrace".equals(key) && !"traceparent".equals(key) && !"tracestate".equals(key)) {
			// ignore all custom headers except the ones Dynatrace wants to set
			return true;
		}
		return false;
	}
	//CHECKSTYLE.ON: BooleanExpressionComplexity  - see checkstyle.OFF at the beginning of the method

	/**
	 * Called when entering getInputStream of a HttpURLConnection.
	 * 
	 * @param traceTag
	 *            TraceTag
	 * @param serialNo
	 *            introspection's position serial number corresponding with the passed rootPurePathNode
	 * @param urlConnection
	 *            the HttpURLConnection
	 * @return IntrospectionResult OFF vs. ON
	 */
	public IntrospectionResult GetInputStreamEnter(TraceTag traceTag, int serialNo, Object urlConnection) {
		HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;

		URL url = httpUrlConnection.getURL();
		String uri = Agent.makeString(url);
		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug(LOGGING_PREFIX, Logger.Padding.INFO, "URL = " + uri);
		}
		// The URL was already passed to makeString and the debug log before this check, so both
		// must accept null.
		if (url == null) { // should never happen - anyway
			// there is no way to exchange the tracing information
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "skip, as URL is null");
			}
			return IntrospectionResult.OFF; // turn introspection off
		}

		HttpSensorState state = HttpSensor.getState(traceTag);
		// Only the outermost getInputStream call is tracked; a nested entry with another serial
		// number is turned off here and is balanced by leaveEntryPoint on exit.
		if (!state.clientEntryTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Skip: nested called");
			}
			return IntrospectionResult.OFF;
		}
		// State is reset only after the nested-call check, so a nested call does not wipe the
		// outer request's state.
		state.reset();

		if (!HttpIntrospection.isURIIncluded(uri)) { // URI suppressed
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Skip: !isURIIncluded");
			}

			// remember that this request is suppressed by the URI filter
			state.setSuppressedByURIFilter(true);

			return IntrospectionResult.OFF;
		}

		String path = url.getPath();
		// Set by the same flag as a URI-filter rejection, so later steps treat both cases the same
		// way.
		if (HttpUtil.isSpecialIgnoredRequest(path)) { // URI 'special' ignored
			// treated like a request suppressed by the URI filter
			state.setSuppressedByURIFilter(true);

			return IntrospectionResult.OFF;
		}

		if (!traceTag.ensureSubPathIsStarted(HttpSensor.get(), serialNo)) {
			return IntrospectionResult.OFF;
		}

		String httpRequestMethod = httpUrlConnection.getRequestMethod();
		// A null method is recorded as GET.
		if (httpRequestMethod == null) {
			httpRequestMethod = "GET";
		}

		state.createAttachment(traceTag, serialNo, httpRequestMethod, url);

		return IntrospectionResult.ON;
	}

	//checkstyle.OFF: JavadocMethod
	public void GetInputStreamInsertLink(final TraceTag traceTag, int serialNo, Object urlConnection) throws IllegalAccessException {
		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug(LOGGING_PREFIX, "  " + traceTag.subPath.getDebugInfo(null, DEBUG_MSG_THREAD + Thread.currentThread().hashCode()));
		}

		if (!traceTag.startLinkInsertionArea(HttpSensor.get(), serialNo)) {
			return;
		}

		// A handle stored by ConnectEnter is reused so the inserted link matches the headers
		// already sent. Zero means none was stored.
		long linkHandle = getLinkHandle(urlConnection);
		if (linkHandle == Links.NO_LINK) {
			// try to create a new Link without user header - silent fail
			linkHandle = Links.createLinkWithNewSpanID(traceTag.subPath.getSubPathRef());
			if (linkHandle != Links.NO_LINK) {
				DistributedTracingHeaders tracingHeaders = Links.serializeToDistributedTracingHeaders(linkHandle);
				// The new headers are stored on the connection so that a later ConnectEnter on the
				// same object sends this link rather than creating another.
				setDistributedTracingHeaders(urlConnection, tracingHeaders);

				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "Created a new link: " + tracingHeaders);
				}
			} else {
				if (DebugFlags.debugHttpTaggingJava) {
					Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Failed to create new link handle for: " + traceTag.subPath.getDebugInfo(null, DEBUG_MSG_THREAD + Thread.currentThread().hashCode()));
				}
			}
		} else {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Found existing link handle on HttpUrlConnection object: " + Links.serializeToString(linkHandle));
			}
		}

		if (linkHandle != Links.NO_LINK) {
			traceTag.insertSyncLinkWithHandle(1, linkHandle); //should always insert a non empty linkHandle
			// The handle is cleared after insertion so one link is never inserted twice for the
			// same connection.
			setLinkHandle(urlConnection, Links.NO_LINK); // the tag is no longer valid
		}
	}

	/**
	 * @param traceTagO
	 *            TraceTag
	 * @param serialNo
	 *            introspection's position serial number corresponding with the passed rootPurePathNode
	 * @return true if the tracked entry was left, false for nested calls or on error
	 */
	private static boolean leaveEntryPoint(Object traceTagO, int serialNo) {
		// The tag arrives untyped from the exit hook; exceptions are handled here and reported as
		// false so the exit path never throws.
		TraceTag traceTag = (TraceTag) traceTagO;
		try {
			HttpSensorState state = HttpSensor.getState(traceTag);

			if (state.clientEntryTracker.tryToLeave(serialNo)) {
				return true;
			}
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "Skip: Leaving nested call");
			}
		} catch (Exception ex) {
			IntrospectionBase.handleException(HttpSensor.get(), LOGGING_PREFIX, ex, traceTag);
		}
		return false;
	}

	/**
	 * Called on exiting getInputStream of a HttpURLConnection.
	 * 
	 * @param traceTag
	 *            TraceTag
	 * @param serialNo
	 *            introspection's position serial number corresponding with the passed rootPurePathNode
	 * @param urlConnection
	 *            UrlConnectionObj
	 */
	public void GetInputStreamExit(long sensors, Object traceTag, int serialNo, Object urlConnection) {
		if (!leaveEntryPoint(traceTag, serialNo)) {
			return;
		}

		// capture response headers
		UrlConnectionHttpIntrospectionWrapper.GetInputStreamExitCaptureHeaders(sensors, traceTag, serialNo, urlConnection);
	}

	/**
	 * @param traceTag
	 *            TraceTag
	 * @param serialNo
	 *            INT - the serial number
	 * @param urlConnection
	 *            the HttpUrlConnection after it connected
	 */
	public void GetInputStreamExitCaptureHeaders(TraceTag traceTag, int serialNo, Object urlConnection) {

		// Without a started sub path there is no place to attach the response.
		if (!traceTag.isSubPathStarted()) {
			return;
		}

		if( !traceTag.endLinkInsertionArea(HttpSensor.get(), serialNo) ) {
			return;
		}

		HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;

		// now running in HTTP
		int responseCode = -1; // unknown response code
		// getResponseCode can throw on I/O errors; -1 is recorded as unknown instead.
		try {
			responseCode = httpUrlConnection.getResponseCode();
		} catch (Exception ex) {
			// is ignored
		}
		HttpSensorState state = HttpSensor.getState(traceTag);
		state.setResponseCode(responseCode);

		// capture headers
		ThreadSafeHttpUrlConnectionIntrospection.captureHeaders(httpUrlConnection, state, null, traceTag.subPath.getSubPathRef());

		// The attachment created in GetInputStreamEnter is released only after the headers have
		// been captured.
		state.clearAttachment();
	}

	// checkstyle.OFF: JavadocMethod
	private static long getLinkHandle(Object urlConnectionO) throws IllegalAccessException {
		return linkHandleFieldValue.getFieldValue(urlConnectionO).longValue();
	}

	private static void setLinkHandle(Object urlConnectionO, long linkHandle) throws IllegalAccessException {
		linkHandleFieldValue.setFieldValue(urlConnectionO, linkHandle);
	}

	protected static DistributedTracingHeaders getDistributedTracingHeaders(Object urlConnectionO) throws IllegalAccessException {
		return tracingHeadersFieldValue.getFieldValue(urlConnectionO);
	}

	protected static void setDistributedTracingHeaders(Object urlConnectionO, DistributedTracingHeaders tracingHeaders) throws IllegalAccessException {
		tracingHeadersFieldValue.setFieldValue(urlConnectionO, tracingHeaders);
	}
// CHECKSTYLE.ON: MethodName
// CHECKSTYLE.ON: JavadocMethod
// CHECKSTYLE.ON: MethodTypeParameterNameCheck
// CHECKSTYLE.ON: ParameterName
}
