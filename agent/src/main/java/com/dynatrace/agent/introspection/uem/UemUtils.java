/*
 * Static helpers for the UEM request code: they normalize paths, map match enums onto string
 * patterns, resolve the cookie domain, parse visit ids, start a session on the state cookie and
 * pass WS Liberty webapp handling on to WSLibertyApplicationContextHandler. getDomain caches a
 * derived top private domain on the UemAttribute, so later calls for the same attribute reuse it
 * unless the application configures its own domain. prepareSpecialRequest can only copy a webapp
 * for a context path that an earlier prepareCommonRequest call has cached, so prepareCommonRequest
 * must run first.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemRequest;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperImpl;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookie;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;
import com.dynatrace.agent.util.stringpattern.CaseInsensitiveStringPattern;
import com.dynatrace.agent.util.stringpattern.CaseSensitiveStringPattern;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

public final class UemUtils {

	public static final String SLASH = "/";

	private UemUtils() {
	}

	/**
	 * Normalizes a context path so it starts and ends with a slash, and a null or empty path gives
	 * "/". For example, "app" becomes "/app/" and "shop/" becomes "/shop/". Input "//" already has
	 * both slashes, and the doubled slash is then collapsed to "/".
	 */
	public static String sanitizePath(String contextPath) {
		if (contextPath == null || contextPath.length() == 0) {
			return SLASH;
		}
		if (!contextPath.startsWith(SLASH)) {
			contextPath = SLASH + contextPath;
		}
		if (!contextPath.endsWith(SLASH)) {
			contextPath = contextPath + SLASH;
		}
		contextPath = StringUtils.replace(contextPath, "//", SLASH);
		return contextPath;
	}

	/**
	 * Returns true if the given path is an absolute URL, i.e. starts with
	 * http:// or https:// or //
	 */
	public static boolean isAbsolutePath(String beaconPath) {
		if (beaconPath == null) {
			return false;
		}
		return beaconPath.startsWith("http://") || beaconPath.startsWith("https://") || beaconPath.startsWith("//");
	}

	/**
	 * Maps each constant to the StringMatch constant of the same name. Any constant outside these
	 * four throws IllegalArgumentException, and a null argument fails at the switch with
	 * NullPointerException.
	 */
	public static SerializationConstants.StringMatch toStringMatch(SerializationConstants.RequestHeaderValueMatcher requestHeaderValueMatcher) {
		switch (requestHeaderValueMatcher) {
		case Starts:
			return SerializationConstants.StringMatch.Starts;
		case Contains:
			return SerializationConstants.StringMatch.Contains;
		case Ends:
			return SerializationConstants.StringMatch.Ends;
		case Equals:
			return SerializationConstants.StringMatch.Equals;
		default:
			throw new IllegalArgumentException(
				"cannot map RequestHeaderValueMatcher " + requestHeaderValueMatcher + " to StringMatch");
		}
	}

	/**
	 * A null stringMatch, or a constant the switch does not list, falls back to EQUALS. For
	 * example, ("/shop", Starts, false) gives a case-insensitive pattern with MatchType.STARTS.
	 */
	public static BaseStringPattern createPattern(
		String pattern,
		SerializationConstants.StringMatch stringMatch,
		boolean caseSensitive) {
		MatchType matchType = MatchType.EQUALS;
		if (stringMatch != null) {
			switch (stringMatch) {
			case Contains:
				matchType = MatchType.CONTAINS;
				break;
			case Ends:
				matchType = MatchType.ENDS;
				break;
			case Equals:
				matchType = MatchType.EQUALS;
				break;
			case Starts:
				matchType = MatchType.STARTS;
				break;
			default:
				matchType = MatchType.EQUALS;
			}
		}
		return caseSensitive ? new CaseSensitiveStringPattern(pattern, matchType)
				             : new CaseInsensitiveStringPattern(pattern, matchType);
	}

	public static String getDomain(UemServletRequestWrapperInterface request, ApplicationConfiguration app, UemAttribute uemAttribute, boolean debug) {
		// With a null request no URL is passed on, so a domain can then come only from the
		// application or from a value already cached on the attribute.
		return getDomain(request, app, uemAttribute, request == null ? null : uemAttribute.requestURL, debug);
	}

	/**
	 * Resolution order: a non-empty app.domain wins and is never cached. Otherwise a cached
	 * topPrivateDomain is returned. Otherwise the application header's domain is stored, or else
	 * the top private domain of the URL host. A failed host lookup is stored as an empty string,
	 * not null, so it is not looked up again. With no host the result stays null and the next call
	 * tries again.
	 */
	public static String getDomain(UemServletRequestWrapperInterface request, ApplicationConfiguration app, UemAttribute uemAttribute, RequestURL requestURL, boolean debug) {
		if (app != null && !StringUtils.isNullOrEmpty(app.domain)) {
			return app.domain;
		} else if (uemAttribute.topPrivateDomain == null) {
			if (request != null && request.getApplicationHeader() != null && request.getApplicationHeader().hasDomain()) {
				uemAttribute.topPrivateDomain = request.getApplicationHeader().getDomain();
			} else {
				String host = requestURL == null ? null : requestURL.getHost();
				if (host != null) {
					uemAttribute.topPrivateDomain = StringUtils.nullToEmpty (TopPrivateDomainHandler.instance().getTopPrivateDomain(host, debug));
				}
			}
		}
		return uemAttribute.topPrivateDomain;
	}

	/**
	 * Returns everything after the first 'v'. For example, "12abcv42" gives "42", and a value that
	 * ends in 'v' gives an empty string.
	 */
	public static String parseVisitId(String pageContextCookie) {
		if (pageContextCookie != null) {
			//cookie format seems to be <integer><constant stuff>v<visitId>
			//if no 'v' is on the cookie value, then null is returned
			int index = pageContextCookie.indexOf('v');

			return (index == -1) ? null : pageContextCookie.substring(index + 1);
		}

		return null;
	}

	/**
	 * Sets the server id on the request's state cookie on every call. Only when the cookie carries
	 * no session does it get or generate a session id, store it and write the cookie onto the
	 * response, so an existing session is never replaced.
	 */
	public static void generateAndSetSessionId(UemRequest request, int serverId, boolean logDebug) {
		StateCookie stateCookie = request.getUemAttribute().getStateCookie();
		stateCookie.setServerId(serverId);

		if (stateCookie.hasAnySession()) {
			return;
		}

		if (logDebug) {
			// The log separates a request with no state cookie from one whose cookie was present
			// but yielded no session.
			String stateCookieVal = request.getStateCookie();
			if (StringUtils.isNullOrEmpty(stateCookieVal)) {
				Logger.logDebug("uem       ", "Creating new session, because none was found on the request.");
			} else {
				Logger.logDebugF("uem       ", "Creating new session, because state cookie value '%s' on request could not be parsed.",
						         stateCookieVal);
			}
		}

		String sessionId = request.getUemAttribute().getOrGenerateSessionId(logDebug);

		stateCookie.setSession(sessionId);
		// Runs after setSession, so the cookie written to the response already holds the new
		// session id.
		stateCookie.putOntoResponse();

		if (logDebug) {
			Logger.logDebug("uem       ", "Initializing end user session " + sessionId);
		}
	}

	/**
	 * Sets the webapp cached for the request's context path onto a matching WS Liberty request.
	 */
	public static void prepareSpecialRequest(UemServletRequestWrapperInterface request, boolean debug) {
		if (debug) {
			Logger.logDebug("uem       ", "UemUtils.prepareSpecialRequest");
		}

		// The scheme comes from the attribute's requestURL, which must be set here. The handler
		// then ignores requests whose class or scheme does not match.
		WSLibertyApplicationContextHandler.instance().prepareSpecialRequest(
			request.getAccessedObject(),
			request.getUemAttribute().requestURL.getScheme(),
			request.getUemAttribute().getContextPath(),
			debug);
	}

	/**
	 * Caches the webapp of a matching WS Liberty request under the request's context path.
	 */
	public static void prepareCommonRequest(UemServletRequestWrapperInterface request, boolean debug) {
		if (debug) {
			Logger.logDebug("uem       ", "UemUtils.prepareCommonRequest");
		}

		WSLibertyApplicationContextHandler.instance().prepareCommonRequest(
			request.getAccessedObject(),
			request.getUemAttribute().requestURL.getScheme(),
			request.getUemAttribute().getContextPath(),
			debug);
	}

	public static String getBootstrapId(UemServletRequestWrapperInterface request) throws UnsupportedEncodingException, MalformedURLException {
		// The "app" query parameter takes priority. Only when it is missing or empty is the
		// application found from the referrer, and that configuration's bootstrapId is returned.
		// Checked exceptions from either path reach the caller.
		String key = request.getQueryStringParameters().getParameter("app");
		if (StringUtils.isNullOrEmpty(key)) {
			if (request.isDebug()) {
				Logger.logDebugF("uem       ", "no bootstrap applicationId (param '%s') found on request", "app");
				Logger.logDebug("uem       ", "will try to determine application via referer");
			}
			return DetectedApplication.findApplicationConfigurationViaReferrer(
				request,
				request.getUemAttribute().requestURL,
				request.getUemConfiguration(),
				request.isDebug()).getApplicationConfiguration().bootstrapId;
		}
		return key;
	}

	public static boolean isUndertowExceptionHandlingContext(UemServletRequestWrapperInterface request, boolean debug) {
		// True only when the request reports an exception handling context and the canonical class
		// name of the accessed object starts with the io.undertow package prefix.
		final boolean ret = request.isExceptionHandlingContext() && request.getAccessedObject().getClass().getCanonicalName().startsWith("io.undertow.");
		if (ret && debug) {
			Logger.logDebugF(
				"uem       ",
				"given request '%s' is in undertow.io's exception handling context. Will set stateCookie again",
				request);
		}
		return ret;
	}

	public static void onMethodExit(final TraceTag traceTag) {
		final UemState uemState = UemSensor.getState(traceTag);
		// Properties are cleared only at depth zero, so state built up while the depth is above
		// zero survives until then.
		if (uemState.getDepth() == 0) {
			uemState.clearProperties();
		}
	}

	public static void checkStateAndCreateUemHealthCheckAttachment(
		TraceTag traceTag,
		int serialNo,
		ServletRequestWrapperInterface requestWrapper,
		UemState uemState) {
		// Reuses the wrapper already stored on the state, or else wraps the servlet request with
		// the state's configuration. Either way, the attachment is made only when capture is on,
		// the request is a health check and health checks are enabled.
		UemServletRequestWrapperInterface uemRequest = uemState.requestWrapper;
		if (uemRequest == null) {
			uemRequest = new UemServletRequestWrapperImpl(requestWrapper, uemState.getUemConfig());
		}

		if (!UemSensor.get().isCapture() || uemState == null || !uemRequest.getUemAttribute().isHealthCheck()) {
			return;
		}

		if (uemRequest.getUemAttribute().healthCheckInfo().isHealthCheckEnabled()) {
			UemAttachmentUtils.createUemHealthCheckAttachment(
				traceTag,
				serialNo,
				uemRequest);
		}
	}

	public static String getAgentIdAsHexString() {
		// Zero-pads the id to 16 lowercase hex digits after "0x". For example, id 255 gives
		// "0x00000000000000ff".
		return String.format("0x%016x", Agent.getAgentId());
	}

	public static boolean isCaptureServerSide(ServletRequestWrapperInterface request) {
		// Uses the configuration currently held by UemConfigurationManager.
		return isCaptureServerSide(request, UemConfigurationManager.instance().getUemConfiguration());
	}

	/**
	 * Defaults to true: when the sensor is not capturing, or the request resolves to no
	 * application, server-side capture stays on. Only an application whose captureServerSide is
	 * false returns false.
	 */
	public static boolean isCaptureServerSide(ServletRequestWrapperInterface request, UemConfiguration uemConfig) {
		if (!UemIntrospectionHelper.userExperienceSensor.isCapture()) {
			return true;
		}

		final UemAttribute uemAttribute = UemAttribute.fromRequest(request, uemConfig, DebugFlags.debugServletIntrospectionJava);
		if (uemAttribute.getApplication() != null && !uemAttribute.getApplication().captureServerSide) {
			return false;
		}
		return true;
	}
}
