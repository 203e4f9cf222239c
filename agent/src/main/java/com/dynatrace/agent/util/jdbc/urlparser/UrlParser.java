package com.dynatrace.agent.util.jdbc.urlparser;

/**
 * Implementations are shared across calls, so all per-URL state must live in the result.
 */
public abstract class UrlParser {

  /**
   * The concrete implementation of the parse method should populate the provided {@link
   * UrlParserResult}.
   *
   * @param result The result to populate.
   * @param url The original URL.
   * @param lowerUrl The URL converted to lower case.
   */
  public abstract void parse(UrlParserResult result, String url, String lowerUrl);
}
