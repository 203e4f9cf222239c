package com.dynatrace.agent.introspection.uem;

/**
 * Shared header, cookie, parameter and attribute names used by the UEM introspection.
 */
public interface UemConstants {

	/**
	 * Cookie name; its presence requests the debug JavaScript agent.
	 */
	public final static String COOKIE_DEBUGAGENT = "dtUseDebugAgent";

	// key names
	public final static String PARAM_SERVERID_UEM = "svrid";
	/**
	 * The UEM and mobile server ID keys differ in spelling ("svrid" and "srvid"); both values are
	 * matched literally.
	 */
	public final static String PARAM_SERVERID_MOBILE = "srvid";
	
	/**
	 * Single-character feature hash reserved for health checks.
	 */
	public final static char HEALTHCHEK_FEATURE_HASH = '9';
	
	/** the header name for the request Origin */
	public final static String REQUEST_HEADER_ORIGIN = "Origin";

	/** the header name for the request Referer */
	public final static String REQUEST_HEADER_REFERER = "Referer";

	/** the header name for the Content-Length */
	public final static String HEADER_CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$

	/**
	 * Vary response header name.
	 */
	public final static String HEADER_VARY = "Vary"; //$NON-NLS-1$

	/** the header name for the Accept-Encoding */
	public final static String HEADER_ACCEPT_ENCODING = "Accept-Encoding"; //$NON-NLS-1$

	/** the header name for the Content-Encoding */
	public final static String HEADER_CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$

	/**
	 * If-Modified-Since request header name.
	 */
	public final static String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since"; //$NON-NLS-1$

	/** the content type of the JavaScript agent */
	public final static String CONTENT_TYPE_JAVASCRIPT = "text/javascript; charset=utf-8";

	/** the {@value} header name */
	public final static String HEADER_CACHE_CONTROL = "Cache-Control";

	/** the {@value} header value */
	public final static String CACHE_CONTROL_NO_CACHE = "no-cache";

	/** the {@value} header name */
	public final static String HEADER_CONTENT_TYPE = "Content-Type";

	/** the {@value} header name */
	public final static String HEADER_EXPIRES = "Expires";

	/**
	 * Request header carrying cookies.
	 */
	public final static String HEADER_COOKIE = "Cookie";

	/**
	 * Header name used in place of the Cookie header.
	 */
	public final static String HEADER_COOKIE_DTRUM = "x-dtRUM";

	/** the {@value} header name */
	public final static String HEADER_SET_COOKIE = "Set-Cookie";

	/** the {@value} header name */
	public final static String HEADER_LOCATION = "Location";

	/** The {@value} header name */
	public final static String HEADER_ETAG = "ETag";

	/** The {@value} header name */
	public final static String HEADER_LAST_MODIFIED = "Last-Modified";

	/** The {@value} header name */
	public final static String HEADER_IF_NONE_MATCH = "If-None-Match";

	/** The {@value} header name */
	public final static String HEADER_IF_MATCH = "If-Match";

	/** The {@value} header name */
	public final static String HEAER_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";

	/**
	 * If-Range request header name.
	 */
	public static final String HEADER_IF_RANGE = "If-Range";

	/**
	 * Authorization request header name.
	 */
	public final static String HEADER_AUTHORIZATION = "Authorization";

	/** the HTTP header <code>Access-Control-Request-Headers</code> */
	public final static String HEADER_ACCESS_CONTROL_REQUEST_HEADERS = "Access-Control-Request-Headers";

	/** the HTTP header <code>Access-Control-Allow-Methods</code> */
	public final static String HEADER_ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";

	/** the HTTP header <code>Access-Control-Allow-Headers</code> */
	public final static String HEADER_ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";

	/** the HTTP header <code>Access-Control-Max-Age</code> */
	public final static String HEADER_ACCESS_CONTROL_MAX_AGE = "Access-Control-Max-Age";

	/** the HTTP header <code>Access-Control-Request-Method</code> */
	public final static String HEADER_ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";

	/**
	 * Fully qualified response class name, matched by string so there is no compile-time
	 * dependency on WebLogic.
	 */
	public final static String RESPONSE_WEBLOGIC_FQN = "weblogic.servlet.internal.ServletResponseImpl";

	// header names
	/** the X-dynaTrace application header name */
	public final static String HEADER_DYNATRACE_APPLICATION = "X-dynaTrace-Application";

	/** the X-dynaTrace application header value's key/value name for the app */
	public final static String HEADER_DYNATRACE_APPLICATION_KEY_APP = "appId";

	/**
	 * the X-dynaTrace application header value's key/value name for the cookie
	 * domain of the app
	 */
	public final static String HEADER_DYNATRACE_APPLICATION_KEY_DOMAIN = "cookieDomain";

	/** the X-dynaTrace application header value's key/value name for the injection rule that applies to the app */
	public final static String HEADER_DYNATRACE_APPLICATION_KEY_INJECTION_RULE = "injectionRule";
	
