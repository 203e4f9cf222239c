/*
 * Driver families register prefix-to-parser pairs through the supplied registry callback.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

abstract class UrlParserFactory {

  interface UrlParserRegistry {
    void register(String urlPrefix, UrlParser parser);
  }

  public abstract void register(UrlParserRegistry registry);
}
