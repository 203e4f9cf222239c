/*
 * Reads UEM data from an HTTP request: session state, mobile ADK, cookies, page context, request
 * method, application and correlation headers, scheme and server id. Subclasses supply the raw
 * request access through four abstract hooks, while header reads go through getRequestHeader. Most
 * results are computed on first use and cached in the protected fields, so later calls on the same
 * wrapper return the same object. Where the x-dtc correlation header is valid, its data is
 * preferred over cookies and plain headers. determineServerId ties these together: it reads the
 * tag header or tracestate, the session state and the session id, then hands them to the agent's
 * server-id logic.
 */
package com.dynatrace.agent.introspection.uem.apiobjects;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceStateParser;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.shared.webrequest.HttpRequestParameters;
import com.dynatrace.agent.introspection.uem.ApplicationHeader;
import com.dynatrace.agent.introspection.uem.CorrelationHeader;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.ServletRequestWrapperUtils;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookie;
import com.dynatrace.agent.introspection.uem.utils.TagParser;
import com.dynatrace.agent.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public abstract class UemRequestWrapper implements UemRequest {
	/**
	 * Module tag passed to every Logger call here; it is padded with trailing spaces.
	 */
	private static final String MODULE_NAME = "uem       ";

	protected final UemConfiguration uemConfig;
	protected final boolean debug;

	/**
	 * Lazily filled caches where null means "not computed yet". A getter that fails and leaves
	 * null, such as the request method or scheme, tries again on its next call.
	 */
	protected Map<String, String> cookies = null;
	protected CorrelationHeader correlationHeader = null;
	protected RequestMethod requestMethod = null;
	protected UemAttribute uemAttribute = null;
	protected ApplicationHeader applicationHeader = null;
	protected MobileAdk mobileAdk = null;
	protected String scheme = null;

	protected UemRequestWrapper(UemConfiguration uemConfig, boolean debug) {
		this.uemConfig = uemConfig;
		this.debug = debug;
	}

	protected abstract HttpRequestParameters getQueryStringParameters();

	protected abstract UemAttribute createAndInitializeUemAttribute();

	protected abstract String getMethod() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

	protected abstract String getSchemeInternal() throws Exception;

	public String getRequestHeader(String key) {
		return ServletRequestWrapperUtils.getHeader(this, key, debug);
	}

	public String getStateCookie() {
		// parse from x-dtc if this is a correlated request
		if (getCorrelationHeader().isValid() && !StringUtils.isNullOrEmpty(getCorrelationHeader().getSessionState())) {
			return getCorrelationHeader().getSessionState();
		} else {
			// look up session the normal way
			String value = getRequestCookies().get(this.uemConfig.getSessionCookieName());
			if (!StringUtils.isNullOrEmpty(value)) {
				return value;
			}

			// a chrome extension JavaScript agent could have filled query string parameters which are used as a cookie substitute
			String origin = this.getRequestHeader("Origin");
			if (origin != null && origin.startsWith("chrome-extension://")) {
				return this.getQueryStringParameters().getParameter(this.uemConfig.getSessionCookieName());
			}
		}

		return null;
	}

	/**
	 * The correlation header's ADK is used only when both the header and that ADK are valid.
	 * Otherwise the dtAdk cookie is parsed, and it may be absent (null).
	 */
	public MobileAdk getMobileAdk() {
		if (mobileAdk == null) {
			if (getCorrelationHeader().isValid() && getCorrelationHeader().getMobileAdk().isValid()) {
				mobileAdk = getCorrelationHeader().getMobileAdk();
			} else {
				mobileAdk = MobileAdk.parse(getRequestCookies().get("dtAdk"), this.debug);
			}
		}

		return mobileAdk;
	}

	/**
	 * Parsed once; every caller shares the same HashMap instance, which is empty rather than null
	 * when no cookie header exists.
	 */
	public Map<String, String> getRequestCookies() {
		if (this.cookies == null) {
			cookies = getCookiesInternal();
		}

		return this.cookies;
	}

	public UemAttribute getUemAttribute() {
		if (this.uemAttribute == null) {
			this.uemAttribute = createAndInitializeUemAttribute();
		}

		return uemAttribute;
	}

	/**
	 * The sources are tried in order: x-dtc, then the configured page-context header, then the
	 * configured cookie. When requiresValidFormatForServerId is true, the first two must contain
	 * '$' to be used. The cookie fallback is returned unchecked. Example: x-dtc page context "abc"
	 * with the flag set is skipped.
	 */
	public String getPageContext(boolean requiresValidFormatForServerId) {
		if (getCorrelationHeader().isValid()) {
			if (!requiresValidFormatForServerId || pageContextHasValidFormat(getCorrelationHeader().getPageContext(), "x-dtc")) {
				return getCorrelationHeader().getPageContext();
			}
		}

		String pageContextCookieHeader = getRequestHeader(this.uemConfig.getPageContextHeaderName());
		if (pageContextCookieHeader != null && (!requiresValidFormatForServerId || pageContextHasValidFormat(pageContextCookieHeader, this.uemConfig.getPageContextHeaderName()))) {
			return pageContextCookieHeader;
		}

		return getRequestCookies().get(this.uemConfig.getPageContextCookieName());
	}

	public RequestMethod getRequestMethod() {
		if (this.requestMethod == null) {
			try {
				// On any exception requestMethod stays null and null is returned, so a later call
				// retries.
				requestMethod = RequestMethod.fromRequest(getMethod(), debug);
			} catch (Exception e) {
				if (debug) {
					Logger.logException(Logger.LogLevel.DEBUG, MODULE_NAME, "exception while determining request method", e);
				}
			}
		}

		return this.requestMethod;
	}

	public ApplicationHeader getApplicationHeader() {
		if (this.applicationHeader == null) {
			this.applicationHeader = ApplicationHeader.parse(getRequestHeader("X-dynaTrace-Application"), this.uemConfig, this.debug);
		}

		return this.applicationHeader;
	}

	public boolean isDebug() {
		return this.debug;
	}

	public UemConfiguration getUemConfiguration() {
		return this.uemConfig;
	}

	public CorrelationHeader getCorrelationHeader() {
		if (this.correlationHeader == null) {
			// Built from this wrapper's own headers; all x-dtc-based decisions in this class go
			// through this getter, so parsing happens once.
			this.correlationHeader = CorrelationHeader.fromHeaders(this, this.debug);
		}

		return this.correlationHeader;
	}

	/**
	 * The configured scheme headers are tried in order, and the loop stops at the first non-empty
	 * result. getSchemeInternal is only the fallback. Its exception is swallowed, leaving null so
	 * the next call retries.
	 */
	public String getScheme() {
		if (this.scheme == null) {
			String[] schemeHeaderNames = this.uemConfig.getSchemeHeaderNames();

			for (int i = 0; i < schemeHeaderNames.length && this.scheme == null; i++) {
				String schemeFromHeader = getSchemeFromRequestHeader(schemeHeaderNames[i]);
				if (!StringUtils.isNullOrEmpty(schemeFromHeader)) {
					this.scheme = schemeFromHeader;
				}
			}
			if (this.scheme == null) {
				try {
					this.scheme = getSchemeInternal();
				} catch (Exception e) {
				}
			}
		}

		return this.scheme;
	}

	public int determineServerId() {
		int serverIdFromRegularTag;

		String xdt = getRequestHeader("X-dynaTrace");
		// A value that looks like a link or mobile tag is parsed directly. Any other value,
		// including null, falls back to the dynatrace entry of the tracestate header.
		if (Links.isPossibleLinkString(xdt) || Links.isPossibleMobileTag(xdt)) {
			// tag is valid --> use it
			TagParser tagParser = new TagParser(xdt, UemSensor.get());
			serverIdFromRegularTag = tagParser.getTaggingServerId();
		} else {
			// fall back to serverId in W3C Trace Context
			xdt = TraceStateParser.extractDynatraceTagValue(getRequestHeader("tracestate"), UemSensor.get());
			serverIdFromRegularTag = TraceStateParser.getServerIdFromDynatraceTag(xdt, UemSensor.get());
		}

		int serverIdFromSessionCookie = getServerIdFromStateCookie();
		// Computed before the branch even though only the delegated path uses it.
		String rumSessionId = getSessionIdForServerIdDetermination();

		// A new server id is chosen only when both the tag and the session state yield
		// ANY_SERVER_ID. Any other combination is resolved by the server-id logic.
		if (serverIdFromRegularTag == Constants.ANY_SERVER_ID && serverIdFromSessionCookie == Constants.ANY_SERVER_ID) {
			// there is no serverId datamarker in this request ==> choose serverId
			final int ret = Agent.getServerIdLogic().getAnyServerId();
			if (debug) {
				Logger.logDebugF(MODULE_NAME, "Did not find a serverId anywhere on request. Therefore, new serverId '%d' has been selected", ret);
			}
			return ret;
		} else {
			return UemRequestWrapper.getServerIdForRegularRequest(rumSessionId, serverIdFromRegularTag, serverIdFromSessionCookie, this.debug);
		}
	}

	/**
	 * With a non-empty x-dtc session state, a throwaway StateCookie is parsed and the shared
	 * UemAttribute is left untouched.
	 */
	public int getServerIdFromStateCookie() {
		// if x-dtc is set use the session state of this header instead of other headers
		if (getCorrelationHeader().isValid() && !StringUtils.isNullOrEmpty(getCorrelationHeader().getSessionState())) {
			if (debug) {
				Logger.logDebugF(MODULE_NAME,
						"Found session state '%s' on correlation header '%s'. Will extract serverId from there.",
						getCorrelationHeader().getSessionState(), "x-dtc");
			}

			StateCookie tmp = new StateCookie();
			tmp.setCookieValue(getCorrelationHeader().getSessionState());
			return tmp.getServerId();
		}
		// pass-through in case new session wasn't created yet
		if (!getUemAttribute().getStateCookie().hasAnySession() && !StringUtils.isNullOrEmpty(getStateCookie())) {
			getUemAttribute().getStateCookie().setCookieValue(getStateCookie());
		}

		if (getUemAttribute().getStateCookie().hasAnySession()) {
			if (debug) {
				Logger.logDebugF(MODULE_NAME, "found cookie '%s' with value (v3-rewritten) '%s'. Will extract serverId from there",
						this.uemConfig.getSessionCookieName(), getUemAttribute().getStateCookie().toString());
			}

			return getUemAttribute().getStateCookie().getServerId();
		}

		return Constants.ANY_SERVER_ID;
	}

	/**
	 * The correlation header's session wins when non-empty; otherwise the UemAttribute provides
	 * the id.
	 */
	public String getSessionIdForServerIdDetermination() {
		if (getCorrelationHeader().isValid()) {
			String session = getCorrelationHeader().getSession(getUemConfiguration());
			if (!StringUtils.isNullOrEmpty(session)) {
				return session;
			}
		}

		return getUemAttribute().getOrGenerateSessionId(isDebug());
	}

	/**
	 * Splits on ';' and cuts each part at its first '='. Spaces are then stripped from the name
	 * and value. Example: "a=1; b = x=y; c" yields a→"1" and b→"x=y", and c is skipped. For
	 * duplicate names the later entry overwrites the earlier one.
	 */
	private Map<String, String> getCookiesInternal() {
		if (this.debug) {
			Logger.logDebug(MODULE_NAME, "UemIntrospectionUtils.getCookies()");
		}

		final Map<String, String> ret = new HashMap<String, String>();

		final String cookieRequestHeader = getCookieHeaderValue();

		if (StringUtils.isNullOrEmpty(cookieRequestHeader)) {
			if (this.debug) {
				Logger.logDebug(MODULE_NAME, "cookie request header is null or empty.");
			}

			return ret;
		} else {
			if (this.debug) {
				Logger.logDebugF(MODULE_NAME, "trying to parse cookies from cookie request header containg value '%s'",
						cookieRequestHeader);
			}

			StringUtils.tokenize(cookieRequestHeader, ';', new StringUtils.TokenHandler() {
				public void handle(int index, String value) {
					int posEq = value.indexOf('=');
					if (posEq == -1) {
						// found an invalid cookie
						if (debug) {
							Logger.logDebugF(MODULE_NAME, "probably invalid cookie found (no '=' char): '%s'. This part will be skipped.", value);
						}

						return;
					}

					String key = StringUtils.strip(value.substring(0, posEq), ' ');
					String val = StringUtils.strip(value.substring(posEq + 1), ' ');

					if (debug) {
						Logger.logDebugF(MODULE_NAME, "parsed cookie '%s' with value '%s'", key, val);
					}

					if (isValidCookie(key, val)) {
						ret.put(key, val);
					} else if (debug) {
						Logger.logDebugF(MODULE_NAME, "parsed cookie '%s' with value '%s' appears to be invalid (name/value null or empty) and therefore will be ignored", key, val);
					}
				}
			});

			return ret;
		}
	}

	/**
	 * A null value is treated as empty and therefore reported invalid.
	 */
	private boolean pageContextHasValidFormat(String value, String source) {
		// valid page context = page context which contains the server-id separator
		if (StringUtils.nullToEmpty(value).indexOf('$') > -1) {
			if (debug) {
				Logger.logDebugF(MODULE_NAME, "pageContext '%s' from request header '%s' looks valid. Will be used for server-id determination.", value, source);
			}

			return true;
		}

		if (debug) {
			Logger.logDebugF(MODULE_NAME, "pageContext '%s' from request header '%s' does not contain server-id separator. considering value invalid.", value, source);
		}

		return false;
	}

	/**
	 * A non-empty x-dtRUM header replaces the Cookie header entirely; the two are never merged.
	 */
	private String getCookieHeaderValue() {
		String cookieHeaderValue = getRequestHeader("x-dtRUM");
		if (!StringUtils.isNullOrEmpty(cookieHeaderValue)) {
			// utilize request header for cookies

			if (debug) {
				Logger.logDebugF(MODULE_NAME, "found cookie information in request header '%s' with value '%s'.",
						"x-dtRUM", cookieHeaderValue);
			}

			return cookieHeaderValue;
		}

		return getRequestHeader("Cookie");
	}

	/**
	 * Rejects empty names, empty values, and a value consisting only of two double quotes.
	 */
	private static boolean isValidCookie(String cookieName, String cookieValue) {
		return !StringUtils.isNullOrEmpty(cookieName)
				&& !StringUtils.isNullOrEmpty(cookieValue)
				&& !"\"\"".equals(cookieValue);
	}

	/**
	 * Returns null for a missing or empty header so getScheme moves on to the next configured
	 * name.
	 */
	private String getSchemeFromRequestHeader(String requestHeaderName) {
		String headerValue = this.getRequestHeader(requestHeaderName);
		if (StringUtils.isNullOrEmpty(headerValue)) {
			return null;
		}

		/* Forwarded requires special handling - the scheme is the proto parameter
		 * Example: Forwarded: proto=https;...
		 */
		if (!"Forwarded".equalsIgnoreCase(requestHeaderName)) {
			return headerValue;
		}

		ForwardedSchemeHandler forwardedSchemeHandler = new ForwardedSchemeHandler();

		StringUtils.tokenizeKeyValuePairs(headerValue, ';', '=', forwardedSchemeHandler);

		return forwardedSchemeHandler.protocolValue;
	}

	/**
	 * Static so it can be called without instance state; debug is passed in for the log line.
	 */
	private static int getServerIdForRegularRequest(String rumSessionId, int idFromRegularTag, int idFromSessionCookie, boolean debug) {
		int serverId = Agent.getServerIdLogic().getServerIdForRegularRequest(rumSessionId, idFromRegularTag, idFromSessionCookie);
		if (debug) {
			Logger.logDebug(MODULE_NAME, String.format("getServerIdForRegularRequest(rumSessionId: %s, fromTag: %d, idFromSessionCookie: %d) --> %d",
													   rumSessionId, idFromRegularTag, idFromSessionCookie,
					serverId));
		}
		return serverId;
	}

	/**
	 * Collects the proto value from Forwarded pairs, matching the key case-insensitively. If proto
	 * appears more than once, the last one wins.
	 */
	private static class ForwardedSchemeHandler implements StringUtils.KeyValueTokenHandler {
		String protocolValue;

		@Override
		public void handle(String key, String value) {
			if (StringUtils.isEqualIgnoreCase(key, "proto")) {
				this.protocolValue = value;
			}
		}
	}
}
