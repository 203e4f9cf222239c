/*
 * Turns a JDBC connection URL into a UrlParserResult by choosing a parser from the URL's prefix. A
 * static block lets each listed factory register its prefix-to-parser pairs into a PrefixRegistry
 * builder and then freezes the registry. parseUrl looks up the lower-cased URL, lets the parser
 * fill a fresh result, normalizes the host and returns the result. It returns null when the URL is
 * null, no prefix matches or parsing throws a RuntimeException.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.collections.PrefixRegistry;

import java.util.ArrayList;
import java.util.List;

public final class URLParsingHelper {

  private static final PrefixRegistry<UrlParser> parsers;

  static {
    // Both the colon and no-colon spellings of the aurora prefixes are registered below, so either
    // spelling finds a parser.
    List<UrlParserFactory> parserFactories = new ArrayList<UrlParserFactory>();

    parserFactories.add(new SqlServerUrlParsing.Factory());
    parserFactories.add(new MySqlUrlParsing.Factory());
    parserFactories.add(new OracleUrlParsing.Factory());
    parserFactories.add(new DerbyUrlParsing.Factory());
    parserFactories.add(new Db2UrlParsing.Factory());
    parserFactories.add(new BeaUrlParsing.Factory());
    parserFactories.add(new DataDirectUrlParsing.Factory());
    parserFactories.add(new HanaDbUrlParsing.Factory());
    parserFactories.add(new SybaseUrlParsing.Factory());
    parserFactories.add(new ProgressUrlParsing.Factory());
    parserFactories.add(new FirebirdUrlParsing.Factory());
    parserFactories.add(new HsqlUrlParsing.Factory());
    parserFactories.add(new H2UrlParsing.Factory());
    parserFactories.add(new InetUrlParsing.Factory());
    parserFactories.add(new SqliteUrlParsing.Factory());
    parserFactories.add(new ColdFusionMacromediaUrlParsing.Factory());
    parserFactories.add(new TibcoUrlParsing.Factory());
    parserFactories.add(new InformixUrlParsing.Factory());
    parserFactories.add(new InformaticaUrlParsing.Factory());
    parserFactories.add(new OpenTracingJdbcUrlParsing.Factory());

    // Driver families without special syntax use GenericUrlParsing with a prefix, a database
    // separator, a property separator (NO_PROP_SEPARATOR when there is none) and a display type.
    parserFactories.add(
        GenericUrlParsing.getFactory("jdbc:postgresql://", "/", "?", "PostgreSQL"));
    parserFactories.add(
        GenericUrlParsing.getFactory("jdbc:postgresql_postgis://", "/", "?", "PostgreSQL"));
    parserFactories.add(
        GenericUrlParsing.getFactory(
            "jdbc:pointbase:server://", "/", UrlParsingConstants.NO_PROP_SEPARATOR, "Pointbase"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:sapdb://", "/", "?", "MaxDB"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:ingres://", "/", ";", "Ingres"));
    parserFactories.add(
        GenericUrlParsing.getFactory(
            "jdbc:adabasd://", "/", UrlParsingConstants.NO_PROP_SEPARATOR, "Adabas"));
    parserFactories.add(
        GenericUrlParsing.getFactory(
            "jdbc:edb://", "/", UrlParsingConstants.NO_PROP_SEPARATOR, "EnterpriseDB"));
    parserFactories.add(
        GenericUrlParsing.getFactory(
            "jdbc:cassandra://", "/", UrlParsingConstants.NO_PROP_SEPARATOR, "Cassandra"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:mariadb://", "/", "?", "MariaDB"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:mariadb:aurora//", "/", "?", "MariaDB"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:mariadb:aurora://", "/", "?", "MariaDB"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:mysql:aurora//", "/", "?", "MySQL"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:mysql:aurora://", "/", "?", "MySQL"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:mysql:aws://", "/", "?", "MySQL"));
    parserFactories.add(
        GenericUrlParsing.getFactory("jdbc:teradata://", "/database=", ",", "Teradata"));
    parserFactories.add(
        GenericUrlParsing.getFactory(
            "jdbc:redshift://", "/", UrlParsingConstants.NO_PROP_SEPARATOR, "Amazon Redshift"));
    parserFactories.add(GenericUrlParsing.getFactory("jdbc:vertica://", "/", "?", "Vertica"));
    parserFactories.add(new SnowflakeUrlParsing.Factory());
    parserFactories.add(new MockUrlParsing.Factory());
    parserFactories.add(new L7TechJdbcUrlParsing.Factory());
    parserFactories.add(new DatabricksJdbcUrlParsing.Factory());

    PrefixRegistry.Builder<UrlParser> builder = new PrefixRegistry.Builder<UrlParser>();
    // The adapter forwards registrations into the builder, so factories see only the
    // UrlParserRegistry interface.
    UrlParserFactory.UrlParserRegistry registry =
        new UrlParserFactory.UrlParserRegistry() {
          @Override
          public void register(String prefix, UrlParser parser) {
            builder.add(prefix, parser);
          }
        };

    for (UrlParserFactory factory : parserFactories) {
      factory.register(registry);
    }
    // The registry is built once at class load and afterwards only read through find.
    parsers = builder.build();
  }

  private URLParsingHelper() {
    // Private constructor to prevent instantiation of utility class
  }

  public static UrlParserResult parseUrl(String url) {
    try {
      return tryParseUrl(url);
    } catch (RuntimeException e) {
      // Failures are logged only when the JDBC introspection debug flag is set, and they never
      // propagate to the caller.
      if (DebugFlags.debugJDBCIntrospectionJava) {
        Logger.logExceptionWithStackTrace(
            Logger.LogLevel.DEBUG,
            "jdbc      ",
            "Caught exception in while parsing URL",
            e);
      }
      return null;
    }
  }

  private static UrlParserResult tryParseUrl(String url) {
    if (url != null) {
      // The lookup uses the lower-cased URL, so registered prefixes must be lower case to match.
      // Parsers still receive the original URL, which keeps the case of names and hosts.
      String lowerUrl = url.toLowerCase();
      UrlParser parser = parsers.find(lowerUrl);
      if (parser != null) {
        UrlParserResult result = new UrlParserResult();
        parser.parse(result, url, lowerUrl);
        // This runs for every matched parser, so a parser that leaves dbHost null ends up with the
        // local host name unless it sets dbHostUnavailable.
        normalizeDbHost(result);
        return result;
      }
    }

    return null;
  }

  private static void normalizeDbHost(UrlParserResult result) {
    if (!result.dbHostUnavailable) {
      result.dbHost = normalizeIfLocalHostOrNull(result.dbHost);
    }
  }

  /**
   * Returns the host unchanged unless it is null or LocalhostUtil.isLocalHost accepts it. Both of
   * those cases yield LocalhostUtil.getLocalHostName(), so a local host and a missing host report
   * the same name.
   */
  private static String normalizeIfLocalHostOrNull(String dbHost) {
    if (dbHost != null && !LocalhostUtil.isLocalHost(dbHost)) {
      return dbHost;
    }
    return LocalhostUtil.getLocalHostName();
  }
}
