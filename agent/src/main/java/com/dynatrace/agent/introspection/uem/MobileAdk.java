/*
 * Parses a value of the form visitor_session_app_m into three parts and exposes them. Any value
 * that fails a check yields the shared INVALID instance, whose fields are all null, so isValid is
 * false. parse checks the suffix and the token count. It also checks that the visitor and session
 * tokens are integers once hyphens are removed, and it URL-decodes the app token.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.PrimitiveUtils;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;

import java.io.UnsupportedEncodingException;

public class MobileAdk {
  private static final MobileAdk INVALID = new MobileAdk(null, null, null);
  
  final String mobileVisitor;
  
  final String mobileSession;
  
  final String mobileApp;
  
  private MobileAdk(final String mobileVisitor, final String mobileSession, final String mobileApp) {
    this.mobileVisitor = mobileVisitor;
    this.mobileSession = mobileSession;
    this.mobileApp = mobileApp;
  }
  
  /**
   * @return the mobileVisitor
   */
  public String getMobileVisitor() {
    return mobileVisitor;
  }
  
  /**
   * @return the mobileSession
   */
  public String getMobileSession() {
    return mobileSession;
  }
  
  /**
   * @return the mobileApp
   */
  public String getMobileApp() {
    return mobileApp;
  }
  
  /**
   * True only when all three parts are set; INVALID, returned by parse on every failure, has all
   * three null.
   */
  public boolean isValid() {
    return mobileVisitor != null && mobileSession != null && mobileApp != null;
  }
  
  public static MobileAdk parse(final String value, final boolean logDebug) {
    if (logDebug) {
      Logger.logDebugF("uem       ", Logger.Padding.INFO, "MobileAdk - trying to parse value '%s'", value);
    }
    if (StringUtils.isNullOrEmpty(value) || !value.endsWith("_m")) {
      if (logDebug) {
        Logger.logDebug("uem       ", Logger.Padding.ABORT, "MobileAdk - given value is empty or does not end with '_m'.");
      }
      return INVALID;
    }
    
    // split value at underscore
    final String[] tokens = StringUtils.split(value, '_');
    // For 12_34_app_m the tokens are 12, 34, app and m; the fourth token is the suffix checked
    // above and is not read again. An underscore inside the app name, as in 12_34_my_app_m, makes
    // five tokens and the value is rejected.
    if (tokens.length != 4) {
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.ABORT,
            "MobileAdk - given value has incorrect numeber of tokens (expected: 4; found: %d).", tokens.length);
      }
      return INVALID;
    }
    
    // tokens[0] = visitorId
    if (!isValidMobileVisitToken(tokens[0])) {
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.ABORT,
            "MobileAdk - given visitorId '%s' is not a parseable int.", tokens[0]);
      }
      return INVALID;
    }
    
    // tokens[1] = visitId
    if (!isValidMobileVisitToken(tokens[1])) {
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.ABORT,
            "MobileAdk - given mobile sessionId (a.k.a. visitId) '%s' is not a parseable int.", tokens[1]);
      }
      return INVALID;
    }
    
    // tokens[2] = appId
    if (logDebug) {
      Logger.logDebug("uem       ", Logger.Padding.SUCCESS, "MobileAdk - given mobileAdk value is valid");
    }
    // The app token is only decoded, never validated.
    return new MobileAdk(tokens[0], tokens[1], parseMobileApp(tokens[2]));
  }
  
  /**
   * Falls back to the raw token when the decoder reports an unsupported encoding.
   */
  private static String parseMobileApp(final String val) {
    try {
      return URIUtils.decodeURL(val);
    } catch (final UnsupportedEncodingException e) {
      return val;
    }
  }
  
  /**
   * Null counts as empty, and hyphens are removed before the integer check, so 12-34 is tested as
   * 1234.
   */
  public static boolean isValidMobileVisitToken(final String token) {
    
    // mobile visit and session IDs may contain hyphens => remove these before parsing
    
    return PrimitiveUtils.isValidInt(StringUtils.nullToEmpty(token).replace("-", ""));
  }
  
  @Override
  public String toString() {
    return String.format("mobileAdk [mobileVisitor: '%s', mobileSession: '%s', mobileApp: '%s']", mobileVisitor,
        mobileSession, mobileApp);
  }
}
