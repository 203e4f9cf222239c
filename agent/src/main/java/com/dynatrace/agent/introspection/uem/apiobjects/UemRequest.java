package com.dynatrace.agent.introspection.uem.apiobjects;

import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.uem.ApplicationHeader;
import com.dynatrace.agent.introspection.uem.CorrelationHeader;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;

import java.util.Map;

/*
 * Represents a HTTP request processing in UEM context
 */
public interface UemRequest extends HeaderGetter {
	/*
	 * Gets a header value (same as getRequestHeader) but might throw an exception
	 */
	String getHeader(String key) throws Exception;

	/*
	 * Gets a header value (same as getHeader)
	 */
	String getRequestHeader(String key);

	/*
	 * Gets the session state (from the correlation header, the session cookie or a query parameter substitute)
	 */
	String getStateCookie();

	/*
	 * Gets the mobile ADK information (from the correlation header or the dtAdk cookie)
	 */
	MobileAdk getMobileAdk();

	/*
	 * Gets the cookies of the request
	 */
	Map<String, String> getRequestCookies();

	/*
	 * Gets attributes that could potentially be used by other sensors (e.g. RUM or URL)
	 */
	UemAttribute getUemAttribute();

	/*
	 * The page context
	 */
	String getPageContext(boolean requiresValidFormatForServerId);

	/*
	 * Gets the request method
	 */
	RequestMethod getRequestMethod();

	/*
	 * Gets the parsed application header
	 */
	ApplicationHeader getApplicationHeader();

	/*
	 * Is debugging enabled
	 */
	boolean isDebug();

	/*
	 * Get the UEM configuration
	 */
	UemConfiguration getUemConfiguration();

	/**
	 * Built from the request headers; callers check isValid() before reading the session state,
	 * page context or mobile ADK from it, and a valid header takes priority over cookies and other
	 * headers.
	 */
	CorrelationHeader getCorrelationHeader();

	/*
	 * Get the serverId
	 */
	int determineServerId();
}
