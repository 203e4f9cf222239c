package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class SnowflakeUrlParsing {

  public static final class Factory extends UrlParserFactory {
    @Override
    public void register(UrlParserRegistry registry) {
      registry.register("jdbc:snowflake://", new SnowflakeUrlParser());
    }
  }

  private static class SnowflakeUrlParser extends UrlParser {
    @Override
    public void parse(final UrlParserResult result, String url, String lowerUrl) {
      // Expected form: jdbc:snowflake://<host>[:<port>]/?db=<db>&...

      String urlWithoutPrefix =
          Trimmer.init(url).removePrefixIgnoreCase("jdbc:snowflake://").done();
      // Example: "acct.host:443/?db=SALES&role=R" gives the address "acct.host:443" and the
      // properties "db=SALES&role=R". Without a "/?", both steps leave the whole remainder
      // unchanged.
      String address = Trimmer.init(urlWithoutPrefix).removeTail("/?").done();
      UrlSplitter.getHostPort(result, address);

      String props = Trimmer.init(urlWithoutPrefix).removeHead("/?").done();

      StringUtils.tokenizeKeyValuePairs(
          props,
          '&',
          '=',
          new StringUtils.KeyValueTokenHandler() {
            @Override
            public void handle(String propertyName, String propertyValue) {
              // The key match ignores case, and each matching pair overwrites dbName.
              if ("db".equalsIgnoreCase(propertyName)) {
                result.dbName = propertyValue;
              }
            }
          });
      result.dbType = "Snowflake";
    }
  }
}
