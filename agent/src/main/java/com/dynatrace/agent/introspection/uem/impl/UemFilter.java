/*
 * Servlet filter that wraps each request with user-experience tracing hooks. When Introspection
 * yields a tag, special agent requests are answered here and the chain is skipped. Otherwise the
 * request and response are either instrumented in place or wrapped, depending on the flags.
 * EnterServlet may return a replacement response, and ExitServlet runs after the chain. Without a
 * tag, the chain runs untouched.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.Introspection;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class UemFilter implements Filter {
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

  public void init(FilterConfig filterConfig) throws ServletException {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    long sensors = Introspection.CheckSensors(SensorConstants.FLAG_USER_EXPERIENCE);
    TraceTag tag = (TraceTag) Introspection.CheckTag(sensors);
    // Stays 0 when there is no tag; ExitServlet is only reached with a tag, so it always gets the
    // state computed below.
    int uemTraceState = 0;
    if (tag != null) {
      // Returning here skips both the chain and ExitServlet, because the special request has
      // already been answered.
      if (UemIntrospection.HandleSpecialWebRequests(tag, request, response)) {
        return;
      }

      uemTraceState = UemIntrospection.IsTracingRequest(tag, request, response);
      if (isRequestInstrumentationEnabled) {
        UemIntrospection.InitializeHttpRequestInstrumentation(tag, request, uemTraceState);
      } else {
        // The wrapper replaces the request for the rest of this call, including the chain and
        // ExitServlet.
        request = (ServletRequest) UemIntrospection.InjectCacheHookingRequestWrapper(
            tag, request, uemTraceState);
      }
      if (isResponseInstrumentationEnabled) {
        UemIntrospection.InitializeHttpResponseInstrumentation(tag, request, response,
            uemTraceState);
      } else {
        response = (ServletResponse) UemIntrospection.InjectCacheHookingResponseWrapper(
            tag, request, response, uemTraceState);
      }

      // The response handed to the chain and to ExitServlet is whatever EnterServlet returns, not
      // necessarily the one passed in.
      response = (ServletResponse) UemIntrospection.EnterServlet(tag,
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
      if (tag != null) {
        UemIntrospection.ExitServlet(tag, request, response, uemTraceState,
            isRequestInstrumentationEnabled,
            isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
      }
    }
  }

  public void destroy() {
  }
}
