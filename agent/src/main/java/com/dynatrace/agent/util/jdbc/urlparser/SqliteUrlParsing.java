/*
 * Treats everything after the jdbc:sqlite: prefix as the database location and marks the result as
 * SQLite with topology 2. Because no host is set, URLParsingHelper later substitutes the local
 * host name.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

public final class SqliteUrlParsing {
  public static final class Factory extends UrlParserFactory {
    @Override
    public void register(UrlParserRegistry registry) {
      registry.register("jdbc:sqlite:", SqliteUrlParser.INSTANCE);
    }
  }

  private static class SqliteUrlParser extends UrlParser {
    private static final SqliteUrlParser INSTANCE = new SqliteUrlParser();

    @Override
    public void parse(UrlParserResult result, String url, String lowerUrl) {
      result.dbType = "sqlite";
      String location = Trimmer.init(url).removePrefixIgnoreCase("jdbc:sqlite:").done();

      result.dbName = location;
      result.dbTopology = 2;
    }
  }
}
