/*
 * Servlet filter that runs each request under the agent's user-experience tracing. When the sensor
 * check yields a tag, UemIntrospection may answer special requests outright. Otherwise the filter
 * finds the trace state, instruments or wraps the request and response according to the
 * constructor flags, and passes the possibly replaced objects down the chain. ExitServlet then
 * runs in a finally block with the same state and flags. Without a tag, the request passes through
 * untouched.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.Introspection;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class UemFilter implements Filter {

	/**
	 * The first two flags choose in-place instrumentation over a cache-hooking wrapper; all three
	 * are handed to EnterServlet and ExitServlet.
	 */
	private final boolean isRequestInstrumentationEnabled;
	private final boolean isResponseInstrumentationEnabled;
	private final boolean isServletOutputStreamInstrumentationEnabled;

	public UemFilter(
			boolean isRequestInstrumentationEnabled,
			boolean isResponseInstrumentationEnabled,
			boolean isServletOutputStreamInstrumentationEnabled) {
		this.isRequestInstrumentationEnabled = isRequestInstrumentationEnabled;
		this.isResponseInstrumentationEnabled = isResponseInstrumentationEnabled;
		this.isServletOutputStreamInstrumentationEnabled =
				isServletOutputStreamInstrumentationEnabled;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// A null tag means no tracing for this request: uemTraceState stays 0 and ExitServlet is
		// skipped.
		final long sensors = Introspection.CheckSensors(SensorConstants.FLAG_USER_EXPERIENCE);
		final TraceTag tag = (TraceTag) Introspection.CheckTag(sensors);

		int uemTraceState = 0;
		if (tag != null) {
			// When a special request has been answered, the chain is not invoked and ExitServlet
			// does not run.
			if (UemIntrospection.HandleSpecialWebRequests(tag, request, response)) {
				return;
			}
			uemTraceState = UemIntrospection.IsTracingRequest(tag, request, response);
			if (isRequestInstrumentationEnabled) {
				UemIntrospection.InitializeHttpRequestInstrumentation(
						tag, request, uemTraceState);
			} else {
				request =
						(ServletRequest) UemIntrospection.InjectCacheHookingRequestWrapper(
								tag, request, uemTraceState);
			}
			if (isResponseInstrumentationEnabled) {
				UemIntrospection.InitializeHttpResponseInstrumentation(
						tag, request, response, uemTraceState);
			} else {
				response =
						(ServletResponse) UemIntrospection.InjectCacheHookingResponseWrapper(
								tag, request, response, uemTraceState);
			}
			// EnterServlet may return a different response object, and the chain and ExitServlet
			// must receive that one.
			response =
					(ServletResponse) UemIntrospection.EnterServlet(
							tag,
							this,
							request,
							response,
							uemTraceState,
							isResponseInstrumentationEnabled,
							isServletOutputStreamInstrumentationEnabled);
		}

		try {
			chain.doFilter(request, response);
		} finally {
			// The finally block makes ExitServlet run even when the chain throws.
			if (tag != null) {
				UemIntrospection.ExitServlet(
						tag,
						request,
						response,
						uemTraceState,
						isRequestInstrumentationEnabled,
						isResponseInstrumentationEnabled,
						isServletOutputStreamInstrumentationEnabled);
			}
		}
	}

	@Override
	public void destroy() {}
}
