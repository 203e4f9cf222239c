/*
 * Parses URLs under the ORACLE_BEA and DB2_BEA prefixes. The factory registers one BeaUrlParser
 * per prefix, and each parser carries the type name it assigns. Parsing strips the prefix and any
 * leading slashes, splits the rest at '/' and ';', derives host and port from the address part,
 * and takes the database name from a databasename property.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.jdbc.constants.DatabaseConstants;

public final class BeaUrlParsing {

	public static final class Factory extends UrlParserFactory {

		@Override
		public void register(UrlParserRegistry registry) {
			// Each parser keeps its own prefix so that parse strips exactly the text it was
			// registered under.
			registry.register(DatabaseConstants.PrefixesC.ORACLE_BEA, new BeaUrlParser(
					DatabaseConstants.PrefixesC.ORACLE_BEA, DatabaseConstants.Types.ORACLE));
			registry.register(DatabaseConstants.PrefixesC.DB2_BEA,
					new BeaUrlParser(DatabaseConstants.PrefixesC.DB2_BEA, DatabaseConstants.Types.DB2));
		}

	}

	private static class BeaUrlParser extends UrlParser {

		private final String prefix;
		private final String dbType;

		BeaUrlParser(String prefix, String dbType) {
			this.prefix = prefix;
			this.dbType = dbType;
		}

		@Override
		public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
			result.dbType = this.dbType;

			// jdbc:bea:oracle://hostname:1521;databasename=mydatabase
			final String urlAfterPrefixWithoutSlashes = Trimmer.init(url).removePrefixIgnoreCase(this.prefix)
					.trimLeading('/').done();
			// For the example above, the text passed in is
			// "hostname:1521;databasename=mydatabase", which contains no '/' database separator.
			UrlSplitter.splitUrl(result, urlAfterPrefixWithoutSlashes, UrlParsingConstants.SLASH_DATABASE_NAME_SEPARATOR,
					UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR,
					UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);

			UrlSplitter.getHostPort(result, result.address);

			StringUtils.tokenizeKeyValuePairs(result.dbProps,
					UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR.charAt(0),
					UrlParsingConstants.EQUALS_SIGN_PROPERTY_VALUE_SEPARATOR.charAt(0),
					new StringUtils.KeyValueTokenHandler() {
						@Override
						public void handle(String propertyName, String propertyValue) {
							// Compared case-insensitively, so DatabaseName or DATABASENAME also
							// sets dbName. Each matching pair overwrites any earlier value.
							if ("databasename".equalsIgnoreCase(propertyName)) {
								result.dbName = propertyValue;
							}
						}
					});
		}
	}

}
