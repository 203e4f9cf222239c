/*
 * Registers and implements parsers that fill a UrlParserResult with the database type, host, port
 * and name taken from DB2 JDBC URLs. The factory maps three prefixes in the registry: the plain
 * DB2 prefix to one parser, the as400 prefix to another, and a second as400 prefix to a generic
 * slash-and-semicolon parser. Each parser writes straight into the result it is given and returns
 * nothing.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.jdbc.constants.DatabaseConstants;

public final class Db2UrlParsing {

	public static final class Factory extends UrlParserFactory {

		@Override
		public void register(UrlParserRegistry registry) {
			// Both custom parsers keep no state, so one shared instance serves every URL.
			registry.register(DatabaseConstants.PrefixesC.DB2, Db2UrlParser.INSTANCE);
			registry.register(DatabaseConstants.PrefixesC.DB2_400, Db2as400UrlParser.INSTANCE);
			// This prefix needs no custom code: the generic parser splits on a slash before the
			// database name and on semicolons between properties, and still reports the DB2 type.
			registry.register(DatabaseConstants.Prefixes.DB2_400,
					new GenericUrlParsing.GenericUrlParser(DatabaseConstants.Prefixes.DB2_400,
							UrlParsingConstants.SLASH_DATABASE_NAME_SEPARATOR,
							UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR,
							DatabaseConstants.Types.DB2));
		}

	}

	private static class Db2UrlParser extends UrlParser {

		private static final Db2UrlParser INSTANCE = new Db2UrlParser();

		@Override
		public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
			// jdbc:db2:user/password@MyDatabasename
			// jdbc:db2://host:port/databasename

			result.dbType = DatabaseConstants.Types.DB2;

			// Prefix removal ignores case, so an upper-case "JDBC:DB2:" is handled like the
			// lower-case form.
			String urlAfterPrefix = Trimmer.init(url).removePrefixIgnoreCase(DatabaseConstants.PrefixesC.DB2).done();
			// Only the "//host:port/db" form has leading slashes stripped; the "user/password@db"
			// form is passed to the splitter unchanged.
			if (urlAfterPrefix.startsWith(UrlParsingConstants.SLASH_DATABASE_NAME_SEPARATOR)) {
				urlAfterPrefix = Trimmer.init(urlAfterPrefix).trimLeading('/').done();
			}
			// If no slash separator is found, the whole rest becomes the database name rather than
			// the address.
			UrlSplitter.splitUrl(result, urlAfterPrefix, UrlParsingConstants.SLASH_DATABASE_NAME_SEPARATOR,
					UrlParsingConstants.COLON_PROPERTY_VALUE_SEPARATOR,
					UrlSplitter.UrlSplitPolicy.EXTRACT_DBNAME_IF_NO_DB_SEP);

			// This must run after the split because it reads result.address, which splitUrl has
			// just set.
			UrlSplitter.getHostPort(result, result.address);
		}

	}

	private static class Db2as400UrlParser extends UrlParser {

		private static final Db2as400UrlParser INSTANCE = new Db2as400UrlParser();

		@Override
		public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
			// jdbc:as400:host;database name=dbname...
			result.dbType = DatabaseConstants.Types.DB2;

			final String urlAfterPrefix = Trimmer.init(url).removePrefixIgnoreCase(DatabaseConstants.PrefixesC.DB2_400)
					.done();

			// separator between hostname and parameters
			final int semicolonIndex = urlAfterPrefix.indexOf(';');
			// Without a semicolon there are no properties, so the whole remainder becomes the host
			// and dbName is left untouched.
			if (semicolonIndex != -1) {
				// For "sys1;database name=SALES", the host is "sys1" and the rest, "database
				// name=SALES", is tokenized and sets dbName to SALES.
				result.dbHost = urlAfterPrefix.substring(0, semicolonIndex);
				StringUtils.tokenizeKeyValuePairs(urlAfterPrefix.substring(semicolonIndex + 1),
						UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR.charAt(0),
						UrlParsingConstants.EQUALS_SIGN_PROPERTY_VALUE_SEPARATOR.charAt(0),
						new StringUtils.KeyValueTokenHandler() {
							@Override
							public void handle(String propertyName, String propertyValue) {
								// "database" is accepted as an alias; if both keys appear, the
								// later one wins.
								if ("database name".equalsIgnoreCase(propertyName)
										|| "database".equalsIgnoreCase(propertyName)) /* alias */ {
									result.dbName = propertyValue;
								}
							}
						});
			} else {
				result.dbHost = urlAfterPrefix;
			}
		}

	}

}
