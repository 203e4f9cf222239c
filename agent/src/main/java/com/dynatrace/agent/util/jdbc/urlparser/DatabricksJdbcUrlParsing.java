/*
 * Registers one parser for the DATABRICKS prefix. The parser sets the type, keeps the text after
 * "://" without its ';' tail, splits that text at the HTTP path separator, and derives host and
 * port from the address part. No property handler runs.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.jdbc.constants.DatabaseConstants;

public class DatabricksJdbcUrlParsing {

    public static final class Factory extends UrlParserFactory {

        @Override
        public void register(UrlParserRegistry registry) {
            registry.register(DatabaseConstants.Prefixes.DATABRICKS, new DatabricksJdbcUrlParser());
        }

    }

    private static class DatabricksJdbcUrlParser extends UrlParser {
        @Override
        public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
            // jdbc:databricks://host:port/http_path;property1=value1;property2=value2...
            result.dbType = DatabaseConstants.Types.DATABRICKS;

            // The ';' tail is cut before splitting, so "host:443/sql;a=1" becomes "host:443/sql".
            // This is also why null is passed as the property separator.
            final String urlAfterSlashes = Trimmer.init(url).removeHead("://").removeTail(";").done();
            UrlSplitter.splitUrl(result, urlAfterSlashes, UrlParsingConstants.SLASH_HTTP_PATH_SEPARATOR, null,
                    UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);

            UrlSplitter.getHostPort(result, result.address);
        }
    }
}
