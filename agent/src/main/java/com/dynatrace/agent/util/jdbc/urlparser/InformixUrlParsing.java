package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class InformixUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:informix-sqli:", new InformixUrlParser("jdbc:informix-sqli:"));
            registry.register("jdbc:informix-direct://", new InformixDirectUrlParser("jdbc:informix-direct://"));
        }
    }

    /*
		Informix
		https://www-01.ibm.com/support/docview.wss?uid=swg21254634
		Type 2 Static-sqli 	jdbc:informix-sqli:[//]<host>:<port>/ [:INFORMIXSERVER=<database>] [;user=<user>;password=<password>] informix-sqli is enough to connect to informix on the localhost
		Type 4 direct 		jdbc:informix-direct://<database>  the information about the host must exist in the Informix sqlhosts file
		The pool jdbc:informix-sqli:pooled: uses the informix-sqli prefix
	*/
    private static class InformixUrlParser extends UrlParser {
        private final String prefix;

        InformixUrlParser(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "Informix";
            // A "//" that only comes from a "//INFORMIXSERVER" fragment does not mean a server
            // address, so such URLs go to the no-host branch.
            if(url.contains("//") && !url.toLowerCase().contains("//informixserver")) { // double slash is part of the prefix -> URL defines connection to the server
                String urlAfterPrefix = Trimmer.init(url).removeHead("//").done();
                // ':' starts the properties here, and the split uses the LAST policy for the
                // database separator.
                UrlSplitter.splitUrl(result, urlAfterPrefix, "/", ":", UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP_LAST);
                UrlSplitter.getHostPort(result, result.address);
            } else {
                // no server address; the database name comes from the properties
                result.dbHost = null;
                result.dbHostUnavailable = true;
                // The whole remainder is treated as properties so a database key can still supply
                // the name.
                result.dbProps = url.substring(prefix.length()); // everything after the prefix is treated as properties
            }
            StringUtils.tokenizeKeyValuePairs(result.dbProps, ';', '=', new StringUtils.KeyValueTokenHandler() {
                @Override
                public void handle(String propertyName, String propertyValue) {
                    // Both "database" and "databasename" are accepted, in any case; the later one
                    // wins.
                    if("database".equalsIgnoreCase(propertyName)
                            || "databasename".equalsIgnoreCase(propertyName)) {
                        result.dbName = propertyValue;
                    }
                }
            });
        }
    }

    /*
		jdbc:informix-direct://<database>  the information about the host must exist in the Informix sqlhosts file
	*/
    private static class InformixDirectUrlParser extends UrlParser {
        private final String prefix;

        InformixDirectUrlParser(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "Informix";
            // The name is the text after "//" up to the first ';'; the host comes from outside
            // configuration, so it is marked unavailable.
            result.dbName = StringUtils.prefix(url.substring(prefix.length()), ';');
            result.dbHost = null;
            result.dbHostUnavailable = true;
            result.dbPort = null;
        }
    }
}
