/*
 * Per-request UEM state: request and response ids, RUM sensor behavior, a StateCookie, the
 * detected application and the context path, plus mutable flags that request handling sets along
 * the way. The header-based constructor parses the application header once for both ids. It also
 * ORs the states of matching header rules into a behavior, builds the StateCookie from the
 * configured format and name, and detects the application, via the referrer for special requests.
 * The direct constructor takes ids and behavior as given, with a default StateCookie and context
 * path "/". fromRequest delegates lookup or creation to ServletRequestWrapperUtils.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletRequestSuppliers;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookie;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.Supplier;

public class UemAttribute {

  public static final String KEY = "com.dynatrace.oneagent.sensors.uem";
  public final int requestId;
  public final int responseId;
  /** flag that remember if a special request was handled, this info is needed later */
  public boolean specialRequestHandled = false;
  /**
   * randomly calculated percentage flag (session state cookie injection): was injection desired? is
   * set to null if not calculated
   */
  public InjectionResult injectBasedOnPercentage = null;
  /** was stateCookie injected, or was the cookie update required? */
  public boolean stateCookieAdded = false;

  public String topPrivateDomain;

  public RequestURL requestURL;

  /**
   * Shared Reference read by the health-check attachment to report whether injection happened.
   */
  public final Reference<Boolean> didInject = new Reference<>(false);
  public boolean isSSI = false;

  public int gzipFilterDepth = -1;
  public InjectionBehavior injectionBehavior = null;

  public final Reference<Boolean> requestRejectedByUriRules = new Reference<>(false);

  /**
   * ORed with the behavior's health-check flag in isHealthCheck.
   */
  public boolean isHealthCheckByApplication;
  /** have lazy init */
  private HealthCheckInfo healthCheckInfo;

  public final RUMSensorBehavior rumSensorBehavior;

  /**
   * The reference is final, but its content changes through consolidateState and
   * getOrGenerateSessionId.
   */
  private final StateCookie stateCookie;

  private final DetectedApplication detectedApplication;
  public String currentServletOrFilterFQN;
  public String forwardUri = null;
  private final String contextPath;

  /**
   * Starts null, while the other Reference flags start false, so a null value stays
   * distinguishable from an explicit false.
   */
  public final Reference<Boolean> pathBlocked = new Reference<>(null);

  public UemAttribute(
      ServletRequestWrapperInterface request, UemConfiguration uemConfig, boolean logDebug) {
    this(
        request,
        ServletRequestSuppliers.getSchemeSupplier(request),
        ServletRequestSuppliers.getServerPortSupplier(request),
        ServletRequestSuppliers.getContextPathSupplier(request),
        RequestURL.fromRequest(request, logDebug),
        uemConfig,
        logDebug);
  }

  /**
   * requestURL is assigned first because getRequestID and detectApplication both read it. The one
   * parsed application header feeds both id fields; getRequestID and getResponseID accept it being
   * null.
   */
  public UemAttribute(
      HeaderGetter headers,
      Supplier<String> schemeSupplier,
      Supplier<Integer> serverPortSupplier,
      Supplier<String> contextPathSupplier,
      RequestURL requestURL,
      UemConfiguration uemConfig,
      boolean logDebug) {
    this.requestURL = requestURL;
    ApplicationHeader applicationHeader = ApplicationHeader.fromHeaders(headers, uemConfig, logDebug);
    requestId = getRequestID(applicationHeader,this.requestURL);
    responseId = getResponseID(applicationHeader);
    rumSensorBehavior = determineBehavior(headers, uemConfig, logDebug);
    stateCookie = new StateCookie(uemConfig.getSessionStateFormat(), uemConfig.getSessionCookieName());
    detectedApplication =
        detectApplication(headers, schemeSupplier, serverPortSupplier, this.requestURL, uemConfig, logDebug);
    contextPath = ServletRequestWrapperUtils.getContextPath(contextPathSupplier, requestURL, logDebug);
  }

  public UemAttribute(int requestId, int responseId, RUMSensorBehavior rumSensorBehavior) {
    this(requestId, responseId,rumSensorBehavior, null, null);
  }

  /**
   * getApplication dereferences detectedApplication, so that call needs a non-null value here.
   */
  public UemAttribute(
      int requestId,
      int responseId,
      RUMSensorBehavior rumSensorBehavior,
      DetectedApplication detectedApplication,
      RequestURL requestURL) {
    this.requestId = requestId;
    this.responseId = responseId;
    this.rumSensorBehavior = rumSensorBehavior;

    this.stateCookie = new StateCookie();
    this.detectedApplication = detectedApplication;
    this.requestURL = requestURL;
    this.contextPath = "/";
  }

  /**
   * Resets only these four handling flags. The ids, injection references, behavior and StateCookie
   * keep their values.
   */
  public void clearProperties() {
    specialRequestHandled = false;
    injectBasedOnPercentage = null;
    stateCookieAdded = false;
    topPrivateDomain = null;
  }

  private static DetectedApplication detectApplication(
      HeaderGetter headers,
      Supplier<String> schemeSupplier,
      Supplier<Integer> serverPortSupplier,
      RequestURL requestURL,
      UemConfiguration uemConfig,
      boolean logDebug) {
    // The full URL string decides whether the request is special, which switches detection to the
    // referrer.
    if (uemConfig.isSpecialRequest(requestURL.toString())) {
      return DetectedApplication.findApplicationConfigurationViaReferrer(headers, requestURL, uemConfig, logDebug);
    } else {
      return DetectedApplication.findApplicationConfiguration(headers, schemeSupplier, serverPortSupplier, requestURL, uemConfig, logDebug);
    }
  }

  /**
   * Generates a UUID only when the StateCookie session is null or empty. Because it stores the new
   * id in the StateCookie, repeated calls return the same session.
   */
  public String getOrGenerateSessionId(boolean debug) {
    if (!StringUtils.isNullOrEmpty(stateCookie.getSession())) {
      if (debug) {
        Logger.logDebugF(
            "uem       ",
            "Reusing sessionId from request attribute: %s",
            stateCookie.getSession());
      }
    } else {
      stateCookie.setSession(UemSessionGenerator.generateRandomUUID());
      if (debug) {
        Logger.logDebugF("uem       ", "created new sessionId '%s'", stateCookie.getSession());
      }
    }
    return stateCookie.getSession();
  }

  private static int getRequestID(ApplicationHeader applicationHeader, RequestURL requestURL) {
    if (applicationHeader != null && applicationHeader.hasRequestId()) {
      return applicationHeader.getRequestId();
    }

    // Without header ids, the id is a 31-based hash of path then query, so identical URLs share an
    // id. For example, path "/a" with no query gives 31*(31+1554)+0 = 49135, with int overflow
    // wrapping for long strings. requestURL must be non-null here.
    String query = requestURL.getQueryString();
    String uri = requestURL.getPath();
    final int prime = 31;
    int result = 1;
    result = prime * result + ((uri == null) ? 0 : uri.hashCode());
    result = prime * result + ((query == null) ? 0 : query.hashCode());
    return result;
  }

  private static int getResponseID(ApplicationHeader applicationHeader) {
    if (applicationHeader != null && applicationHeader.hasResponseId()) {
      return applicationHeader.getResponseId();
    } else {
      // Without a header value, each attribute gets a random response id, even for identical URLs.
      return UemSessionGenerator.createRandomResponseID();
    }
  }
  
  /**
   * Falls back to Automatic when no injection behavior or rule has been set.
   */
  public SerializationConstants.InjectionUriSpecificRule getInjectionRule() {
    if (injectionBehavior != null && injectionBehavior.rule != null) {
      return injectionBehavior.rule;
    } else {
      return SerializationConstants.InjectionUriSpecificRule.Automatic;
    }
  }

  public RUMSensorBehavior getBehavior() {
    return rumSensorBehavior;
  }

  /**
   * Created on first call using isHealthCheck() at that moment. A later change to
   * isHealthCheckByApplication does not affect an instance already built.
   */
  public HealthCheckInfo healthCheckInfo() {
    if (healthCheckInfo == null) {
      healthCheckInfo = new HealthCheckInfo(UemIntrospectionHelper.isDebug(), isHealthCheck());
    }
    return healthCheckInfo;
  }

  public boolean isHealthCheck() {
    return getBehavior().enablesHealthCheck() || isHealthCheckByApplication;
  }

  private static RUMSensorBehavior determineBehavior(
      HeaderGetter headers, UemConfiguration uemConfig, boolean debug) {
    if (debug) {
      Logger.logDebug("uem       ", "UemServletRequestWrapperImpl.determineBehavior");
    }
    // Starts from the DEFAULT bits, and each matching rule ORs its state in, so behaviors
    // accumulate. With several disabling rules, the header name kept is the one from the last
    // match.
    int rumSensorBehavior = RUMSensorBehavior.DEFAULT.getState();

    String requestHeaderDisablingRUM = null;

    // A null rule list leaves the behavior at DEFAULT with no disabling header.
    if (uemConfig.requestHeaderRules != null) {
      for (RequestHeaderRule rule : uemConfig.requestHeaderRules) {
        if (rule.match(headers, debug)) {
          if (debug) {
            Logger.logDebug(
                "uem       ", "special behavior detected for given request detected: " + rule.getBehavior());
          }
          if (rule.getBehavior().disablesAllRUM()) {
            requestHeaderDisablingRUM = rule.getRequestHeaderName();
          }

          rumSensorBehavior |= rule.getBehavior().getState();
        }
      }
    }

    RUMSensorBehavior ret = new RUMSensorBehavior(rumSensorBehavior, requestHeaderDisablingRUM);
    if (debug) {
      Logger.logDebugF("uem       ", "RUMSensorBehavior for current request: '%s'", ret);
    }
    return ret;
  }

  /**
   * Compares the attribute's toString form with the stored value. Returns true only when the
   * stored forward URI actually changes; a null argument or an equal value leaves it untouched and
   * returns false.
   */
  public boolean updateForwardUri(Object forwardUriAttribute, boolean logDebug) {
    if (forwardUriAttribute == null) {
      return false;
    }

    String forwardUriAttributeValue = forwardUriAttribute.toString();
    if (StringUtils.isEqual(forwardUri, forwardUriAttributeValue)) {
      return false;
    }

    if (logDebug) {
      Logger.logDebugF(
          "uem       ", "forward uri updated from '%s' to '%s", forwardUri, forwardUriAttributeValue);
    }
    forwardUri = forwardUriAttributeValue;

    return true;
  }
  
  public DetectedApplication getDetectedApplication() {
    return detectedApplication;
  }
  
  public ApplicationConfiguration getApplication() {
    return getDetectedApplication().getApplicationConfiguration();
  }
  
  public StateCookie getStateCookie() {
    return stateCookie;
  }

  /**
   * Uses the configuration from the UemConfigurationManager singleton.
   */
  public static UemAttribute fromRequest(ServletRequestWrapperInterface request, boolean logDebug) {
    return fromRequest(request, UemConfigurationManager.instance().getUemConfiguration(), logDebug);
  }

  public static UemAttribute fromRequest(
      ServletRequestWrapperInterface request, UemConfiguration uemConfig, boolean logDebug) {
    return ServletRequestWrapperUtils.getUemAttribute(request, uemConfig, logDebug);
  }

  public String getContextPath() {
    return contextPath;
  }
}
