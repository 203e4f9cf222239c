/*
 * Holds a request URL split into scheme, port, host, path and query string. It is built either by
 * parsing a string with java.net.URL or, in fromHeaders, from the X-dynatrace-Origin-URL header
 * when present and parseable, otherwise from per-part suppliers whose failures fall back to
 * defaults. getUrlString reassembles the parts and leaves out the default port for http and https;
 * toString uses it too. equals and hashCode compare all five raw fields.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletRequestSuppliers;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestIntrospectionUtil;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.Supplier;

import java.net.MalformedURLException;
import java.net.URL;

public class RequestURL implements URLDetectionPattern {

	private final String scheme;
	/**
	 * This can be -1 when parsed from a URL without an explicit port, since URL.getPort returns -1
	 * then. getUrlString maps every non-positive port to a scheme default.
	 */
	private final int port;
	private final String host;
	private final String path;
	private final String queryString;

	private RequestURL(final String scheme, final int port, final String host, final String path, final String queryString, final boolean logDebug) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		// Only the path is normalized. Null or empty becomes "/", and a missing leading slash is
		// added, so "a/b" becomes "/a/b".
		this.path = sanitizePath(path);
		this.queryString = queryString;

		if (logDebug) {
			Logger.logDebugF("uem       ", "new RequestURL(scheme: %s, port: %d, host: %s, path: %s, queryString: %s)", this.scheme, this.port, this.host, this.path, this.queryString);
		}
	}

	private static String sanitizePath(final String givenPath) {
		if (!StringUtils.isNullOrEmpty(givenPath)) {
			if (!givenPath.startsWith("/")) {
				return '/' + givenPath;
			}
			return givenPath;
		} else {
			return "/";
		}
	}

	public static RequestURL parse(final String requestUrlString) throws MalformedURLException {
		return parse(requestUrlString, DebugFlags.debugUemIntrospectionJava);
	}

	public static RequestURL parse(final String requestUrlString, final boolean logDebug) throws MalformedURLException {
		// A malformed string or unknown protocol throws MalformedURLException to the caller.
		// URL.getQuery gives null when there is no query, so queryString may be null.
		final URL url = new URL(requestUrlString);
		return new RequestURL(url.getProtocol(), url.getPort(), url.getHost(), url.getPath(), url.getQuery(), logDebug);
	}

	/**
	 * Determines the request URL of the given request.
	 * 
	 * @param request the request
	 * @param logDebug should we log debug output?
	 * @return the RequestURL
	 */
	public static RequestURL fromRequest(ServletRequestWrapperInterface request, final boolean logDebug) {
		return fromHeaders(request,
				ServletRequestSuppliers.getSchemeSupplier(request),
				ServletRequestSuppliers.getServerNameSupplier(request),
				ServletRequestSuppliers.getServerPortSupplier(request),
				ServletRequestSuppliers.getRequestUriSupplier(request), 
				ServletRequestSuppliers.getQueryStringSupplier(request), logDebug);
	}

	/**
	 * Determines the request URL from the origin URL header if present and valid,
	 * otherwise from the given suppliers.
	 * 
	 * @param headers
	 * @param schemeSupplier
	 * @param serverNameAndPortSupplier
	 * @param serverPortSupplier
	 * @param requestURISupplier
	 * @param queryStringSupplier
	 * @param logDebug should we log debug output?
	 * @return the RequestURL
	 */
	public static RequestURL fromHeaders(final HeaderGetter headers, final Supplier<String> schemeSupplier,
			final Supplier<String> serverNameAndPortSupplier, final Supplier<Integer> serverPortSupplier, final Supplier<String> requestURISupplier,
			final Supplier<String> queryStringSupplier, final boolean logDebug) {
		// The origin URL header wins over the servlet values. An empty value is ignored, and an
		// unparseable one is logged when debugging and falls through to the supplier-based
		// construction below.
		final String requestURLHeader = ServletRequestWrapperUtils.getHeader(headers, "X-dynatrace-Origin-URL", logDebug);
		if (!StringUtils.isNullOrEmpty(requestURLHeader)) {
			if (logDebug) {
				Logger.logDebugF("uem       ", "found request-url header '%s' with value '%s'. request URL will be determined using this header value",
						"X-dynatrace-Origin-URL", requestURLHeader);
			}
			try {
				return RequestURL.parse(requestURLHeader, logDebug);
			} catch (MalformedURLException e) {
				if (logDebug) {
					Logger.logDebugF("uem       ",
							"unable to parse valid url from header '%s' with value '%s'. Will fall back to request url.",
							"X-dynatrace-Origin-URL", requestURLHeader);
				}
			}
		}

		// The host is reduced to the part before ':', so a value like "example.com:8080" keeps
		// only "example.com". The port is resolved separately through getServerPort.
		final RequestURL ret = new RequestURL(getScheme(schemeSupplier, logDebug),
				WebRequestIntrospectionUtil.getServerPort(headers, schemeSupplier, serverPortSupplier),
				StringUtils.before(WebRequestIntrospectionUtil.getHost(headers, serverNameAndPortSupplier, null), ':'),
				getRequestURI(requestURISupplier, logDebug), getQueryString(queryStringSupplier, logDebug), logDebug);
		return ret;
	}

	/**
	 * @return the host's scheme, e.g.: http, https, etc.
	 */
	public String getScheme() {
		return scheme;
	}

	/**
	 * @return the host's port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the host's name
	 */
	public String getHost() {
		return host;
	}

	public String getPath() {
		return path;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getUrlString(final boolean appendQueryString) {
		final StringBuilder sb = new StringBuilder().append(scheme).append("://");
		int thePort = port;
		if (thePort <= 0) {
			thePort = StringUtils.isEqual(scheme, "https") ? 443 : 80;
		}
		final boolean isUsingDefaultPort = (StringUtils.isEqual(scheme, "http") && (thePort == 80))
				|| (StringUtils.isEqual(scheme, "https") && (thePort == 443));
		sb.append(host);
		if (!isUsingDefaultPort) {
			sb.append(':').append(thePort);
		}
		// Every constructor call goes through sanitizePath, so path is never null or empty here
		// and this check always passes.
		if (!StringUtils.isNullOrEmpty(path)) {
			sb.append(path);
		}
		// The query string is added only when requested and non-empty, with the '?' separator
		// inserted here.
		if (appendQueryString && !StringUtils.isNullOrEmpty(queryString)) {
			sb.append('?').append(queryString);
		}
		return sb.toString();
	}

	private static String getRequestURI(final Supplier<String> requestUriSupplier, final boolean debug) {
		// A null supplier, or one that throws an Exception, gives a null URI, which the
		// constructor's sanitizePath turns into "/".
		if (requestUriSupplier == null) {
			return null;
		}

		try {
			return requestUriSupplier.get();
		} catch (final Exception ex) {
			if (debug) {
				Logger.logException(Logger.LogLevel.INFO, "uem       ",
						String.format("%s.get() caused exception of type '%s' with message '%s'. Returning fallback 'null'.",
								requestUriSupplier.getClass().getName(), ex.getClass().getName(), ex.getMessage()),
						ex, true);
			}
			return null;
		}
	}
	
	private static String getQueryString(final Supplier<String> queryStringSupplier, final boolean debug) {
		// Same fallback as getRequestURI: no supplier or an exception gives a null query string,
		// which getUrlString then leaves out.
		if (queryStringSupplier == null) {
			return null;
		}

		try {
			return queryStringSupplier.get();
		} catch (final Exception ex) {
			if (debug) {
				Logger.logException(Logger.LogLevel.INFO, "uem       ",
						String.format("'%s'.get() caused exception of type '%s' with message '%s'. Returning fallback 'null'.",
								queryStringSupplier.getClass().getName(), ex.getClass().getName(), ex.getMessage()),
						ex, true);
			}
			return null;
		}
	}

	private static String getScheme(final Supplier<String> schemeSupplier, final boolean debug) {
		try {
			// A null or empty scheme, or any Throwable raised by the supplier, yields "http".
			final String ret = schemeSupplier.get();
			return !StringUtils.isNullOrEmpty(ret) ? ret : "http";
		} catch (final Throwable t) {
			if (debug) {
				Logger.logDebugF("uem       ", "caught exception from " + schemeSupplier.getClass() + ".get(): " + t.getMessage());
			}
		}
		// guess something
		return "http";
	}

	@Override
	public String toString() {
		return getUrlString(true);
	}

	/**
	 * The raw port is hashed and compared, so two http URLs with port -1 and port 80 are unequal
	 * even though getUrlString prints both without a port.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + port;
		result = prime * result + ((queryString == null) ? 0 : queryString.hashCode());
		result = prime * result + ((scheme == null) ? 0 : scheme.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final RequestURL other = (RequestURL) obj;
		if (host == null) {
			if (other.host != null)
				return false;
		} else if (!host.equals(other.host))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (port != other.port)
			return false;
		if (queryString == null) {
			if (other.queryString != null)
				return false;
		} else if (!queryString.equals(other.queryString))
			return false;
		if (scheme == null) {
			if (other.scheme != null)
				return false;
		} else if (!scheme.equals(other.scheme))
			return false;
		return true;
	}
	


}
