package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class H2UrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:h2:", new H2UrlParser("jdbc:h2:"));
            registry.register("jdbc:h2:file:", new H2UrlParser("jdbc:h2:file:"));
            registry.register("jdbc:h2:mem:", new H2UrlParser("jdbc:h2:mem:"));
        }
    }
	
	/*
	 * URL format: 
	 *   H2 (https://www.h2database.com/html/features.html#remote_access / http://www.h2database.com/html/tutorial.html#in-memory_databases)
	 *     Remote embedded                  jdbc:h2:[tcp|ssl]://[:]./data/sampleDb
	 *     Local Retote TCP                 jdbc:h2:tcp://localhost/data/sampleDb
	 *     Local Embedded                   jdbc:h2:/data/sampleDb
	 *     Local In-Memory Database         jdbc:h2:mem:sampleInMemory
	 *     Explicit Local Embedded DB       jdbc:h2:file:/data/sampleFileDb
	 *	 Optional parameters are:
	 *     user    DB_USER    The user name to log in.
	 *     password    DB_PASSWORD    The password to log in.
	 *     password     DB_PASSWORD_HASH    The password hash (an alternative to using a cleartext password)
	 *	 Hence we ignore everything after semicolon
	 * Examples of problematic URLs from testing:
	 *	  jdbc:h2:~/test
	 *	  jdbc:h2:C:/temp/test
	 */
   private static class H2UrlParser extends UrlParser {
        /**
         * Which registered prefix this instance strips; the same class serves "jdbc:h2:",
         * "jdbc:h2:file:" and "jdbc:h2:mem:".
         */
        private final String prefix;

        H2UrlParser(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "H2";
            // check for double-slash
            if (url.contains("//")) {
                // remove the substring "//" that is part of the prefix (at first occurrence)
                String urlAfterDoubleSlash = Trimmer.init(url).removeHead("//").done();
                // then the rest is like a normal url that is parsed by the generic url splitter
                UrlSplitter.splitUrl(result, urlAfterDoubleSlash, "/", ";", UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
                // The host and port come from the address part that the splitter left in
                // result.address.
                UrlSplitter.getHostPort(result, result.address);
                result.dbTopology = 1;
            } else 	{
                // no double-slash -> the remainder represents the database name
                result.dbHost = null;
                // The name is everything after this parser's own prefix up to the first ';', so
                // "jdbc:h2:mem:test;X=1" registered under "jdbc:h2:mem:" gives "test".
                result.dbName = getNoNetworkDatabaseName(url, lowerUrl);
                result.dbTopology = 2;
            }
        }

        /**
         * The URL must start with prefix, or substring cuts the wrong characters or throws when
         * the URL is shorter than the prefix.
         */
        private String getNoNetworkDatabaseName(String url, String lowerUrl) {
            String dbName = url.substring(prefix.length());
            return StringUtils.prefix(dbName, ';');
        }
    }
}
