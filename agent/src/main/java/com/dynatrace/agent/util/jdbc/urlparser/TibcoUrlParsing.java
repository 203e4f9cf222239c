/*
 * Parses TIBCO-branded driver URLs of the form prefix, driver, "://", address, ";" and properties.
 * The database type comes from the driver segment, and the database name comes only from
 * properties.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class TibcoUrlParsing {

  public static final class Factory extends UrlParserFactory {
    @Override
    public void register(UrlParserRegistry registry) {
      registry.register("jdbc:tibcosoftware:", new TibcoUrlParser("jdbc:tibcosoftware:"));
      registry.register("jdbc:tibcosoftwareinc:", new TibcoUrlParser("jdbc:tibcosoftwareinc:"));
    }
  }

  private static class TibcoUrlParser extends UrlParser {
    private final String prefix;

    TibcoUrlParser(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public void parse(final UrlParserResult result, String url, String lowerUrl) {
      String driver = Trimmer.init(url).removePrefixIgnoreCase(prefix).removeTail("://").done();
      result.dbType = InternalUrlParsingUtil.mapDriverToDbType(driver);

      // This works on the original url; cutting at the first "://" yields "h:1521;SID=orcl" for
      // the example above.
      String urlAfterSlashes = Trimmer.init(url).removeHead("://").done();

      UrlSplitter.splitUrl(
          result,
          urlAfterSlashes,
          UrlParsingConstants.NO_DB_SEPARATOR,
          ";",
          UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
      UrlSplitter.getHostPort(result, result.address);
      // The name is cleared so that only a DatabaseName, LocationName, ServiceName or SID property
      // sets it; each match overwrites the previous one.
      result.dbName = null;

      StringUtils.tokenizeKeyValuePairs(
          result.dbProps,
          ';',
          '=',
          new StringUtils.KeyValueTokenHandler() {
            @Override
            public void handle(String propertyName, String propertyValue) {
              if ("DatabaseName".equalsIgnoreCase(propertyName)
                  || "LocationName".equalsIgnoreCase(propertyName)
                  || "ServiceName".equalsIgnoreCase(propertyName)
                  || "SID".equalsIgnoreCase(propertyName)) {
                result.dbName = propertyValue;
              }
            }
          });
    }
  }
}
