package com.dynatrace.agent.introspection.uem.apiobjects;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.shared.webrequest.HttpRequestParameters;
import com.dynatrace.agent.introspection.uem.ApplicationHeader;
import com.dynatrace.agent.introspection.uem.CorrelationHeader;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemState;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a servlet request with the UEM-specific helpers the agent needs, on top of plain
 * forwarding to the request.
 */
public interface UemServletRequestWrapperInterface extends ServletRequestWrapperInterface, UemRequest{

	/**
	 * @return remote client IP address, taken from the configured client IP headers or the remote address.
	 */
	String getRemoteIP();

	/**
	 * @return <code>true</code> if browser transmitted 'Do NotTrack' request header (with value '1'), <code>false</code> if not.
	 */
	boolean isDoNotTrack();

	/**
	 * @param headerName header name to retrieve
	 * @return header value (may be <code>null</code>)
	 */
	String getRequestHeader(String headerName);

	/**
	 * @param attributeName attribute name to retrieve
	 * @return attribute value (may be <code>null</code>)
	 */
	Object getRequestAttribute(String attributeName);

	/**
	 * sets the specified request attribute with the given name to the given value<br>
	 * may be one of jakarta.servlet.* or javax.servlet.*, depending on the servlet API the application is using
	 * @param attributeName attribute name to set
	 * @param attributeValue attribute value to set
	 */
	void setRequestAttribute(String attributeName, Object attributeValue);

	/**
	 * @return stateCookie from HTTP request headers (if any), <code>null</code> if no stateCookie is in the headers
	 */
	String getStateCookie();

	/**
	 * @return parses current request to check if request contains all required mobile tags.
	 *         Returns <code>null</code> if not all required parameters/headers are present in the request
	 */
	MobileAdk getMobileAdk();

	/**
	 * May return null when the wrapped request does not provide an input stream.
	 */
	InputStream getRequestInputStream() throws IOException;

	/**
	 * @return the Content-Type of the associated ServletRequestWrapper
	 */
	String getRequestContentType();

	/**
	 * Maps cookie names to values for this request.
	 */
	Map<String, String> getRequestCookies();

	/**
	 * @return the server ID for the current request
	 */
	int determineServerId();

	/**
	 * @return <code>true</code> if the type of the wrapped request is to be instrumented by the current configuration.
	 */
	boolean shouldBeWrapped();

	/**
	 * Always returns the same uemAttribute object, use this to set the uemAttribute for this request
	 * @return if request was already wrapped, contained UemState is returned. Otherwise a new state is
	 * created (and attached to the request). Note that responses have their own uemAttribute objects
	 */
	UemAttribute getUemAttribute();

	/**
	 * Re-resolves injection behavior when the request URL differs from the stored one, for example
	 * after a forward. When the behavior changes, it updates the attribute and all pending
	 * injectables in the given state.
	 */
	void checkInjectionBehavior(UemState state, RequestURL currentRequestURL);

	/**
	 * inspects the given HTTP Servlet for hints that would mark it as 'server side include', i.e., sets UemAttribute's isSSI there to true.<br />
	 * This is required for example for jsps that are 'included' by some other HTTP servlet.
	 * @param servlet
	 * @param currentDepth
	 */
	void checkServerSideIncludes(Object servlet, int currentDepth);

	/**
	 * Never throws, and returns an empty enumeration on failure.
	 */
	Enumeration<?> getRequestHeaders(String name);

	Enumeration<?> getRequestHeaderNames();
	
	/**
	 * Returns -1 when the header is absent or cannot be read.
	 */
	long getRequestDateHeader(String name);


	/**
	 * Guesses from the URL path extension whether the response may be HTML and therefore eligible
	 * for injection.
	 */
	boolean isProbablyHtml();

	HttpRequestParameters getQueryStringParameters();

	String getMobileTag();

	/**
	 * Returns true for paths ignored by HttpUtil and for known Spring Security response wrapper
	 * classes.
	 */
	boolean isSpecialIgnoredRequest(Class<?> httpResponseClass);
	
	/**
	 * @param filterPathInfo - TRUE - the path info will be added to the page name , FALSE the path info will not be added to the page name
	 */
	String getPageContext(boolean filterPathInfo);

	String getLatencyCookie();

	RequestMethod getRequestMethod();
	
	/**
	 * @return <code>true</code> if the request is identified as a forwarded exception handling request.
	 */
	boolean isExceptionHandlingContext();
	
	ApplicationHeader getApplicationHeader();
	
	/**
	 * Returns distinct, lowercased, trimmed tokens from all values of the header. The set is empty
	 * on absence or failure.
	 */
	Set<String> getRequestHeaderValuesCommaSeparated(String requestHeaderName);

	/**
	 * @return The extracted distributed tracing headers to the request, if any exists. Otherwise null will be returned.
	 */
	DistributedTracingHeaders getDistributedTracingHeaders();
	
	/**
	 * This method checks if the given request has the X-Dynatrace header.
	 */
	boolean hasXDynatraceTracingHeader();
	
	/**
	 * Returns an unmodifiable map that is computed once and then reused.
	 */
	Map<String, String> getAllRequestHeaders();
	
	boolean isDebug();
	
	public UemConfiguration getUemConfiguration();
	
	/**
	 * @return <code>true</code> if this request is a special request
	 */
	boolean isSpecialRequest();
	
	/**
	 * Extracts a correlation header from the request
	 */
	CorrelationHeader getCorrelationHeader();

	/**
	 * Extracts the jsession cookie from the request and returns its value, as long
	 * as it is non-empty, otherwise, null is returned.
	 */
	String getSessionIdForServerIdDetermination();

	/**
	 * Extracts the stateCookie from the request and returns the value of the
	 * second element after the '-' delimiter, which is the server id. Returns
	 * -1 if no state cookie is present.
	 */
	int getServerIdFromStateCookie();
	
}
