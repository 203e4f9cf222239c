/*
 * Unwraps "jdbc:tracing:" URLs by removing the tracing prefix and parsing the inner JDBC URL
 * through the full parser dispatch. The fields found there are copied into the caller's result.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

public final class OpenTracingJdbcUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:tracing:", new OpenTracingJdbcUrlParser("jdbc:tracing:"));
        }
    }

    /*
		 org.jitsi	https://github.com/open-tracing/jitsi-opentracing-jdbc
		 jdbc:tracing:[db2|derby|hsqldb|h2|mysql|oracle|postgresql|sqlite|mariadb|sqlserver|]:[user/password@]//[host]:[port]/[database][params]
	 */
    private static class OpenTracingJdbcUrlParser extends UrlParser {
        private final String prefix;

        OpenTracingJdbcUrlParser(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void parse(final UrlParserResult result, String url, String lowerUrl) {
            String cleanUrl = "jdbc:" + Trimmer.init(url).removePrefixIgnoreCase(prefix).done();
            UrlParserResult resultOfCleanUrl = URLParsingHelper.parseUrl(cleanUrl);
            // The inner parse fills a fresh result object, so its fields reach the caller only
            // through this apply step.
            result.apply(resultOfCleanUrl);
        }
    }
}
