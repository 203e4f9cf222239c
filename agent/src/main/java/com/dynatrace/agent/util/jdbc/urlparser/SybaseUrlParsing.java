/*
 * Registers two Sybase parsers. The jTDS form uses the generic parser with '/' before the database
 * and ';' before properties. The TDS form uses a subclass that splits at '/' and '?' and then lets
 * a ServiceName property in the '&'-separated list override the database name.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class SybaseUrlParsing {
  public static final class Factory extends UrlParserFactory {

    @Override
    public void register(UrlParserRegistry registry) {
      registry.register("jdbc:sybase:tds:", new SybaseUrlParser("jdbc:sybase:tds:", "/", "\\?"));
      registry.register(
          "jdbc:jtds:sybase://",
          new GenericUrlParsing.GenericUrlParser("jdbc:jtds:sybase://", "/", ";", "Sybase"));
    }
  }

  private static class SybaseUrlParser extends GenericUrlParsing.GenericUrlParser {

    public SybaseUrlParser(String prefix, String databaseSeparator, String propertiesSeparator) {
      super(prefix, databaseSeparator, propertiesSeparator, "Sybase");
    }

    /**
     * This override replaces the superclass parse entirely and uses literal prefix and separators
     * instead of the constructor values.
     */
    @Override
    public void parse(final UrlParserResult result, String url, String lowerUrl) {
      result.dbType = "Sybase";

      String urlAfterPrefix = Trimmer.init(url).removePrefixIgnoreCase("jdbc:sybase:tds:").done();

      UrlSplitter.splitUrl(
          result,
          urlAfterPrefix,
          "/",
          "?",
          UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
      UrlSplitter.getHostPort(result, result.address);

      StringUtils.tokenizeKeyValuePairs(
          result.dbProps,
          '&',
          '=',
          new StringUtils.KeyValueTokenHandler() {
            @Override
            public void handle(String propertyName, String propertyValue) {
              // The key match ignores case, and each match overwrites any name splitUrl found.
              if ("serviceName".equalsIgnoreCase(propertyName)) {
                result.dbName = propertyValue;
              }
            }
          });
    }
  }
}
