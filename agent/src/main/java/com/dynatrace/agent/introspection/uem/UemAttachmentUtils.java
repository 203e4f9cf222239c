/*
 * Static helpers that add UEM node attachments to a TraceTag's subPath under a given serial
 * number. There are three kinds: an application attachment whose content is decided by the
 * request's DetectedApplication, a web-request attachment, and a health-check attachment. The
 * web-request path runs in order: gate checks; reading of cookies and the referrer;
 * consolidateState, which fills the request's shared StateCookie before it is serialized;
 * overrides from a valid correlation header; and a final emptiness check before writing. Both
 * attachment writers enable fast access on the builder and undo it in a finally block.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestCapturedInfo;
import com.dynatrace.agent.introspection.uem.apiobjects.UemRequest;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.statecookie.ApplicationSessionState;
import com.dynatrace.agent.introspection.uem.statecookie.StateCookieSerializationPurpose;
import com.dynatrace.agent.util.StringUtils;

public final class UemAttachmentUtils {
  private UemAttachmentUtils() {}

  /**
   * Lets the detected application of the request add its application attachment to the traceTag.
   */
  public static void createApplicationAttachment(
      TraceTag traceTag,
      int serialNo,
      WebRequestCapturedInfo capturedInfo,
      UemRequest uemRequest) {

    UemAttribute attr = uemRequest.getUemAttribute();
    DetectedApplication app = attr.getDetectedApplication();
    // This method only passes along the request's behavior and debug flag; the detected
    // application chooses what the attachment contains.
    app.createApplicationAttachment(
        traceTag, serialNo, capturedInfo, attr.getBehavior(), uemRequest.isDebug());
  }

  /**
   * Returns without writing in three cases: injection is off and there is no state cookie; the
   * request is OPTIONS or its behavior disables all RUM; or session state, page context and
   * referrer all end up null or empty.
   */
  public static void createUemWebRequestAttachment(
      TraceTag traceTag, int serialNo, int serverId, UemRequest uemRequest) {
    ApplicationConfiguration application = uemRequest.getUemAttribute().getApplication();

    // Both conditions must hold to skip. A request that carries a state cookie is still recorded
    // when injection is disabled for its application.
    if (!application.injectJavaScriptAgent
        && StringUtils.isNullOrEmpty(uemRequest.getStateCookie())) {
      if (uemRequest.isDebug()) {
        Logger.logDebugF(
            "uem       ",
            "Will not create UemWebRequestAttachment. injection is disabled for application '%s' and no stateCookie is present.",
            application.getApplicationId());
      }
      return;
    }

    // disablesAllRUM comes from the header-rule bits ORed together in
    // UemAttribute.determineBehavior, so one matching rule is enough to suppress the attachment.
    if (uemRequest.getRequestMethod() == RequestMethod.OPTIONS
        || uemRequest.getUemAttribute().getBehavior().disablesAllRUM()) {
      if (uemRequest.isDebug()) {
        Logger.logDebugF(
            "uem       ",
            "Will not create UemWebRequestAttachment. requestWrapper: %s, requestMethod: %s, user agent disables RUM: %b",
            uemRequest,
            uemRequest.getRequestMethod(),
            uemRequest.getUemAttribute().getBehavior().disablesAllRUM());
      }
      return;
    }

    String pageContextCookie = uemRequest.getPageContext(false);
    String visitID = UemUtils.parseVisitId(pageContextCookie);
    // Visit id is parsed from the page context cookie. Visitor is the raw "rxVisitor" cookie and
    // stays null when that cookie is absent.
    String visitor = uemRequest.getRequestCookies().get("rxVisitor");

    Referrer referrer =
        Referrer.fromHeaders(uemRequest, uemRequest.getUemConfiguration(), uemRequest.isDebug());
    // Referrer.fromHeaders may give null, so referrerString is null in that case and later counts
    // as empty in the write check.
    String referrerString = referrer == null ? null : referrer.toString();

    // Must run before serialize: it copies the cookie value and mobile ADK into the StateCookie
    // and sets the session id. Without it, the serialized state would lack them.
    consolidateState(serverId, uemRequest, application, uemRequest.isDebug());
    String stateCookieForServer =
        uemRequest
            .getUemAttribute()
            .getStateCookie()
            .serialize(StateCookieSerializationPurpose.ATTACHMENT);

    // we need to get missing info, if x-dtc correlation header is added
    if (uemRequest.getCorrelationHeader().isValid()) {
      if (uemRequest.isDebug()) {
        Logger.logDebugF(
            "uem       ",
            "found correlation header '%s' with value '%s' on request. Will read UemWebRequestAttachment details from there.",
            "x-dtc",
            uemRequest.getRequestHeader("x-dtc"));
      }
      // Header values win when firstNonEmpty finds them non-empty; otherwise the locally derived
      // value stays. For example, an empty session state in the header and a serialized cookie
      // "abc" keep "abc".
      stateCookieForServer =
          StringUtils.firstNonEmpty(
              uemRequest
                  .getCorrelationHeader()
                  .getSessionStateForAttachment(
                      uemRequest.getUemConfiguration(), uemRequest.getMobileAdk()),
              stateCookieForServer);
      visitor =
          StringUtils.firstNonEmpty(uemRequest.getCorrelationHeader().getVisitorId(), visitor);
      referrerString =
          StringUtils.firstNonEmpty(uemRequest.getCorrelationHeader().getReferrer(), referrerString);
    }

    if (uemRequest.isDebug()) {
      Logger.logDebugF(
          "uem       ",
          "UemWebrequestAttachmentBuilder.fillAttachment(...) pageContextCookie: %s, visitID: %s, visitor: %s, referrer: %s, sessionId: %s, requestId: %d, responseId: %d",
          pageContextCookie,
          visitID,
          visitor,
          referrerString,
          stateCookieForServer,
          uemRequest.getUemAttribute().requestId,
          uemRequest.getUemAttribute().responseId);
    }

    // Visit id, visitor and the ids alone never justify an attachment. At least one of session
    // state, page context or referrer has to be non-empty.
    if (StringUtils.isNullOrEmpty(stateCookieForServer)
        && StringUtils.isNullOrEmpty(pageContextCookie)
        && StringUtils.isNullOrEmpty(referrerString)) {

      if (uemRequest.isDebug()) {
        Logger.logDebug(
            "uem       ", "UemWebrequestAttachmentBuilder - did not write UemWebRequestAttachment");
      }
      return;
    }

    AttachmentBuilder attachmentBuilder =
        traceTag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_UEM_WEBREQUEST_ID);
    // Paired with disableFastAccess in the finally block, so the builder leaves fast-access mode
    // even if a setter throws.
    attachmentBuilder.enableFastAccess();
    try {
      if (DebugFlags.debugServletIntrospectionJava || uemRequest.isDebug()) {
        Logger.logDebug("servlet   ", Logger.Padding.SUCCESS, "Adding UemWebRequestAttachment");
      }
      if (uemRequest.isDebug()) {
        Logger.logDebugF(
          "uem       ",
          "created attachmentBuilder for UemWebRequestAttachment. isValidAndNotIgnored: %b",
          attachmentBuilder.isValidAndNotIgnored());
      }
      // The same configured limit truncates every string field of this attachment.
      int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
      attachmentBuilder.setString(
              AttachmentConstants.UEMWEBREQUEST_SESSION_COOKIE, stateCookieForServer, stringLimit);
      attachmentBuilder.setString(AttachmentConstants.UEMWEBREQUEST_PAGE_CONTEXT_COOKIE, pageContextCookie, stringLimit);
      attachmentBuilder.setString(AttachmentConstants.UEMWEBREQUEST_REFERRER, referrerString, stringLimit);
      attachmentBuilder.setInt(
          AttachmentConstants.UEMWEBREQUEST_REQUEST_ID, uemRequest.getUemAttribute().requestId);
      attachmentBuilder.setInt(AttachmentConstants.UEMWEBREQUEST_RESPONSE_ID, uemRequest.getUemAttribute().responseId);
      attachmentBuilder.setString(AttachmentConstants.UEMWEBREQUEST_VISIT_ID, visitID, stringLimit);
      attachmentBuilder.setCachedString(AttachmentConstants.UEMWEBREQUEST_VISITOR, visitor, stringLimit);
      
      if (uemRequest.isDebug()) {
        Logger.logDebug(
            "uem       ",
            "UemWebrequestAttachmentBuilder - successfully created UemWebRequestAttachment");
      }
    } finally {
      attachmentBuilder.disableFastAccess();
    }
  }

  /**
   * Mutates the StateCookie held by the request's UemAttribute in a fixed order: raw cookie value,
   * mobile ADK, session id, then percentage and resource-capturing preparation. Each step sees the
   * state the earlier ones set.
   */
  private static void consolidateState(
      int serverId,
      UemRequest uemRequest,
      ApplicationConfiguration applicationConfiguration,
      boolean logDebug) {

    if (logDebug) {
      Logger.logDebug(
          "uem       ", "UemAttachmentUtils.consolidateState - stateCookie session is not available");
    }

    String stateCookieString = uemRequest.getStateCookie();
    // The raw cookie value is only applied while the StateCookie has no session. State already
    // present on the attribute is not overwritten by the cookie.
    if (!StringUtils.isNullOrEmpty(stateCookieString)
        && !uemRequest.getUemAttribute().getStateCookie().hasAnySession()) {
      uemRequest.getUemAttribute().getStateCookie().setCookieValue(stateCookieString);
      if (logDebug) {
        Logger.logDebugF(
            "uem       ",
            "UemAttachmentUtils.consolidateState - using cookieValue '%s' for stateCookie",
            stateCookieString);
      }
    }

    MobileAdk mobileAdk = uemRequest.getMobileAdk();
    // A missing or invalid mobile ADK leaves the StateCookie untouched.
    if (mobileAdk != null && mobileAdk.isValid()) {
      uemRequest.getUemAttribute().getStateCookie().setMobileAdk(mobileAdk);
      if (logDebug) {
        Logger.logDebugF(
            "uem       ",
            "UemAttachmentUtils.consolidateState - using mobileAdk '%s' for stateCookie",
            mobileAdk);
      }
    }

    // Runs after the cookie value and ADK are applied, so session id handling sees the state they
    // set.
    UemUtils.generateAndSetSessionId(uemRequest, serverId, logDebug);

    ApplicationSessionState appState =
        uemRequest.getUemAttribute().getStateCookie().getApplicationInfo(applicationConfiguration, logDebug);
    // Only NEW and ALLOWED sessions get percentage and resource-capturing preparation; any other
    // state leaves the cookie as consolidated so far.
    if (appState == ApplicationSessionState.NEW || appState == ApplicationSessionState.ALLOWED) {
      uemRequest
          .getUemAttribute()
          .getStateCookie()
          .prepareForPercentage(uemRequest.getUemConfiguration(), applicationConfiguration, logDebug);

      String applicationId =
          (applicationConfiguration == null ? null : applicationConfiguration.getApplicationId());
      uemRequest
          .getUemAttribute()
          .getStateCookie()
          .prepareForResourceCapturing(uemRequest.getUemConfiguration(), applicationId, logDebug);
    }
  }

  /**
   * Unlike the web-request attachment, this one is created without any gate. It records the cookie
   * domain, the application id when known, the injected flag, the injection log when nothing was
   * injected, and a failure reason when one applies.
   */
  public static void createUemHealthCheckAttachment(
      TraceTag traceTag, int serialNo, UemServletRequestWrapperInterface uemRequest) {
    AttachmentBuilder attachmentBuilder =
        traceTag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_UEM_HEALTHCHECK);
    ApplicationConfiguration application = uemRequest.getUemAttribute().getApplication();
    attachmentBuilder.enableFastAccess();
    try {
      if (DebugFlags.debugServletIntrospectionJava) {
        Logger.logDebug("servlet   ", Logger.Padding.SUCCESS, "Adding UemHealthCheckAttachment");
      }

      if (uemRequest.isDebug()) {
        Logger.logDebugF(
            "uem       ",
            "created attachmentBuilder for UemHealthCheckAttachment. isValidAndNotIgnored: %b",
            attachmentBuilder.isValidAndNotIgnored());
      }

      HealthCheckInfo healthCheckInfo = uemRequest.getUemAttribute().healthCheckInfo();
      // didInject is the shared Reference on the attribute, so this reads whatever injection
      // handling set before this call.
      boolean didInject = uemRequest.getUemAttribute().didInject.get();

      int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
      String domain =
          UemUtils.getDomain(
              uemRequest,
              application,
              uemRequest.getUemAttribute(),
              uemRequest.getUemAttribute().requestURL,
              uemRequest.isDebug());
      attachmentBuilder.setCachedString(AttachmentConstants.UEMHEALTHCHECK_COOKIEDOMAIN, domain, stringLimit);
      String applicationId = (application != null ? application.getApplicationId() : null);
      if (applicationId != null) {
        attachmentBuilder.setCachedString(AttachmentConstants.UEMHEALTHCHECK_APPLICATIONID, applicationId, stringLimit);
      }
      attachmentBuilder.setBool(AttachmentConstants.UEMHEALTHCHECK_ISINJECTED, didInject);
      // The injection details log is only attached when injection did not happen.
      if (!didInject) {
        attachmentBuilder.setCachedString(
            AttachmentConstants.UEMHEALTHCHECK_INJECTIONDETAILSLOG, healthCheckInfo.getHealthCheckLog(), stringLimit);
      }

      HealthCheckResult res =
          getHealthCheckResult(healthCheckInfo, uemRequest.getUemAttribute().requestURL);
      // Results whose proto number is zero or negative add no failure-reason field.
      if (res.getProtoNr() > 0) {
        attachmentBuilder.setInt(AttachmentConstants.UEMHEALTHCHECK_INJECTIONFAILUREREASON, res.getProtoNr());
      }

      if (uemRequest.isDebug()) {
        Logger.logDebugF(
            "uem       ",
            "successfully created UemHealthCheckAttachment" + "(didInject: %b" + ", domain: %s, application: %s, result: %s",
            didInject,
            domain,
            applicationId,
            res);
      }
    } finally {
      attachmentBuilder.disableFastAccess();
    }
  }

  /**
   * The path check is case-insensitive, so "/static/FAVICON.ICO" also gives NO_HTML. Otherwise the
   * stored result is used, with OK when none was recorded; info must be non-null on that path.
   */
  private static HealthCheckResult getHealthCheckResult(HealthCheckInfo info, RequestURL requestURL) {
    // Favicon.ico is not a valid URI for injection, so it is always reported as NO_HTML.
    if (requestURL != null
        && !StringUtils.isNullOrEmpty(requestURL.getPath())
        && requestURL.getPath().toLowerCase().endsWith("favicon.ico")) {
      return HealthCheckResult.NO_HTML;
    }
    return info.getHealthCheckResult() == null ? HealthCheckResult.OK : info.getHealthCheckResult();
  }
}
