/*
 * Traces servlet and filter request handling: it decides which filter or servlet call is the entry
 * point of a request, rejects requests that should not be traced, starts or joins the sub path and
 * records request data, attachments and resource attributes on the per-tag ServletState. Enter,
 * the capture-info hooks, exit or exception, and after-method-exit are called around each
 * instrumented filter or servlet method, and all of them check the state's entry point tracker so
 * only the outermost call records data. Response hooks (setStatus, sendError, sendRedirect,
 * Location headers) and framework-specific hooks update the same state, which exit turns into the
 * exit attachment and error nodes. Filter deployment data and filter mapping resolvers are kept
 * from filter init until requests run, and the Mule maps hold status codes between two hooks.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.ExceptionAttachmentWriter;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.SubPath;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.servlet.wrapper.MuleRequestWrapper;
import com.dynatrace.agent.introspection.servlet.wrapper.ReflectiveServletWrapper;
import com.dynatrace.agent.introspection.servlet.wrapper.UndertowResourceHandlerRequestWrapper;
import com.dynatrace.agent.introspection.shared.HttpRequestTagging;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestIntrospectionUtil;
import com.dynatrace.agent.introspection.span.config.Attribute;
import com.dynatrace.agent.introspection.uem.UemAttachmentUtils;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperImpl;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.HttpUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Instance methods are the hook targets; all shared data lives in static fields or in the
 * ServletState looked up through the trace tag.
 */
public final class ServletIntrospection {

  /*
   * ATTRIBUTE KEYS
   */
  public static final String REQUEST_ATTRIBUTE_SERVLET_EXCEPTION = "com.ruxit.sensors.servlet.exception";

  /*
   * METHODS
   */
  private static final String SET_STATUS = "setStatus";
  /**
   * Also matched against stack frame method names in findFirstStackTraceLine to skip the
   * error-setting frame itself.
   */
  private static final String SEND_ERROR = "sendError";
  /**
   * Only passed as the method name for redirects; because redirects are recorded with 302, it is
   * never stored as the error-setting method.
   */
  private static final String SEND_REDIRECT = "sendRedirect";

  /**
   * Sensor instance cached once at class load; some methods below still call ServletSensor.get()
   * directly.
   */
  private static final ServletSensor servletSensor = ServletSensor.get();

  /**
   * Maps a Mule connection object to the status code of the response written on it, filled by
   * MuleWriteResponse and read by MuleProcessRequest. Weak keys let entries go once the connection
   * is unreachable; access is synchronized because WeakHashMap is not thread-safe.
   */
  private static final WeakHashMap<Object, Integer> muleConnections = new WeakHashMap<Object, Integer>();

  /**
   * Maps a filter instance to the URL mapping resolver built from its configuration in FilterInit,
   * read in FilterCaptureInfo to derive the HTTP route. Guarded by synchronizing on the map
   * itself.
   */
  private static final WeakHashMap<Object, MappingResolver> FILTER_MAPPING_RESOLVERS = new WeakHashMap<Object, MappingResolver>();

  /**
   * Exception class names that FilterOrServletCaptureInnerException never stores; matching is by
   * exact class name, so subclasses are not excluded. Filled only in the static initializer.
   */
  private static final Set<String> EXCLUDED_INNER_EXCEPTIONS = new HashSet<String>();

  /** Attribute key for the route template */
  private static final String HTTP_ROUTE_KEY = "http.route";

  static {
    EXCLUDED_INNER_EXCEPTIONS.add("weblogic.servlet.jsp.AddToMapException");
  }

  /**
   * Logs the first failure to build a servlet API wrapper at INFO, then stays silent unless
   * servlet debugging is on, in which case every failure is logged.
   */
  public void OnWrapperCreateInstanceException(Throwable t) {
    if (!onWrapperCreateInstanceExceptionLogged || DebugFlags.debugServletIntrospectionJava) {
      Logger.log(Logger.LogLevel.INFO, "servlet   ", "Exception occurred when creating servlet API wrapper - fallback to reflective wrapper "
          + t.getMessage());
      onWrapperCreateInstanceExceptionLogged = true;
    }
  }

  /**
   * Set after the first log in OnWrapperCreateInstanceException and never cleared.
   */
  private static boolean onWrapperCreateInstanceExceptionLogged = false;

  
  
  /**
   * Called whenever a filter gets initialized.
   */
  public void FilterInit(final Object filter, final Object filterConfig) throws Exception {

    // The servlet context is read through a reflective getter on the filter config; when it is
    // null neither a mapping resolver nor deployment info is registered for this filter.
    final Object servletContext = Reflection.getPropertyValue(filterConfig, "getServletContext");
    if (servletContext == null) {
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebugF("servlet   ", Padding.INFO, "class %s servletContext is null", filter.getClass().getName());
      }
      return;
    }
    if (DebugFlags.debugServletIntrospectionJava) {
      Logger.logDebugF("servlet   ", Padding.INFO, "servlet context class %s", servletContext.getClass().getName());
    }

    // The resolver is only needed for HTTP route capturing, so it is skipped entirely when that
    // option is disabled.
    if (!AgentOptions.optionDisableHttpRouteCapturing) {
      synchronized(FILTER_MAPPING_RESOLVERS) {
        FILTER_MAPPING_RESOLVERS.put(filter, MappingResolver.build(FilterMappingUtils.getMappings(filterConfig, servletContext)));
      }
    }

    // The context name becomes the application id in the deployment info store; registerFilter
    // decides whether it is usable.
    final String servletContextName = (String)Reflection.getPropertyValue(servletContext, "getServletContextName");

    final String contextPath = (String)Reflection.getPropertyValue(servletContext, "getContextPath");

    // Passing null as the Spring application name; SpringDelegatingFilterInitDelegate registers
    // filters with a Spring name through the same registerFilter.
    final String virtualServerName = ReflectiveServletWrapper.getVirtualServerName(servletContext);

