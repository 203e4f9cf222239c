package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Referrer URL taken from a query-string value or a request header; the host and port are parsed
 * only when first asked for.
 */
public class Referrer implements URLDetectionPattern {


	private final String referrer;
	private String host = null;
	private int port = -1;
	private final String requestHeaderName; // may be null!

	private Referrer(final String referrer, final String requestHeaderName) {
		// A null referrer becomes an empty string, so the getters and the indexOf below never see
		// null.
		this.referrer = StringUtils.trimSafe(StringUtils.nullToEmpty(referrer));
		this.requestHeaderName = requestHeaderName;
	}

	public String getUrlString(final boolean includeQueryString) {
		if (includeQueryString) {
			return referrer;
		} else {
			final int qmIdx = referrer.indexOf('?');
			return qmIdx == -1 ? referrer : referrer.substring(0, qmIdx);
		}
	}

	public String getHost() {
		initHostAndPortLazy();
		return host;
	}

	public int getPort() {
		initHostAndPortLazy();
		return port;
	}

	public String getHeaderName() {
		return requestHeaderName;
	}

	@Override
	public String toString() {
		return referrer;
	}

	public boolean isEmpty() {
		return StringUtils.isNullOrEmpty(referrer);
	}

	private void initHostAndPortLazy() {
		// Both sentinels are replaced on the first call, and a failed parse stores "" and 0, so
		// parsing runs at most once per instance.
		if (port == -1 || host == null) {
			final URL url = parse(referrer);
			if (url != null) {
				host = StringUtils.nullToEmpty(url.getHost());
				// Here the port is the explicit one, or the scheme default, or 0.
				port = getPort(url);
			} else {
				host = "";
				port = 0;
			}
		}

	}

	/**
	 * Returns null for a malformed referrer, including the empty string, instead of throwing.
	 */
	private static URL parse(final String referrer) {
		try {
			return new URL(referrer);
		} catch (final MalformedURLException ex) {
			if (DebugFlags.debugUemIntrospectionJava) {
				Logger.logDebugF("uem       ", "unable to parse host/port from given referrer '%s'.",
						referrer);
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", referrer, ex);
			}
			return null;
		}
	}

	private static int getPort(final URL url) {
		int ret = url.getPort();
		// With no explicit port, http maps to 80, https to 443 and any other protocol to 0.
		return ret != -1 ? ret
				: (StringUtils.isEqual(url.getProtocol(), "http") ? 80
						: StringUtils.isEqual(url.getProtocol(), "https") ? 443 : 0);
	}

	/**
	 * Obtains the referrer from the configured referrer header or the
	 * standard Referer header.
	 * 
	 * <p>
	 * Note: the returned {@link Referrer} object <b>may</b> be
	 * <code>null</code>.
	 * 
	 * @param headers the request headers
	 * @param uemConfig the configuration providing the referrer header name
	 * @param logDebug should we log debug output?
	 * @return the referrer, or <code>null</code> if none was found
	 */
	public static Referrer fromHeaders(final HeaderGetter headers, final UemConfiguration uemConfig, final boolean logDebug) {
		return fromHeaders(headers, null, uemConfig, logDebug);
	}

	/**
	 * Tries to get the referrer either from querystring or from headers
	 * 
	 * Note: the returned {@link Referrer} object <b>may</b> be
	 * <code>null</code>.
	 * 
	 * @param headers          the request headers
	 * @param queryStringValue the value from Browser Monitor query string
	 * @param uemConfig        the configuration providing the referrer header name
	 * @param logDebug should we log debug output?
	 * 
	 */
	public static Referrer fromHeaders(final HeaderGetter headers, final String queryStringValue, final UemConfiguration uemConfig,
			final boolean logDebug) {

		// A non-empty query-string value wins over both headers and carries no header name.
		if (!StringUtils.isNullOrEmpty(queryStringValue)) {
			if (logDebug) {
				Logger.logDebugF("uem       ", "found referrer '%s' via queryString.", queryStringValue);
			}
			return new Referrer(queryStringValue, null);
		}

		// The configured header is checked before the standard "Referer" header, so it takes
		// precedence when both are sent.
		String headerValue = ServletRequestWrapperUtils.getHeader(headers, uemConfig.getDtRefererHeaderName(), logDebug);
		// Only a null value falls through, so an empty header value still yields a Referrer whose
		// isEmpty is true.
		if (headerValue != null) {
			if (logDebug) {
				Logger.logDebugF("uem       ", "found referrer '%s' via x-dtreferrer header '%s'.", headerValue, uemConfig.getDtRefererHeaderName());
			}
			return new Referrer(headerValue, uemConfig.getDtRefererHeaderName());
		}

		headerValue = ServletRequestWrapperUtils.getHeader(headers, "Referer", logDebug);
		if (headerValue != null) {
			if (logDebug) {
				Logger.logDebugF("uem       ", "found referrer '%s' via header '%s'.", headerValue, "Referer");
			}
			return new Referrer(headerValue, "Referer");
		}

		return null;
	}

}
