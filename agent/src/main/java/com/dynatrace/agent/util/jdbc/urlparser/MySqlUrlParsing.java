/*
 * Parses MySQL URLs for the plain, load-balance, replication and mysql_spy prefixes. It splits the
 * text after "://" into address, '/' database and '?' properties. How host and port are filled
 * depends on the address form and on which prefix matched.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

public final class MySqlUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:mysql://", MySqlUrlParser.INSTANCE);
            registry.register("jdbc:mysql:loadbalance://", MySqlUrlParser.INSTANCE);
            registry.register("jdbc:mysql_spy://", MySqlUrlParser.INSTANCE);
            registry.register("jdbc:mysql:replication://", MySqlUrlParser.INSTANCE);
        }
    }

    /*
		MySQL		jdbc:mysql://[DBHost]:[DBPort]/[DBname]    DB Port is optional and 3306 is the default.
		Loadbalance jdbc:mysql:loadbalance://[host][:port]/[database][?propertyName1][=propertyValue1]... 
		RAC			jdbc:mysql://(host=[host1],port=[port1])(address=(protocol=tcp)(host=[HostName or IP address])(port=[port2])(service_name=[ServiceName]))/[DBName][?RACBehaviorProperties]
     */
    private static class MySqlUrlParser extends UrlParser {
        private static final MySqlUrlParser INSTANCE = new MySqlUrlParser();

        @Override
        public void parse(final UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "MySQL";
            // The registered prefixes differ before "://", so the rest is handed to splitUrl in
            // the same shape for all of them.
            String urlAfterPrefix = Trimmer.init(url).removeHead("://").done();
            UrlSplitter.splitUrl(result, urlAfterPrefix, "/", "?", UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
            // "address=(" is matched case-sensitively on the original text, and host and port are
            // then read as key values from it. Otherwise the lower-cased URL picks the branch. The
            // plain and mysql_spy prefixes take a single host:port. Load-balance and replication
            // URLs keep the whole address list as dbHost, with no port.
            if (result.address.startsWith("address=(")) {
                result.dbHost = InternalUrlParsingUtil.extractRacValues(result.address, result.address, "host");
                result.dbPort = InternalUrlParsingUtil.extractRacValues(result.address, result.address, "port");
            } else if (!lowerUrl.startsWith("jdbc:mysql:loadbalance://") && !lowerUrl.startsWith("jdbc:mysql:replication://")) {
                // only one address, not a loadbalance-URL
                UrlSplitter.getHostPort(result, result.address);
            } else {
                // loadbalance-URL with possible multiple addresses
                result.dbHost = result.address;
                // Topology 4 marks a URL that may name several servers.
                result.dbTopology = 4;
            }
        }
    }
}
