/*
 * Parses URLs under the DATADIRECT and WEBLOGIC prefixes, where the segment after the prefix names
 * a driver. If the driver segment starts with "pool:", only the pool name is recorded. Otherwise
 * the driver is mapped to a type, the text after "://" is split at ';' into address and
 * properties, host and port are derived, and the database name comes from one of three property
 * keys.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.jdbc.constants.DatabaseConstants;

public final class DataDirectUrlParsing {

	public static final class Factory extends UrlParserFactory {

		@Override
		public void register(UrlParserRegistry registry) {
			registry.register(DatabaseConstants.PrefixesC.DATADIRECT,
					new DataDirectUrlParser(DatabaseConstants.PrefixesC.DATADIRECT));
			registry.register(DatabaseConstants.PrefixesC.WEBLOGIC,
					new DataDirectUrlParser(DatabaseConstants.PrefixesC.WEBLOGIC));
		}

	}

	private static class DataDirectUrlParser extends UrlParser {

		private final String prefix;

		DataDirectUrlParser(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
			// jdbc:datadirect:oracle://server:port;serviceName=MyOracleService
			final String driver = Trimmer.init(url).removePrefixIgnoreCase(this.prefix).removeTail("://").done();
			// For example, a driver segment "pool:MyPool" sets dbName to "MyPool" and returns with
			// dbType, host and port left untouched.
			if (driver.startsWith("pool:")) {
				// the name of the connection pool - no further details available
				result.dbName = driver.substring("pool:".length());
				return;
			}

			result.dbType = InternalUrlParsingUtil.mapDriverToDbType(driver);

			// Starts again from the full URL rather than from driver, keeping only what follows
			// "://".
			final String urlAfterSlashes = Trimmer.init(url).removeHead("://").done();
			UrlSplitter.splitUrl(result, urlAfterSlashes, null, UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR,
					UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
			UrlSplitter.getHostPort(result, result.address);

			// Clears any name left by splitting, so dbName stays null unless one of the three keys
			// below appears.
			result.dbName = null;

			StringUtils.tokenizeKeyValuePairs(result.dbProps,
					UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR.charAt(0),
					UrlParsingConstants.EQUALS_SIGN_PROPERTY_VALUE_SEPARATOR.charAt(0),
					new StringUtils.KeyValueTokenHandler() {
						@Override
						public void handle(String propertyName, String propertyValue) {
							// property names are matched case-insensitively
							if ("DatabaseName".equalsIgnoreCase(propertyName)
									|| "LocationName".equalsIgnoreCase(propertyName)
									|| "ServiceName".equalsIgnoreCase(propertyName)) {
								result.dbName = propertyValue;
							}
						}
					});
		}
	}

}
