package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class HsqlUrlParsing {
    /*
		HyperSQL
		http://hsqldb.org/doc/1.8/guide/deployment-chapt.html#dec_running_modes
		Server 					jdbc:hsqldb:hsql:[//]serverhost[:port][/databaseName]  may be omitted
		WebServer 				jdbc:hsqldb::hsql:[//]serverhost[:port][/databaseName]  may be omitted
		In-Process Local 		jdbc:hsqldb:[hsql:][file]:[/][filePath]
		In-Memory Local 		jdbc:hsqldb:mem:databaseName
		In-Memory Local for tests 	 jdbc:hsqldb:res:databaseName


		hsqldb:res:<name> -> In-Memory database
		hsqldb:mem:nameOfDb -> In-Memory database
		hsqldb:hsqlDb -> accesses hsqlDb database from the local classpath / jar files
		hsqldb:file:myHsqlDatabase -> myHsqlDatabase database on the host machine
	 */
	public static final class Factory extends UrlParserFactory {
		@Override
		public void register(UrlParserRegistry registry) {
			registry.register("jdbc:hsqldb:", new HsqlUrlParser("jdbc:hsqldb:"));
			registry.register("jdbc:hsqldb:file:", new HsqlUrlParser("jdbc:hsqldb:file:"));
			registry.register("jdbc:hsqldb:mem:", new HsqlUrlParser("jdbc:hsqldb:mem:"));
			registry.register("jdbc:hsqldb:res:", new HsqlUrlParser("jdbc:hsqldb:res:"));
		}
	}

    private static class HsqlUrlParser extends UrlParser {
        /**
         * The prefix this instance was registered with; it decides how much of the URL is skipped.
         */
        private final String prefix;

        HsqlUrlParser(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "HSQLDB";
            // check for double-slash
            if (url.contains("//")) {
                // remove the substring "//" that is part of the prefix (at first occurrence)
                String urlAfterDoubleSlash = Trimmer.init(url).removeHead("//").done();
                // then the rest is like a normal url that is parsed by the generic url splitter
                UrlSplitter.splitUrl(result, urlAfterDoubleSlash, "/", ";", UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
                UrlSplitter.getHostPort(result, result.address);
                result.dbTopology = 1;
            } else  {
                // no double-slash -> the remainder represents the database name
                result.dbHost = null;
                result.dbName = getNoNetworkDatabaseName(url, lowerUrl);
                result.dbTopology = 2;
            }
        }

        /**
         * A fixed name reported for every local database whose name begins with '.'.
         */
        private static final String DB_NAME_FOR_MEM_DB_OLD = "in-memory";

        /**
         * The URL must start with this parser's prefix; the name is what follows it up to the
         * first ';'.
         */
        private String getNoNetworkDatabaseName(String url, String lowerUrl) {
            // skip the prefix to get the dbName (in-memory databases can have name "." which would be undistinguishable'
            String dbName = url.substring(prefix.length());
            // apply transformations
            if (dbName.startsWith(".")) {
                // names starting with "." map to a fixed in-memory name
                return DB_NAME_FOR_MEM_DB_OLD;
            }
            return StringUtils.prefix(dbName, ';');
        }
    }
}
