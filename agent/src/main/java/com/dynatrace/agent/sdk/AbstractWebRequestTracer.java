/*
 * Adds web-request data to the taggable tracer: a fixed request method and a status code that can
 * be set until the node ends. It also keeps request and response header maps that hold every value
 * per name in insertion order. Request headers are accepted only before start, and response
 * headers until end.
 */
package com.dynatrace.agent.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

abstract class AbstractWebRequestTracer extends AbstractTaggableTracer {

	private static final int MAXIMUM_HEADER_FIELDS_CAPTURED = 1024;

	protected final String method;
	/**
	 * Stays at -1, which getStatusCode returns, until setStatusCode succeeds.
	 */
	private int statusCode = -1;
	protected final Map<String, Collection<Object>> requestHeaders = new HashMap<String, Collection<Object>>();
	protected final Map<String, Collection<Object>> responseHeaders = new HashMap<String, Collection<Object>>();

	protected AbstractWebRequestTracer(OneAgentSdkImpl adkImpl, String method) {
		super(adkImpl);
		this.method = method;
	}

	public final void setStatusCode(int statusCode) {
		if (!assertBeforeEnd("statusCode")) {
			return;
		}
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	protected void addValueToMap(Map<String, Collection<Object>> map, String name, String value) {
		// The limit counts distinct names and is checked before adding. At 1024 names a new one
		// still goes in, giving 1025; after that every value is dropped, even for names already
		// present.
		if (map.size() > MAXIMUM_HEADER_FIELDS_CAPTURED) {
			if (adkImpl.shouldLog()) {
				adkImpl.logError(getSensor(), "maximum count fields reached: " + map.size());
			}
			return;
		}

		Collection<Object> valueList = map.get(name);
		if (valueList == null) {
			valueList = new ArrayList<Object>();
			map.put(name, valueList);
		}
		valueList.add(value);
	}

	boolean addRequestHeader(String name, String value) {
		if (!assertBeforeStart("requestHeader")) {
			return false;
		}
		if (name == null) {
			if (adkImpl.shouldLog()) {
				adkImpl.logError(getSensor(), "no request header name provided");
			}
			return false;
		}

		addValueToMap(requestHeaders, name, value);
		return true;
	}

	void addResponseHeader(String name, String value) {
		if (!assertBeforeEnd("responseHeader")) {
			return;
		}
		if (name == null) {
			if (adkImpl.shouldLog()) {
				adkImpl.logError(getSensor(), "no response header name provided");
			}
			return;
		}

		addValueToMap(responseHeaders, name, value);
	}
}