    registerFilter(filter, servletContextName, contextPath, virtualServerName, null);
  }

  /**
   * Stores deployment info for a filter only when the context name is non-null and not the literal
   * "application"; in both other cases nothing is stored and captureDataFromFilterDeployment later
   * finds no info for this filter.
   */
  private static void registerFilter(final Object filter, final String servletContextName, final String contextPath,
      final String virtualServerName, final String springApplicationName) {
    // A context named exactly "application" is treated as having no meaningful name and is not
    // registered.
    if ("application".equals(servletContextName)) {
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebugF("servlet   ", Padding.INFO, "will not register filter %s: as servletContextName==\"application\". %s %s %s %s",
            filter.getClass().getName(), servletContextName, contextPath, virtualServerName, springApplicationName);
      }
    } else if (servletContextName != null) {
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebugF("servlet   ", Padding.INFO, "will register filter %s: %s %s %s %s", filter.getClass().getName(), servletContextName,
            contextPath, virtualServerName, springApplicationName);
      }
      FilterDeploymentInfoStore.registerFilter(filter, servletContextName, contextPath, virtualServerName, springApplicationName);
    } else {
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebugF("servlet   ", Padding.INFO, "class %s servletContextName is null", filter.getClass().getName());
      }
    }
  }

  /**
   * Called whenever a filter gets de-initialized.
   */
  public void FilterDestroy(final Object filter) {
    // Drops the deployment info registered by FilterInit or SpringDelegatingFilterInitDelegate;
    // the mapping resolver entry is left to the weak map.
    FilterDeploymentInfoStore.unregisterFilter(filter);
  }

  /**
   * Tries to claim the entry point for this serialNo; tryToEnter's result only drives the debug
   * log, and the call is delegated to the wrapper with the sensor flags in every case.
   */
  public long FilterOrServletEnter(final long sensors, final TraceTag tag, final int serialNo, final Object thisObject, final ServletRequestWrapperInterface requestWrapper, final ServletResponseWrapperInterface responseWrapper) {
    ServletState state = ServletSensor.getState(tag);
    if(state.filterOrServletEntryPointTracker.tryToEnter(serialNo)) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Entering servlet entry point with serialNo " + serialNo); }
    }
    
    return ServletIntrospectionWrapper.doFilterOrServletEnter(sensors, tag, serialNo, thisObject, requestWrapper, responseWrapper);
  }
 
  
  /**
   * Called on the enter of the instrumented filter or servlet methods.
   *
   * @param requestWrapper
   *          wrapper of the original servlet request
   * @param responseWrapper
   *          wrapper of the original servlet response
   */
  public IntrospectionResult doFilterOrServletEnter(
    final TraceTag tag,
    final int serialNo,
    final Object thisObject,
    final ServletRequestWrapperInterface requestWrapper,
    final ServletResponseWrapperInterface responseWrapper
  ) {
    // Runs the rejection checks in order, starts the sub path if needed and records the request
    // data; returns OFF when the request is not traced, ON otherwise, including for ignored paths.
    ServletState state = ServletSensor.getState(tag);

    // bail out if the request was rejected
    if (state.requestRejectionCause != null) {
      // Once any check below stores a rejection cause, later calls that get this state return OFF
      // here without repeating the checks.
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Request was rejected because of: " + state.requestRejectionCause); }
      return IntrospectionResult.OFF;
    }

    // Only the call that claimed the entry point in FilterOrServletEnter proceeds; nested filters
    // and servlets of the same request see false here.
    boolean isEntryPointCall = state.filterOrServletEntryPointTracker.wasEnteredBy(serialNo);
    if (!isEntryPointCall) {
      // inner servlet or filter calls will be ignored
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Inner filter or servlet will be ignored"); }
      return IntrospectionResult.OFF;
    }
    
    String uri;
    String queryString;
    try {
      uri = requestWrapper.getRequestURI();
      queryString = requestWrapper.getQueryString();
    } catch (final Exception e) {
      // If URI or query cannot be read the request is not traced, but no rejection cause is
      // stored, so a later call may try again.
      ServletSensor.get().logException(Logger.LogLevel.WARNING, "MethodEnterHttpServlet", e);
      return IntrospectionResult.OFF;
    }

    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "URI: " + uri); }
    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Query: " + queryString); }

    // The checks below run from cheapest to most involved; each stores its cause so the request
    // stays rejected for the remaining calls.
    if (HttpUtil.isSpecialIgnoredRequest(uri)) {
      state.requestRejectionCause = "specialIgnoredRequest";
      return IntrospectionResult.OFF;
    }

    if (isRequestRejectedByUriRules(uri, queryString, requestWrapper)) {
      state.requestRejectionCause = "rejectedByUriRules";
      return IntrospectionResult.OFF;
    }

    // A request marked by a previous exit or exception with the exception attribute is not treated
    // as a new request.
    if (isErrorHandlingRequest(requestWrapper)) {
      state.requestRejectionCause = "errorHandlingRequest";
      return IntrospectionResult.OFF;
    }

    if (isAsyncDispatchedRequest(requestWrapper)) {
      state.requestRejectionCause = "asyncDispatchedRequest";
      return IntrospectionResult.OFF;
    }

    if (!UemUtils.isCaptureServerSide(requestWrapper)) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Request was rejected by UEM"); }
      state.requestRejectionCause = "uemSensorConfigBlocksPath";
      return IntrospectionResult.OFF;
    }

    // Taken before any sub path is started here, so it tells whether an outer sensor already
    // started the path.
    boolean wasPurePathStartedBefore = tag.isSubPathStarted();

    DistributedTracingHeaders tracingHeaders = HttpRequestTagging.getDistributedTracingHeadersFromRequest(requestWrapper);
    String httpTag = (tracingHeaders == null ? null : tracingHeaders.dynatrace);
    // Decided before the mobile tag fallback below, so a mobile tag alone does not suppress the
    // UEM attachments; only a non-empty incoming Dynatrace header does.
    boolean shouldAddUemRelatedAttachments = StringUtils.isNullOrEmpty(httpTag);

    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "PurePath started: " + wasPurePathStartedBefore); }
    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Entry Point: " + servletSensor.isEntryPoint()); }
 
    if(DebugFlags.debugServletIntrospectionJava && tracingHeaders != null) { tracingHeaders.logHeaders(servletSensor); }
   
    boolean uemSensorIsCapture = UemSensor.get().isCapture();
    UemState uemState = UemSensor.getState(tag);
    UemServletRequestWrapperInterface uemRequest = uemState.requestWrapper;
    // A wrapper stored in the UEM state is reused; otherwise a fresh one is built over this
    // request with the UEM config.
    if(uemRequest == null) { uemRequest = new UemServletRequestWrapperImpl(requestWrapper, uemState.getUemConfig()); }

    // Without a Dynatrace header, a mobile tag from the request takes its place; W3C trace parent
    // and state of existing headers are kept in the rebuilt headers.
    if(uemSensorIsCapture && StringUtils.isNullOrEmpty(httpTag)) {
      String mobileTag = uemRequest.getMobileTag();
      if (! StringUtils.isNullOrEmpty(mobileTag)) {
        httpTag = mobileTag;
        if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Incoming mobile HTTP tag: " + httpTag); }
        if (tracingHeaders == null) {
          tracingHeaders = new DistributedTracingHeaders(mobileTag, null, null);
        } else {
          tracingHeaders = new DistributedTracingHeaders(mobileTag, tracingHeaders.w3cTraceParent, tracingHeaders.w3cTraceState);
        }
      }
    }

    // The server id is computed from the possibly replaced headers, so a mobile tag influences it.
    int serverId = WebRequestIntrospectionUtil.determineServerId(ServletSensor.get(), tag, tracingHeaders, uemRequest, true);

    // When no path was started the request starts one; if starting fails or the new path is
    // ignored, UEM is told the path is blocked before returning.
    if (!wasPurePathStartedBefore) {
      // path was not started before - start it now
    	if (!WebRequestIntrospectionUtil.startSubPath(ServletSensor.get(), tag, tracingHeaders, serialNo, serverId)) {
        if (uemSensorIsCapture) {
          uemRequest.getUemAttribute().pathBlocked.set(true);
        }
        return IntrospectionResult.OFF;
      }

      // if this PurePath is ignored we return here
      if (tag.subPath.isIgnored()) {
        if (uemSensorIsCapture) {
          uemRequest.getUemAttribute().pathBlocked.set(true);
        }
        // The path exists but is ignored, so ON is returned without setting up request state;
        // isRequestActive stays as it was, so the capture-info hooks return early unless it is
        // already set.
        return IntrospectionResult.ON;
      }
    }

    // Reached when a path is traced, whether started here or before, so the blocked flag set for
    // an earlier request is cleared.
    if (uemSensorIsCapture) {
      uemRequest.getUemAttribute().pathBlocked.set(false);
    }

    if (responseWrapper != null) {
      // Remembered so updateResponseStatusOnTraceTag only accepts status changes on this exact
      // response object, not on wrappers or included responses.
      state.outermostServletResponse = responseWrapper.getAccessedObject();
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "outermostServletResponse = " + Reflection.getObjectId(state.outermostServletResponse)); }
    }

    // set up the state for this request
    state.isRequestActive = true;
    // isRequestActive set just above is what the capture-info hooks and exit check before
    // recording anything.
    state.uri = uri;
    state.queryString = queryString;

    // incoming tags that look like link or mobile tags are not captured
    // unless capturing is forced by the debug flag
    if (!isCaptureIncomingHttpTag() &&
            (Links.isPossibleLinkString(httpTag) || Links.isPossibleMobileTag(httpTag))
    ) {
      // A tag that looks like a link or mobile tag is dropped unless the debug flag forces
      // capturing.
      state.incomingHttpTag = null;
    } else if (state.incomingHttpTag == null) {
      // An incoming tag already on the state is kept; only a missing one is filled.
      state.incomingHttpTag = httpTag;
    }

    // Each capture helper reads one request property into the state or its captured info; their
    // order has no dependency on each other.
    WebRequestIntrospectionUtil.captureRequestMethod(requestWrapper, state);
    WebRequestIntrospectionUtil.captureClientIP(requestWrapper, state);
    WebRequestIntrospectionUtil.captureRequestedHostName(requestWrapper, state.capturedInfo);
    WebRequestIntrospectionUtil.captureRequestedPort(requestWrapper, state.capturedInfo);
    WebRequestIntrospectionUtil.captureEntryAttributes(tag, requestWrapper, servletSensor.getConfig());
    WebRequestIntrospectionUtil.captureForwardedFor(requestWrapper, state);
    WebRequestIntrospectionUtil.captureRemoteAddress(requestWrapper, state);

    // Deployment data registered at filter init is used only when no earlier capture set the
    // application id; ServletCaptureInfo may later overwrite it with servlet data.
    if (state.applicationId == null) {
      // application id was not set so far
      // take it from the filter deployment info
      captureDataFromFilterDeployment(thisObject, state);
    }

    // create the entry Attachment
    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.SUCCESS, "Adding web request attachment"); }
    // Created after all request data is captured so the attachment contains it.
    state.createEntryAttachment(tag, serialNo);
    
    if (AgentOptions.optionEnableResourceAttributesJava) {
      // Passing false adds the attributes with addToCurrentNode false, because this is the entry
      // point call.
      reportResourceAttributes(state, tag.subPath, false);
    }

    // UEM attachments are written only when UEM captures and there was no Dynatrace header; with a
    // header the linked caller side covers them.
    if (uemSensorIsCapture) {
      if (shouldAddUemRelatedAttachments) {
        UemAttachmentUtils.createApplicationAttachment(tag, serialNo, state.capturedInfo, uemRequest);
        UemAttachmentUtils.createUemWebRequestAttachment(tag, serialNo, uemState.serverId, uemRequest);
      } else {
        if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Not adding UEM-related attachments - subpath uplink is available"); }
      }
    }

    return IntrospectionResult.ON;
  }

  /**
   * Only the debug flag forces capture; there is no other setting here.
   */
  private static boolean isCaptureIncomingHttpTag() {
    return DebugFlags.debugAlwaysCaptureIncomingHttpTagJava;
  }

  /**
   * Returns true when the configured URI filter does not include the URI and query; on rejection
   * UEM is also told through the request attribute, if UEM may capture.
   */
  private static boolean isRequestRejectedByUriRules(final String uri, final String queryString, final ServletRequestWrapperInterface requestWrapper) {
    if (servletSensor.getConfig().getURIFilter().isURIIncluded(uri, queryString, DebugFlags.debugServletIntrospectionJava, "servlet   ")) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Request was accepted by URI filter"); }
      return false;
    } else {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Request was rejected by URI filter"); }
      if (UemSensor.get().mayCapture()) {
        UemAttribute.fromRequest(requestWrapper, DebugFlags.debugUemIntrospectionJava).requestRejectedByUriRules.set(true);
      }
      return true;
    }
  }


  /**
   * True only when the request carries the exception attribute as Boolean TRUE; any other value, a
   * missing attribute or an exception while reading it counts as false.
   */
  public static boolean isErrorHandlingRequest(ServletRequestWrapperInterface requestWrapper) {
    Object marker = null;
    try {
      marker = requestWrapper.getAttribute(REQUEST_ATTRIBUTE_SERVLET_EXCEPTION);
    } catch (Exception e) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", "Internal exception ignored: thrown.class=%s, msg=%s", e.getClass().getName(), e.getMessage()); }
    }
    if (marker instanceof Boolean && ((Boolean)marker).booleanValue()) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Request was rejected because of a previously added exception marker"); }
      return true;
    }
    return false;
  }


  /**
   * Caches per request class the name of the attribute that holds the original URI of an async
   * dispatch.
   */
  private static final NameAsyncRequestUriClassValue requestAttributeNameRequestUriClassValue = new NameAsyncRequestUriClassValue();


  /**
   * Returns true when the request has the async URI attribute set, so an async redispatch is not
   * traced as a new request; missing attribute support, an unknown attribute name, a null value or
   * any exception gives false.
   */
  private static boolean isAsyncDispatchedRequest(ServletRequestWrapperInterface requestWrapper) {
    try {
      if (!requestWrapper.hasAttributeSupport()) return false;
      // the name of the attribute holding the async request URI is resolved per request class

      Class<?> requestClass = requestWrapper.getAccessedObject().getClass();
      // Null means no async URI attribute name is known for this request class.
      String propName = requestAttributeNameRequestUriClassValue.get(requestClass);
      if (propName == null) return false;

      Object asyncUri = requestWrapper.getAttribute(propName);
      if (asyncUri == null) return false;

      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Request was rejected because it is part of async dispatching for URI '" + asyncUri + "'"); }
      return true;

    } catch (Exception e) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", "Internal exception ignored: thrown.class=%s, msg=%s", e.getClass().getName(), e.getMessage()); }
      return false;
    }
  }


  @SuppressWarnings("deprecation")
  private static void captureDataFromFilterDeployment(final Object filter, final ServletState state) {
    // The filter object is the key, so this only finds data for the filter instance that was
    // registered at init.
    final FilterDeploymentInfoStore.DeploymentInfo deploymentInfo = FilterDeploymentInfoStore.getDeploymentInfo(filter);
    if (deploymentInfo != null) {
      state.applicationId = deploymentInfo.applicationId;
      // Goes through the setter instead of assigning the field directly, unlike the other three
      // values.
      state.setContextRoot(deploymentInfo.contextPath);
      state.serverName = deploymentInfo.virtualServerName;
      state.springApplicationName = deploymentInfo.springApplicationName;
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.INFO, "applicationId: '%s'", state.applicationId); }
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.INFO, "contextPath:   '%s'", state.contextRoot); }
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.INFO, "v-server name: '%s'", state.serverName); }
      if(DebugFlags.debugServletIntrospectionJava) {
        if (!StringUtils.isNullOrEmpty(deploymentInfo.springApplicationName)) {
          Logger.logDebugF("servlet   ", Padding.INFO, "spring app name: '%s'", state.springApplicationName);
        }
      }
    }
  }

  /**
   * Captures the servlet and deployment info of the active request.
   */
  public void ServletCaptureInfo(
    final TraceTag tag,
    final int serialNo,
    final ServletWrapperInterface servletWrapper,
    final ServletRequestWrapperInterface requestWrapper
  ) throws Exception {
    // Only records data while a path is started and the entry call set the request active;
    // otherwise returns without touching state.
    if (!tag.isSubPathStarted()) {
      return;
    }

    ServletState state = ServletSensor.getState(tag);
    if(!state.isRequestActive) {
      return;
    }

    // shouldUpdate lets the route holder decide whether a servlet mapping may replace the route it
    // already has from a filter or a servlet.
    if (!AgentOptions.optionDisableHttpRouteCapturing &&
        state.httpRouteHolder.shouldUpdate(HttpRouteSource.SERVLET)) {
      state.httpRouteHolder.update(HttpRouteSource.SERVLET, servletWrapper.getMappings(), requestWrapper);
    }

    WebRequestIntrospectionUtil.captureApplicationId(servletWrapper, state);
    WebRequestIntrospectionUtil.captureServletName(servletWrapper, state);
    WebRequestIntrospectionUtil.captureContextRoot(servletWrapper, state);
    WebRequestIntrospectionUtil.captureVirtualServerName(servletWrapper, state);
    // Applies the captured servlet data to the state after all four capture calls have filled it.
    state.setServletApplicationData();

    if (AgentOptions.optionEnableResourceAttributesJava) {
      // True when this capture comes from a call other than the entry point, in which case the
      // attributes are added to the current node.
      boolean isMethodNodeOpen = !state.filterOrServletEntryPointTracker.wasEnteredBy(serialNo);
      reportResourceAttributes(state, tag.subPath, isMethodNodeOpen);
    }
  }

  /**
   * Like ServletCaptureInfo but for filters: feeds the filter's mapping resolver to the route
   * holder and fills missing application data from the filter's deployment info.
   */
  public void FilterCaptureInfo(
    final TraceTag tag,
    final int serialNo,
    final Object filter,
    final ServletRequestWrapperInterface requestWrapper
  ) throws Exception {
    if (!tag.isSubPathStarted()) {
      return;
    }

    final ServletState state = ServletSensor.getState(tag);
    if(!state.isRequestActive) {
      return;
    }

    if (!AgentOptions.optionDisableHttpRouteCapturing &&
        state.httpRouteHolder.shouldUpdate(HttpRouteSource.FILTER)) {
      // The resolver may be null if the filter was never initialized through FilterInit; it is
      // passed to update as is.
      final MappingResolver mappingResolver;
      synchronized(FILTER_MAPPING_RESOLVERS) {
        mappingResolver = FILTER_MAPPING_RESOLVERS.get(filter);
      }
      state.httpRouteHolder.update(HttpRouteSource.FILTER, mappingResolver, requestWrapper);
    }

    // Deployment data is taken only while no application id is known, so the first filter or
    // servlet that provides one wins.
    if (state.applicationId == null) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "trying to capture info from filter " + Reflection.getObjectId(filter)); }
      captureDataFromFilterDeployment(filter, state);
      // Applied only when the lookup actually found an application id.
      if (state.applicationId != null) {
        state.setServletApplicationData();
      }

      // Resource attributes are only reported from this method while the application id was
      // missing on entry; the reported flags keep each attribute from being added twice.
      if (AgentOptions.optionEnableResourceAttributesJava) {
        boolean isMethodNodeOpen = !state.filterOrServletEntryPointTracker.wasEnteredBy(serialNo);
        reportResourceAttributes(state, tag.subPath, isMethodNodeOpen);
      }
    }
  }

  /**
   * Adds the response tagging headers if response tagging is enabled and
   * the call is the entry point.
   *
   * @param tag the current {@link TraceTag}
   * @param serialNo the serial number of the method enter call
   * @param responseWrapper wrapper of the original servlet response
   */
  public void FilterOrServletInjectResponseTaggingHeaders(final TraceTag tag, final int serialNo, final ServletResponseWrapperInterface responseWrapper) {
    // Checks the global setting first, then the entry point, so nested calls never add headers.
    if (!ResponseTaggingHeaders.isResponseTaggingEnabled(ServletSensor.get())) {
      return;
    }
    final ServletState state = ServletSensor.getState(tag);
    if(!state.filterOrServletEntryPointTracker.wasEnteredBy(serialNo)) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Skip injecting of response tagging headers (not entry point)"); }
      return;
    }
    // Adapts the response wrapper to the header setter interface; exceptions from setHeader
    // propagate to addResponseTaggingHeaders.
    ResponseTaggingHeaders.addResponseTaggingHeaders(tag, ServletSensor.get(), new DistributedTracingHeaders.HeaderSetter() {

      @Override
      public void setHeader(String key, String value) throws Exception {
        responseWrapper.setHeader(key, value);
      }
    });
  }

  /**
   * Runs only for the entry point of an active request: records the final status, HTTP route, exit
   * attributes and exit attachment, then writes an exception or error node and marks the request
   * as handled.
   */
  public void FilterOrServletExit(
    final TraceTag tag,
    final int serialNo,
    final ServletRequestWrapperInterface requestWrapper,
    final ServletResponseWrapperInterface responseWrapper
  ) {
    final ServletState state = ServletSensor.getState(tag);

    // exit data is only captured by the entry point
    if(!state.filterOrServletEntryPointTracker.wasEnteredBy(serialNo)) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Skip capturing of exit data (not entry point)"); }
      return;
    }

    if(!state.isRequestActive) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "Skip capturing of exit data (no request active)"); }
      return;
    }

    if (DebugFlags.debugServletIntrospectionJava) {
      Logger.logDebug("servlet   ", Padding.INFO, "capturing request " + WebRequestIntrospectionUtil.getUrl(requestWrapper));
    }

    try {
      final int responseCode = responseWrapper.getStatus();
      // -1 means the wrapper could not determine a status, so the value set by the response hooks
      // is kept.
      if (responseCode != -1) {
        if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Status Code: " + responseCode); }
        state.responseStatus = responseCode;
      }
    } catch (Exception e) {
      ServletSensor.get().logException(Logger.LogLevel.INFO, "Internal error", e);
    }

    // get a SubpathData structure for this pure path
    SubPath subPath = tag.subPath;

    // set http route
    if (!AgentOptions.optionDisableHttpRouteCapturing &&
        !StringUtils.isNullOrEmpty(state.httpRouteHolder.getHttpRoute())) {

      // Added as a span attribute on the node only when the holder has a non-empty route.
      final String httpRoute = state.httpRouteHolder.getHttpRoute();
      subPath.addSpanAttributeToNode(new Attribute(HTTP_ROUTE_KEY, httpRoute));

      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.SUCCESS, "Captured '%s' for attribute '%s'.", httpRoute, HTTP_ROUTE_KEY); }
    }

    // capture the configured exit attributes
    WebRequestIntrospectionUtil.captureExitAttributes(tag, requestWrapper, responseWrapper, servletSensor.getConfig());

    // create the exit attachment for the webserver request
    state.createExitAttachment(tag.subPath);

    // check and write exception node
    if(state.innerExceptionOnServletExit != null) {
      // A captured inner exception takes precedence over an error status; otherwise an error node
      // is built from the first setStatus or sendError call with an error code.
      ExceptionAttachmentWriter.writeCapturedException(tag, serialNo, state.innerExceptionOnServletExit, 3);
    } else if (state.responseStatusMethodName != null) {
      // Example message: sendError(404, "Not Found") gives "HTTP 404 Not Found"; setStatus(500)
      // without a message gives "HTTP 500 setStatus called". responseStatus is the final status,
      // which can differ from the first recorded error call.
      final StackTraceElement[] traceElements = findFirstStackTraceLine(state.responseSendErrorStackTrace);
      // use error status code as throwable msg
      final String message = "HTTP " + state.responseStatus + (state.responseSendErrorMessage != null ? " " + state.responseSendErrorMessage : (" " + state.responseStatusMethodName + " called"));

      // if no stack trace was captured no node is written
      if(traceElements != null) {
        // Any method name other than sendError is reported under the setStatus name.
        final String className = SEND_ERROR.equals(state.responseStatusMethodName) ? "javax.servlet.http.HttpServletResponse.sendError" : "javax.servlet.http.HttpServletResponse.setStatus";
        ExceptionAttachmentWriter.writeAttachmentWithoutException(tag, serialNo, className, message, traceElements);
      }
    }

    // Runs for every entry point exit of an active request, whether or not an error node was
    // written.
    UemUtils.checkStateAndCreateUemHealthCheckAttachment(tag, serialNo, requestWrapper, UemSensor.getState(tag));

    // set request attribute to flag, that we already handled that exception
    // we set the attribute for setStatus and sendError
    if (state.responseStatusMethodName != null) {
      // The marker makes isErrorHandlingRequest reject the error page dispatch that follows; it is
      // set only when an error-setting method was recorded, not for every exit.
      try {
        requestWrapper.setAttribute(REQUEST_ATTRIBUTE_SERVLET_EXCEPTION, Boolean.TRUE);
      } catch (Exception e) {
        if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.INFO, "marking request as processed: thrown.class=%s, msg=%s", e.getClass().getName(), e.getMessage()); }
      }
    }
 }



  /**
   * Handles an exception thrown by the filter or servlet method.
   */
  public void FilterOrServletException(final TraceTag tag, final int serialNo, final ServletRequestWrapperInterface requestWrapper, final Throwable throwable) {
    // For the entry point of an active request, closes it with status 500, or 100 for the Jetty
    // retry request type, and marks the request as handled; the UEM health check runs for every
    // call.
    final ServletState state = ServletSensor.getState(tag);
    if (state.filterOrServletEntryPointTracker.wasEnteredBy(serialNo)) {
      if (state.isRequestActive) {
        // Handle 100-Continue
        if (throwable != null && "org.mortbay.jetty.RetryRequest".equals(throwable.getClass().getName())) {
          // The Jetty retry request is treated as 100-Continue instead of a server error.
          state.responseStatus = 100;
        } else {
          // internal error
          state.responseStatus = 500;
        }

        // The exit attachment is written here directly, since the normal exit data capture is not
        // reached for this call.
        state.createExitAttachment(tag.subPath);

        // set request attribute to flag, that we already handled that exception
        try {
          // Marks the request so the error page dispatch for this exception is rejected by
          // isErrorHandlingRequest.
          requestWrapper.setAttribute(REQUEST_ATTRIBUTE_SERVLET_EXCEPTION, Boolean.TRUE);
        } catch (Exception e) {
          if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", "    Ignoring inner exception found on serialNo=%d, thrown.class=%s, msg=%s", serialNo, e.getClass().getName(), e.getMessage()); }
        }
      }
    }

    // Called outside the entry point check, so nested calls also trigger the health check.
    UemUtils.checkStateAndCreateUemHealthCheckAttachment(tag, serialNo, requestWrapper, UemSensor.getState(tag));
  }

  /**
   * Keeps the latest thrown exception for FilterOrServletExit to write; the identity check skips
   * the same exception rethrown through several layers, and excluded class names are never stored.
   */
  public void FilterOrServletCaptureInnerException(final TraceTag tag, final int serialNo, final Throwable thrownException) {
    final ServletState state = ServletSensor.getState(tag);
    if (state != null && state.innerExceptionOnServletExit != thrownException) {
      if (!EXCLUDED_INNER_EXCEPTIONS.contains(thrownException.getClass().getName())) {
        state.innerExceptionOnServletExit = thrownException;
        if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", "    Inner exception found on serialNo=%d, thrown.class=%s", serialNo, thrownException.getClass().getName()); }
      }
    }
  }


  /**
   * When the call that claimed the entry point leaves, the request state is reset and UEM is
   * notified; nested calls only leave without effect.
   */
  public void FilterOrServletAfterMethodExit(
	final TraceTag tag,
    final int serialNo
  ) {
	final ServletState state = ServletSensor.getState(tag);

    if(state.filterOrServletEntryPointTracker.tryToLeave(serialNo)) {
      state.resetState();
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Leaving servlet entry point with serialNo " + serialNo + ": reset state"); }

      // notify UEM about the method exit
      UemUtils.onMethodExit(tag);
    }
  }


  /**
   * Entered a RequestDispatcher include
   */
  public void RequestDispatcherIncludeEnter(final TraceTag tag, final int serial) {
    final ServletState state = ServletSensor.getState(tag);

    // Tracks that a RequestDispatcher include is running so that status changes inside it are
    // ignored.
    state.includeTracker.tryToEnter(serial);
  }

  /**
   * Leaving a RequestDispatcher include
   */
  public void RequestDispatcherIncludeExitOrException(final TraceTag tag, final int serial) {
    final ServletState state = ServletSensor.getState(tag);

    // Must pair with the enter call using the same serial, otherwise isEntered keeps reporting an
    // include.
    state.includeTracker.tryToLeave(serial);
  }

  public void HttpServletResponseSetStatus(Object responseObject, boolean isCommitted, int sc) {
    updateResponseStatusOnTraceTag(SET_STATUS, responseObject, isCommitted, sc, null);
  }

  public void HttpServletResponseSendError(Object responseObject, boolean isCommitted, int sc, String msg) {
    updateResponseStatusOnTraceTag(SEND_ERROR, responseObject, isCommitted, sc, msg);
  }

  /**
   * A redirect is recorded with status 302, and the target is also captured as Location header.
   */
  public void HttpServletResponseSendRedirect(Object responseObject, boolean isCommitted, String location) {
    updateResponseStatusOnTraceTag(SEND_REDIRECT, responseObject, isCommitted, 302, null);
    captureLocationHeader(location, isCommitted);
  }

  /**
   * Header names are compared ignoring case, so both "Location" and "location" are captured.
   */
  public void HttpServletResponseSetHeader(boolean isCommitted, String name, String value) {
    if (StringUtils.isEqualIgnoreCase(name, "Location")) {
      captureLocationHeader(value, isCommitted);
    }
  }

  public void HttpServletResponseAddHeader(boolean isCommitted, String name, String value) {
    if (StringUtils.isEqualIgnoreCase(name, "Location")) {
      captureLocationHeader(value, isCommitted);
    }
  }

  /**
   * Records a status change on the current thread's trace tag, ignoring it when the response is
   * committed, when an include is running, or when the object is not the outermost response.
   * Example: setStatus(404) then sendError(500) gives status 500 but keeps setStatus, its stack
   * and a null message as the error-setting call; setStatus(302) updates the status without
   * recording any error call.
   */
  private static void updateResponseStatusOnTraceTag(String methodName, Object responseObject, boolean isCommitted, int sc, String errorMessage) {
    final TraceTag tag = TraceTagStorage.getTraceTag();
    if (tag == null) { return; }

    if (isCommitted) {
      if (DebugFlags.debugServletIntrospectionJava) Logger.logDebugF("servlet   ", Padding.ABORT, "ignore responseStatus (isCommitted) methodName=%s, sc=%d", methodName, sc);
      return;
    }

    final ServletState state = ServletSensor.getState(tag);
    if (state.includeTracker.isEntered()) {
      if (DebugFlags.debugServletIntrospectionJava) Logger.logDebug("servlet   ", Padding.ABORT, "ignore responseStatus (in include)");
      return;
    }

    if (responseObject == state.outermostServletResponse) {
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebugF("servlet   ", Padding.INFO, "responseStatus=%d, response=%s", sc, Reflection.getObjectId(responseObject));
      }
      state.responseStatus = sc;

      // record first error setting method name
      if (state.responseStatusMethodName == null && (SEND_ERROR.equals(methodName) || (sc >= 400 && sc < 600))) {
        state.responseStatusMethodName = methodName;
        // Captured now, while the application frames that caused the error are still on the stack;
        // findFirstStackTraceLine trims it at exit.
        state.responseSendErrorStackTrace = Thread.currentThread().getStackTrace();
        state.responseSendErrorMessage = errorMessage;
      }
    }
  }

  /**
   * Stores the last Location value set before the response is committed; a later value overwrites
   * an earlier one.
   */
  private static void captureLocationHeader(String locationResponseHeader, boolean isCommitted) {
    final TraceTag tag = TraceTagStorage.getTraceTag();

    if (tag == null) {
      return;
    }

    if (isCommitted) {
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebugF("servlet   ", Padding.ABORT, "ignore location-header (isCommitted, value: '%s')", locationResponseHeader);
      }
      return;
    }

    final ServletState state = ServletSensor.getState(tag);
    state.locationResponseHeader = locationResponseHeader;
  }

  /**
   * Returns the stack from the first frame that is neither agent code nor a sendError or setStatus
   * frame. Example: [getStackTrace, AgentHook, Response.sendError, App.handle, ...] starts at
   * App.handle. Index 0 is always skipped; if no frame qualifies, the whole array is returned.
   */
  private static StackTraceElement[] findFirstStackTraceLine(final StackTraceElement[] responseSendErrorStackTrace) {
    if (responseSendErrorStackTrace == null) {
      return null;
    }

    // find first line that is not part of Agent code
    for (int i = 1; i < responseSendErrorStackTrace.length; i++) {
      if (Agent.isAgentClass(responseSendErrorStackTrace[i].getClassName())) {
        continue;
      }

      if (responseSendErrorStackTrace[i].getMethodName().equals(SEND_ERROR) || responseSendErrorStackTrace[i].getMethodName().equals(SET_STATUS)) {
        // the error setting method itself - skip that line
        continue;
      }

      // Copies the tail from index i so the error node starts at the application caller.
      StackTraceElement[] result = new StackTraceElement[responseSendErrorStackTrace.length - i];
      System.arraycopy(responseSendErrorStackTrace, i, result, 0, result.length);
      return result;
    }

    // nothing found then take the complete stack
    return responseSendErrorStackTrace;
  }


  /**
   * The whole handler can be switched off by a debug flag; otherwise it delegates with the raw tag
   * object and sensor flags.
   */
  public void JspPageContextHandleException(long sensors, Object tagO, Throwable throwable) {
    if (DebugFlags.debugDisableJspPageContextTracingJava) {
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebug("servlet   ", Padding.ABORT, "Tracing of javax.servlet.jsp.PageContext.handlePageException disabled");
      }
      return;
    }

    ServletIntrospectionWrapper.doJspPageContextHandleException(sensors, tagO, throwable);
  }

  /**
   * Stores the JSP page exception as the inner exception, unless it is null or the same object
   * already stored.
   */
  public void doJspPageContextHandleException(TraceTag tag, Throwable throwable) {
    ServletState state = ServletSensor.getState(tag);
    if (state != null && throwable != null && state.innerExceptionOnServletExit != throwable) {
      state.innerExceptionOnServletExit = throwable;
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebugF("servlet   ", "  + JspPagenContextHandleExcpetion handlePageException throwable.class=%s", throwable.getClass().getName());
      }
    }
  }

  /**
   * Same as the JSP handler: an exception handled by the Spring dispatcher becomes the inner
   * exception written at exit.
   */
  public void SpringDispatcherServletProcessHandlerException(TraceTag tag, Exception exception) {
    ServletState state = ServletSensor.getState(tag);
    if (state != null && exception != null && state.innerExceptionOnServletExit != exception) {
      state.innerExceptionOnServletExit = exception;
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebugF("servlet   " , "  + DispatcherServlet#processHandlerException exception.class=%s", exception.getClass().getName());
      }
    }
  }

  /**
   * Stores the written response's status for its connection so MuleProcessRequest, which holds the
   * trace tag, can pick it up; a null status leaves any earlier value in place.
   */
  public void MuleWriteResponse(Object httpServerConnection, Object httpResponse) {
    Integer statusCode = MuleRequestWrapper.muleReflectionInvoker.invokeGetter(Integer.class, httpResponse, "getStatusCode");
    if (statusCode != null) {
      synchronized (muleConnections) {
        muleConnections.put(httpServerConnection, statusCode);
      }
    }
  }

  /**
   * Copies the status stored for this connection, if any, into the request state; the map entry is
   * kept.
   */
  public void MuleProcessRequest(TraceTag tag, Object httpServerConnection) {
    ServletState state = ServletSensor.getState(tag);
    if (state != null) {
      final Integer responseCode;
      synchronized (muleConnections) {
        responseCode = muleConnections.get(httpServerConnection);
      }

      if (responseCode != null) {
        state.responseStatus = responseCode;
      }
    }
  }

  public void UndertowResourceHandlerResponseCode(TraceTag tag, Object httpServerExchange) {
    // The status is read reflectively from the exchange and overwrites the state's status
    // unconditionally.
    int statusCode = UndertowResourceHandlerRequestWrapper.reflectionInvoker.invokeGetter(int.class, httpServerExchange, "getResponseCode");
    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Status Code: " + statusCode); }

    ServletState state = ServletSensor.getState(tag);
    state.responseStatus = statusCode;
  }

  /**
   * Returns OFF while the exchange is still on Undertow's I/O thread, so a path is created only
   * once it is handled on a worker thread.
   */
  public IntrospectionResult CamelUndertowConsumerHandle(Object httpServerExchange) {
    // no PurePath is created while still on the I/O thread
    boolean isInIoThread = UndertowResourceHandlerRequestWrapper.reflectionInvoker.invokeGetter(boolean.class, httpServerExchange, "isInIoThread");
    if(isInIoThread) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "will not create path for Camel-Undertow connector. Still on I/O thread"); }
      return IntrospectionResult.OFF;
    }

    return IntrospectionResult.ON;
  }

  public void WebMethodsHttpHandlerCaptureResponseCode(TraceTag tag, Object protocolState) {
    // Reads the response code reflectively and overwrites the state's status, like the Undertow
    // handler.
    int statusCode = ServletSensor.get().getReflectiveInvoker().invokeGetter(int.class, protocolState, "getResponseCode");
    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.INFO, "Status Code: " + statusCode); }

    ServletState state = ServletSensor.getState(tag);
    state.responseStatus = statusCode;
  }

  /**
   * Registers a Spring-delegated filter with the Spring application data as deployment info; the
   * Spring application id stands in for the servlet context name, so the same null and
   * "application" rules of registerFilter apply to it.
   */
  public void SpringDelegatingFilterInitDelegate(Object filter, Object webApplicationContext) {
    if(filter == null || webApplicationContext == null) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.ABORT, "filter (%s) or webApplicationContext (%s) is null", Reflection.getObjectId(filter), Reflection.getObjectId(webApplicationContext)); }
      return;
    }

    final Object servletContext = Reflection.getPropertyValue(filter, "getServletContext");
    if (servletContext == null) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.ABORT, "class %s servletContext is null", filter.getClass().getName()); }
      return;
    }
    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.INFO, "servlet context class %s", Reflection.getObjectId(servletContext)); }
    if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.INFO, "spring web application context class %s", Reflection.getObjectId(webApplicationContext)); }

    // Without Spring application data nothing is registered for this filter.
    final WebRequestIntrospectionUtil.SpringApplicationData applicationData = WebRequestIntrospectionUtil.readSpringApplicationDataFromWebApplicationContext(webApplicationContext);
    if(applicationData == null) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebug("servlet   ", Padding.ABORT, "could not read spring application data from web application context"); }
      return;
    }

    final String servletContextName = applicationData.applicationId;

    final String contextPath = (String)Reflection.getPropertyValue(servletContext, "getContextPath");
    final String virtualServerName = ReflectiveServletWrapper.getVirtualServerName(servletContext);

    registerFilter(filter, servletContextName, contextPath, virtualServerName, applicationData.springApplicationName);
  }


  /**
   * Exceptions from instrumented code are only logged, with stack trace, when servlet debugging is
   * on; otherwise they are dropped.
   */
  public void ExceptionInInstrumentedCode(Exception ex) {
    if (DebugFlags.debugServletIntrospectionJava) {
      Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "servlet   ", "Caught exception in instrumented code", ex);
    }
  }

  
  /**
   * Reports each of the four resource attributes at most once per state, using the state's
   * reported flags; calling it again later adds only values that were missing before.
   */
  private static void reportResourceAttributes(ServletState state, SubPath subPath, final boolean addToCurrentNode) {
    if (addResourceAttribute(subPath, "servlet.context.name", state.applicationId, state.hasReportedRAApplicationId, addToCurrentNode)) {
      state.hasReportedRAApplicationId = true;
    }
    
    if (addResourceAttribute(subPath, "servlet.context.path", state.contextRoot, state.hasReportedRAContextRoot, addToCurrentNode)) {
      state.hasReportedRAContextRoot = true;
    }
    
    if (addResourceAttribute(subPath, "http.server_name", state.serverName, state.hasReportedRAServerName, addToCurrentNode)) {
      state.hasReportedRAServerName = true;
    }

    if (addResourceAttribute(subPath, "spring.application.name", state.springApplicationName, state.hasReportedRASpringApplicationName, addToCurrentNode)) {
      state.hasReportedRASpringApplicationName = true;
    }

  }

  /**
   * Adds the attribute and returns true only for a non-empty value not yet reported; the caller
   * sets the matching reported flag on true.
   */
  private static boolean addResourceAttribute(SubPath subPath, String raKey, String raValue, boolean wasAlreadyReported, final boolean addToCurrentNode) {
    if (raValue != null && raValue.length() > 0 && !wasAlreadyReported) {
      if(DebugFlags.debugServletIntrospectionJava) { Logger.logDebugF("servlet   ", Padding.INFO, "Add resource attribute %s = %s (adding to current node: %b)", raKey, raValue, addToCurrentNode); }
      
      subPath.addResourceAttributeToNode(new Attribute(raKey, raValue), addToCurrentNode);
      return true;
    } else {
      if(DebugFlags.debugServletIntrospectionJava) { 
        String reasonForSkip = wasAlreadyReported ? "was already reported" : "is null"; 
        Logger.logDebugF("servlet   ", Padding.INFO, "Skip reporting resource attribute %s, as it %s", raKey, reasonForSkip);
      }
      return false;
    }
  }

}
