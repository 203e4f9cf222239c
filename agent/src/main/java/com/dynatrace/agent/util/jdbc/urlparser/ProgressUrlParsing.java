/*
 * Registers a parser for URLs starting with jdbc:jdbcprogress:t: that tags the result as Progress.
 * It strips that prefix, ignoring case, and lets UrlSplitter.getHostPortNameOracle fill host, port
 * and name from the rest.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

public final class ProgressUrlParsing {

  public static final class Factory extends UrlParserFactory {

    @Override
    public void register(UrlParserRegistry registry) {
      registry.register("jdbc:jdbcprogress:t:", ProgressUrlParser.INSTANCE);
    }
  }

  private static class ProgressUrlParser extends UrlParser {
    /**
     * The parser has no fields, so one shared instance serves the registration.
     */
    private static final ProgressUrlParser INSTANCE = new ProgressUrlParser();

    @Override
    public void parse(final UrlParserResult result, String url, String lowerUrl) {
      result.dbType = "Progress";

      String urlAfterPrefix =
          Trimmer.init(url).removePrefixIgnoreCase("jdbc:jdbcprogress:t:").done();

      UrlSplitter.getHostPortNameOracle(result, urlAfterPrefix);
    }
  }
}
