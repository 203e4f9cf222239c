/*
 * Parses Layer 7 JDBC URLs of the form "jdbc:l7tech:<driver>://address;props". It maps the driver
 * token to a database type, then splits the address from ';'-separated properties. The database
 * name and the load-balanced topology come only from those properties.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

/**
 * CA Layer 7 API
 */
public class L7TechJdbcUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:l7tech:", new L7TechJdbcUrlParser("jdbc:l7tech:"));
        }
    }

    private static class L7TechJdbcUrlParser extends UrlParser {
        private final String prefix;

        L7TechJdbcUrlParser(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            String driver = Trimmer.init(url).removePrefixIgnoreCase(prefix).removeTail("://").done();
            // the driver name follows a '>' if one is present
            int gtIdx = driver.indexOf('>');
            // The test uses > 0, so a '>' at index 0 is kept; "x>oracle" becomes "oracle" after
            // the first '>'.
            if (gtIdx > 0) {
                driver = driver.substring(gtIdx + 1);
            }
            result.dbType = InternalUrlParsingUtil.mapDriverToDbType(driver);
            // eat-up everything after the prefix
            url = Trimmer.init(url).removeHead("://").done();
            // A null database separator means no name is taken from a path; the name comes only
            // from DatabaseName.
            UrlSplitter.splitUrl(result, url, null, ";", UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
            UrlSplitter.getHostPort(result, result.address);
            // Reset so that only the DatabaseName property can supply the name.
            result.dbName = null;
            StringUtils.tokenizeKeyValuePairs(result.dbProps, ';', '=', new StringUtils.KeyValueTokenHandler() {
                @Override
                public void handle(String propertyName, String propertyValue) {
                    if ("DatabaseName".equalsIgnoreCase(propertyName)) {
                        result.dbName = propertyValue;
                    }
                    // parseBoolean accepts "true" in any case; "false" or other text leaves the
                    // topology as it was.
                    if ("LoadBalancing".equalsIgnoreCase(propertyName) && Boolean.parseBoolean(propertyValue)) {
                        result.dbTopology = 4;
                    }
                    // Any non-empty AlternateServers value also marks the topology 4, independent
                    // of LoadBalancing.
                    if ("AlternateServers".equalsIgnoreCase(propertyName) && !StringUtils.isNullOrEmpty(propertyValue)) {
                        result.dbTopology = 4;
                    }
                }
            });
        }
    }
}
