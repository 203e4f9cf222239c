package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class HanaDbUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:sap://", HanaDbUrlParser.INSTANCE);
        }
    }

    /*
	 * HANA URL format:
	 *   jdbc:sap://[address]/?[conn-properties] 
	 *   
	 * URL can omit databasename in properties
	 * Multiple database names occur as DBMS tries to intelligently route the connection to the current active node.
	 */
    private static class HanaDbUrlParser extends UrlParser {
        /**
         * The parser keeps no fields, so one shared instance serves every registration.
         */
        private static final HanaDbUrlParser INSTANCE = new HanaDbUrlParser();

        @Override
        public void parse(final UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "HanaDB";
            url = Trimmer.init(url).removeHead("://").done();
            UrlSplitter.splitUrl(result, url, "/", "?", UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
            // HANA may list several nodes separated by ';'; only the part before the first ';' is
            // handed to getHostPort.
            String address = firstAddress(result.address);
            UrlSplitter.getHostPort(result, address);
            // Cleared so a path segment left by splitUrl is never reported as the name; with no
            // databaseName property, dbName stays null.
            result.dbName = null;
            StringUtils.tokenizeKeyValuePairs(result.dbProps, '&', '=', new StringUtils.KeyValueTokenHandler() {
                @Override
                public void handle(String propertyName, String propertyValue) {
                    // Matched case-insensitively; if the property repeats, the last value wins.
                    if ("databaseName".equalsIgnoreCase(propertyName)) {
                        result.dbName = propertyValue;
                    }
                }
            });
        }

        private static String firstAddress(String address) {
            return StringUtils.prefix(address, ';');
        }
    }
}
