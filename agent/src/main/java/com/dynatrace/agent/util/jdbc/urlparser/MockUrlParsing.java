/*
 * Maps the "jdbc:mock" prefix to a parser that fills fixed type, host and name values.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

public final class MockUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:mock", MockUrlParser.INSTANCE);
        }
    }

    /*
		mock		jdbc:mock
	 */
    private static class MockUrlParser extends UrlParser {
        private static final MockUrlParser INSTANCE = new MockUrlParser();

        /**
         * The URL is ignored; port, properties and topology are left untouched.
         */
        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "mocktype";
            result.dbHost = "mockhost";
            result.dbName = "mockname";
        }
    }
}
