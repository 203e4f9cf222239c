/*
 * Registers one shared FirebirdUrlParser for the FIREBIRD prefix. Parsing sets the type, strips
 * the prefix (which already includes "//"), splits the rest at '/' for the database and '?' for
 * properties, and derives host and port from the address.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.jdbc.constants.DatabaseConstants;

public final class FirebirdUrlParsing {

	public static final class Factory extends UrlParserFactory {

		@Override
		public void register(UrlParserRegistry registry) {
			registry.register(DatabaseConstants.Prefixes.FIREBIRD, FirebirdUrlParser.INSTANCE);
		}

	}

	private static class FirebirdUrlParser extends UrlParser {

		/**
		 * A single instance serves every call. The class has no fields, so sharing it keeps no
		 * state between parses.
		 */
		private static final FirebirdUrlParser INSTANCE = new FirebirdUrlParser();

		@Override
		public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
			// jdbc:firebirdsql://host:port/database

			result.dbType = DatabaseConstants.Types.FIREBIRD;
			final String urlAfterPrefix = Trimmer.init(url).removePrefixIgnoreCase(DatabaseConstants.Prefixes.FIREBIRD)
					.done();

			// Passes EXTRACT_DBNAME_IF_NO_DB_SEP where the other parsers in this package pass
			// EXTRACT_ADDRESS_IF_NO_DB_SEP, so input such as "host:port/database" or text without
			// '/' is split under a different policy.
			UrlSplitter.splitUrl(result, urlAfterPrefix, UrlParsingConstants.SLASH_DATABASE_NAME_SEPARATOR,
					UrlParsingConstants.QUESTION_MARK_PROPERTY_SEPARATOR,
					UrlSplitter.UrlSplitPolicy.EXTRACT_DBNAME_IF_NO_DB_SEP);

			UrlSplitter.getHostPort(result, result.address);
		}

	}

}
