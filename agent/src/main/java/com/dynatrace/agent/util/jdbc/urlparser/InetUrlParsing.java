/*
 * Registers parsers for i-net driver URLs: DB2, Oracle, Sybase and SQL Server. The DB2 and plain
 * Sybase forms keep host and port before '?' and read the database from a "database" property. The
 * Oracle form hands host:port:SID to the Oracle splitter. The SQL Server forms split address from
 * '?' properties and pass the properties to the SQL Server handler.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class InetUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:inetdb2:", new InetUrlParser("jdbc:inetdb2:", "DB2"));
            registry.register("jdbc:inetora:", OracleInetUrlParser.INSTANCE);
            // Sybase is registered twice: the "//" form goes to the generic parser, which splits
            // on '/' and '?', and the form without "//" goes to InetUrlParser.
            registry.register("jdbc:inetsyb://", new GenericUrlParsing.GenericUrlParser("jdbc:inetsyb://", "/", "?", "Sybase"));
            registry.register("jdbc:inetsyb:", new InetUrlParser("jdbc:inetsyb:", "Sybase"));
            // These prefixes carry no trailing colon, so parse must take off the ':' that comes
            // before the host.
            registry.register("jdbc:inetdae", new InetSqlServerUrlParser("jdbc:inetdae"));
            registry.register("jdbc:inetpool:inetdae", new InetSqlServerUrlParser("jdbc:inetpool:inetdae"));
        }
    }
    /*
		Inet DB2 			jdbc:inetdb2:[DBHost]:[DBPort]?database=[DBname] database is optional
		Inet Oracle 		jdbc:inetora:[DBHost]:[DBPort]:[SID]?ASCII
		Inet Sybase 		jdbc:inetsyb://[DBHost]:[DBPort]/[DBname]?charSet=CP1252
							jdbc:inetsyb:[DBHost]:[DBPort]/?charSet=CP1252
		Inet SQL Server 	jdbc:inetdae:[DBHost]?port=1433[&database=dbname]
							jdbc:inetdae:[DBHost]:[DBPort]?[&database=dbname]
	 */

    private static class InetSqlServerUrlParser extends UrlParser {
        private final String prefix;

        InetSqlServerUrlParser(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "SQL Server";
            // After the case-insensitive prefix removal the text starts at the colon, which
            // removeHead(":") takes off.
            url = Trimmer.init(url).removePrefixIgnoreCase(prefix).removeHead(":").done();
            UrlSplitter.splitUrl(result, url, "/", "?", UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
            UrlSplitter.getHostPort(result, result.address);
            // Property names are interpreted by SqlServerUrlParsing.PropHandler, which writes into
            // the same result object.
            StringUtils.tokenizeKeyValuePairs(result.dbProps, '&', '=', new SqlServerUrlParsing.PropHandler(result));
        }
    }

    private static class InetUrlParser extends UrlParser {
        private final String prefix;
        private final String dbType;

        InetUrlParser(String prefix, String dbType) {
            this.prefix = prefix;
            this.dbType = dbType;
        }

        @Override
        public void parse(final UrlParserResult result, String url, String lowerUrl) {
            // Example: "jdbc:inetdb2:dbhost:50000?database=SAMPLE" leaves
            // "dbhost:50000?database=SAMPLE", giving address "dbhost:50000" and props
            // "database=SAMPLE", so dbName becomes "SAMPLE".
            String addressAndProps = Trimmer.init(url).removePrefixIgnoreCase(prefix).done();
            String address = Trimmer.init(addressAndProps).removeTail("?").done();
            UrlSplitter.getHostPort(result, address);
            String props = Trimmer.init(addressAndProps).removeHead("?").done();
            StringUtils.tokenizeKeyValuePairs(props, '&', '=', new StringUtils.KeyValueTokenHandler() {
                @Override
                public void handle(String propertyName, String propertyValue) {
                    // Case-insensitive match; without this property dbName is not set here.
                    if ("database".equalsIgnoreCase(propertyName)) {
                        result.dbName = propertyValue;
                    }
                }
            });
            // Set after parsing, so the per-instance type, DB2 or Sybase, is what the result
            // reports.
            result.dbType = dbType;
        }
    }

    private static class OracleInetUrlParser extends UrlParser {
        private static final OracleInetUrlParser INSTANCE = new OracleInetUrlParser();

        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "Oracle";
            // Example: "jdbc:inetora:dbhost:1521:ORCL?ASCII" becomes "dbhost:1521:ORCL", and its
            // three colon-separated parts go to the Oracle host/port/name splitter.
            String location = Trimmer.init(url).removePrefixIgnoreCase("jdbc:inetora:").removeTail("?").done();
            UrlSplitter.getHostPortNameOracle(result, location);
        }
    }
}