	/** the X-dynaTrace application header value's key/value name for the URI pattern that applies to the app */
	public final static String HEADER_DYNATRACE_APPLICATION_KEY_INJECTION_PATTERN = "injectionPattern";

	/** the X-dynaTrace application header value's key/value names for request id, response id and environment */
	public final static String HEADER_DYNATRACE_APPLICATION_KEY_REQUEST_ID = "rid";
	/**
	 * Key for the response ID in the application header value.
	 */
	public final static String HEADER_DYNATRACE_APPLICATION_KEY_RESPONSE_ID = "rpid";
	/**
	 * Key for the environment in the application header value.
	 */
	public final static String HEADER_DYNATRACE_APPLICATION_KEY_ENVIRONMENT = "en";
	
	

	// Header name of Origin URL
	public final static String HEADER_DYNATRACE_ORIGIN_URL = "X-dynatrace-Origin-URL";
	/**
	 * The postfix of the agent files
	 */
	public static final String JS_AGENT_POSTFIX = ".js";

	/**
	 * Header indicating that the JS agent injection has taken place.
	 */
	public final static String HEADER_JSAGENT_INJECTED = "X-OneAgent-JS-Injection";

	/**
	 * Lower-case header name; lookups using it must compare case-insensitively.
	 */
	public static final String HEADER_USER_AGENT = "user-agent";
	
	/**
	 * the response header name "Access-Control-Allow-Origin"
	 */
	public static final String HEADER_RESPONSE_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
	
	
	/*
	 * constant values for tag injection strings
	 */
	public final static String TAG_DATA_DTCONFIG = "data-dtconfig";
	/**
	 * Script tag attribute names used when building the injection tag.
	 */
	public final static String TAG_SRC = "src";
	public final static String TAG_TYPE = "type";
	/**
	 * Default value written to the script tag's type attribute.
	 */
	public final static String TAG_TYPE_DEFAULT = "text/javascript";

	
	/**
	 * Cookie names read from requests.
	 */
	public final static String COOKIE_DT_ADK = "dtAdk";
	public final static String COOKIE_VISITOR = "rxVisitor";
	
	/**
	 * Each include attribute exists under both the javax and the jakarta servlet namespace, so
	 * both names must be checked.
	 */
	public static final String REQUEST_ATTRIBUTE_INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";
	public static final String REQUEST_ATTRIBUTE_JAKARTA_INCLUDE_REQUEST_URI = "jakarta.servlet.include.request_uri";
	public static final String REQUEST_ATTRIBUTE_INCLUDE_CONTEXT_PATH = "javax.servlet.include.context_path";
	public static final String REQUEST_ATTRIBUTE_JAKARTA_INCLUDE_CONTEXT_PATH = "jakarta.servlet.include.context_path";
	public static final String REQUEST_ATTRIBUTE_INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";
	public static final String REQUEST_ATTRIBUTE_JAKARTA_INCLUDE_SERVLET_PATH = "jakarta.servlet.include.servlet_path";
	
	/**
	 * Request attribute advertising Tomcat sendfile support.
	 */
	public static final String REQUEST_ATTRIBUTE_TOMCAT_SENDFILE_SUPPORT = "org.apache.tomcat.sendfile.support";
	
	/**
	 * Format string; %d takes the max-age in seconds, e.g. 3600 gives "public, max-age=3600".
	 */
	public final static String HEADER_CACHE_CONTROL_PUBLIC_MAX_AGE = "public, max-age=%d";
	public final static String HEADER_CACHE_CONTROL_PUBLIC_MAX_AGE_IMMUTABLE = "public, max-age=%d, immutable";
	
	/**
	 * Field names for the hooks attached to request, response and output stream objects.
	 */
	public final static String FIELD_DYNATRACE_REQUEST_HOOK_NAME = "dynatraceRequestHook";
	public final static String FIELD_DYNATRACE_RESPONSE_HOOK_NAME = "dynatraceResponseHook";
	public final static String FIELD_DYNATRACE_SERVLETOUTPUTSTREAM_HOOK_NAME = "dynatraceServletOutputStreamHook";

	
	/**
	 * Standard header field name to announce additional data for the last request
	 */
	public final static String HEADER_SERVER_TIMING = "Server-Timing";
	
	/**
	 * Standard header field to allow domains to get timing information of requests
	 */
	public final static String HEADER_TIMING_ALLOW_ORIGIN = "Timing-Allow-Origin";
	
	/**
	 * Correlation header name
	 */
	public final static String HEADER_CORRELATION = "x-dtc";
	
	/**
	 * Server timing metric name for the response ID
	 */
	public final static String SERVER_TIMING_METRIC_RESPONSE_ID = "dtRpid";
	
	/**
	 * Server timing metric name indicating that the Timing-Allow-Origin header was added
	 */
	public final static String SERVER_TIMING_METRIC_TAO_HEADER_ADDED = "dtTao";
	
	/**
	 * Server timing metric name that indicates that one or more paths have been blocked by this agent.
	 */
	public final static String SERVER_TIMING_METRIC_PATH_BLOCKED = "dtSInfo";

}
