package com.dynatrace.agent.introspection.uem;

/**
 * Cookie and header names used for RUM correlation; the _RX variants are the separate names for
 * the rx client.
 */
public interface UemConfigurationConstants {

  // session cookie name in header
  String COOKIE_SESSION = "dtCookie";
  // pc cookie name in header
  String COOKIE_PAGE_CONTEXT = "dtPC";

  String COOKIE_PAGE_CONTEXT_HEADER = "x-dtPC";
  /** latency cookie name */
  String COOKIE_LATENCY = "dtLatC";
  /** x-dtReferer - for referer */
  String REQUEST_HEADER_XDTREFERER = "x-dtReferer";

  /** rxsession - separate session cookie name for the rx client */
  String COOKIE_SESSION_RX = "rxsession";
  /** rxpc - separate pc cookie name for the rx client */
  String COOKIE_PAGE_CONTEXT_RX = "rxpc";

  String COOKIE_PAGE_CONTEXT_HEADER_RX = "x-rxpc";

  String COOKIE_LATENCY_RX = "rxlatency";

  String REQUEST_HEADER_XDTREFERER_RX = "x-rxreferer";
}
