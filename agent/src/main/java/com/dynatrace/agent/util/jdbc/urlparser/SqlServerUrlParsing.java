/*
 * Serves the SQL Server family of JDBC prefixes with three parsers, each of which tags the result
 * as SQL Server. The Microsoft-style parser reads host, port and ';' properties; the jTDS parser
 * reads a '/' database name with properties after the first ';'; the jsqlconnect parser reads
 * '/'-separated segments. Each parser feeds its properties to PropHandler after the URL's host and
 * port are set, so properties can override them.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

final class SqlServerUrlParsing {

  static class Factory extends UrlParserFactory {

    @Override
    public void register(UrlParserRegistry registry) {
      // Each prefix needs its own instance because SqlServerUrlParser strips exactly the prefix it
      // was built with.
      registry.register("jdbc:sqlserver:", new SqlServerUrlParser("jdbc:sqlserver:"));
      registry.register(
          "jdbc:informatica:sqlserver:", new SqlServerUrlParser("jdbc:informatica:sqlserver:"));
      registry.register(
          "jdbc:weblogic:sqlserver:", new SqlServerUrlParser("jdbc:weblogic:sqlserver:"));
      registry.register(
          "jdbc:mercury:sqlserver:", new SqlServerUrlParser("jdbc:mercury:sqlserver:"));
      registry.register("jdbc:jtds:sqlserver:", JtdsUrlParser.INSTANCE);
      registry.register("jdbc:jsqlconnect:", JsqlUrlParser.INSTANCE);
    }
  }

  private static class SqlServerUrlParser extends UrlParser {
    private final String prefix;

    SqlServerUrlParser(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public void parse(final UrlParserResult result, String url, String lowerUrl) {
      result.dbType = "SQL Server";

      String urlAfterPrefixWithoutSlashes =
          Trimmer.init(url).removePrefixIgnoreCase(prefix).trimLeading('/').done();

      // With no database separator and ';' for properties, splitUrl leaves result.address and
      // result.dbProps for the next two steps.
      UrlSplitter.splitUrl(
          result,
          urlAfterPrefixWithoutSlashes,
          UrlParsingConstants.NO_DB_SEPARATOR,
          ";",
          UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
      UrlSplitter.getHostPort(result, result.address);

      StringUtils.tokenizeKeyValuePairs(result.dbProps, ';', '=', new PropHandler(result));
      // This runs after the property pass, so a serverName property of the form host\instance is
      // split too. Example: "db1\SQLEXPRESS" gives host "db1" and instance "SQLEXPRESS", while
      // "db1\" gives a null instance, which clears any instanceName property.
      if (result.dbHost.contains("\\")) {
        // The last backslash decides the instance, while removeTail below cuts the host at the
        // first one.
        String instanceName = Trimmer.init(result.dbHost).removeHeadLastOccurrence("\\").done();

        result.dbInstanceName = instanceName.length() > 0 ? instanceName : null;
        result.dbHost = Trimmer.init(result.dbHost).removeTail("\\").done();
      }
    }
  }

  private static class JtdsUrlParser extends UrlParser {
    private static final JtdsUrlParser INSTANCE = new JtdsUrlParser();

    @Override
    public void parse(UrlParserResult result, String url, String lowerUrl) {
      result.dbType = "SQL Server";

      String address =
          Trimmer.init(url)
              .removePrefixIgnoreCase("jdbc:jtds:sqlserver:")
              .trimLeading('/')
              .removeTail(";")
              .done();

      UrlSplitter.splitUrl(
          result,
          address,
          "/",
          UrlParsingConstants.NO_PROP_SEPARATOR,
          UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);

      UrlSplitter.getHostPort(result, result.address);

      // The check is needed because removeHead returns the whole URL when ';' is absent, and that
      // URL would then be scanned as properties.
      if (url.contains(";")) {
        String props = Trimmer.init(url).removeHead(";").done();

        StringUtils.tokenizeKeyValuePairs(props, ';', '=', new PropHandler(result));
      }
    }
  }

  private static class JsqlUrlParser extends UrlParser {
    private static final JsqlUrlParser INSTANCE = new JsqlUrlParser();

    @Override
    public void parse(final UrlParserResult result, String url, String lowerUrl) {
      result.dbType = "SQL Server";

      String urlAfterPrefix =
          Trimmer.init(url).removePrefixIgnoreCase("jdbc:jsqlconnect:").trimLeading('/').done();

      // Segment 0 is the address, and segment 1 becomes the database name unless it contains '='.
      // Later segments are skipped.
      StringUtils.tokenize(
          urlAfterPrefix,
          '/',
          new StringUtils.TokenHandler() {
            @Override
            public void handle(int index, String value) {
              switch (index) {
                case 0:
                  String addressPart = value;

                  UrlSplitter.splitUrl(
                      result,
                      addressPart,
                      "/",
                      "/",
                      UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
                  UrlSplitter.getHostPort(result, result.address);
                  break;
                case 1:
                  String dbNameCandidate = value;
                  if (!dbNameCandidate.contains("=")) {
                    result.dbName = dbNameCandidate;
                  }
                  break;
              }
            }
          });

      // Pairs are scanned first with '/' and then with '&' between them, so either style reaches
      // PropHandler. The '&' pass runs last and can overwrite values from the first pass.
      String props = urlAfterPrefix;
      StringUtils.tokenizeKeyValuePairs(props, '/', '=', new PropHandler(result));
      StringUtils.tokenizeKeyValuePairs(props, '&', '=', new PropHandler(result));
    }
  }

  /**
   * Maps keys, ignoring case: database or databaseName to dbName, server or serverName to dbHost,
   * port or portNumber to dbPort, and instance or instanceName to dbInstanceName. Other keys are
   * ignored, and a repeated key overwrites the earlier value.
   */
  static class PropHandler implements StringUtils.KeyValueTokenHandler {
    private final UrlParserResult parsingResult;

    PropHandler(UrlParserResult parsingResult) {
      this.parsingResult = parsingResult;
    }

    @Override
    public void handle(String propertyName, String propertyValue) {
      if ("database".equalsIgnoreCase(propertyName) || "databasename".equalsIgnoreCase(propertyName))
        parsingResult.dbName = propertyValue;
      else if ("server".equalsIgnoreCase(propertyName)
          || "servername".equalsIgnoreCase(propertyName)) parsingResult.dbHost = propertyValue;
      else if ("port".equalsIgnoreCase(propertyName) || "portnumber".equalsIgnoreCase(propertyName))
        parsingResult.dbPort = propertyValue;
      else if ("instancename".equalsIgnoreCase(propertyName)
          || "instance".equalsIgnoreCase(propertyName)) parsingResult.dbInstanceName = propertyValue;
    }
  }
}
