/*
 * Parses URLs under five ColdFusion Macromedia prefixes, with each prefix registered to its own
 * parser instance and type name. The IMQ prefix is handled by a fixed mapping that never reads the
 * URL. The other prefixes strip the prefix and leading slashes, split at ';', derive host and port
 * from the address, and set dbName from a databaseName or SID property.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.jdbc.constants.DatabaseConstants;

public final class ColdFusionMacromediaUrlParsing {

	public static final class Factory extends UrlParserFactory {

		@Override
		public void register(UrlParserRegistry registry) {
			registry.register(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_SQLSERVER,
					new ColdFusionMacromediaUrlParser(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_SQLSERVER,
							DatabaseConstants.Types.SQLSERVER));
			registry.register(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_DIRECT_SQLSERVER,
					new ColdFusionMacromediaUrlParser(
							DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_DIRECT_SQLSERVER,
							DatabaseConstants.Types.SQLSERVER));
			registry.register(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_IMQ,
					new ColdFusionMacromediaUrlParser(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_IMQ,
							DatabaseConstants.Types.COLDFUSION_IMQ));
			registry.register(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_ORACLE,
					new ColdFusionMacromediaUrlParser(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_ORACLE,
							DatabaseConstants.Types.ORACLE));
			registry.register(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_SYBASE,
					new ColdFusionMacromediaUrlParser(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_SYBASE,
							DatabaseConstants.Types.SYBASE));
		}

	}

	private static class ColdFusionMacromediaUrlParser extends UrlParser {

		private final String prefix;
		private final String dbType;

		ColdFusionMacromediaUrlParser(String prefix, String dbType) {
			this.prefix = prefix;
			this.dbType = dbType;
		}

		@Override
		public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
			result.dbType = this.dbType;

			// Compares the stored registration prefix, not the URL, so only the parser registered
			// for COLD_FUSION_MACROMEDIA_IMQ takes this branch. It sets name and type to the same
			// constant and topology to 2, then returns before any splitting.
			if (this.prefix.equals(DatabaseConstants.PrefixesC.COLD_FUSION_MACROMEDIA_IMQ)) {
				// 1:1 mapping
				result.dbName = DatabaseConstants.Types.COLDFUSION_IMQ;
				result.dbType = DatabaseConstants.Types.COLDFUSION_IMQ;
				result.dbTopology = 2;
				return;
			}

			// jdbc:macromedia:sqlserver://host:1433;databaseName=mydatabase;
			final String urlAfterPrefixNoSlahes = Trimmer.init(url).removePrefixIgnoreCase(this.prefix).trimLeading('/')
					.done();
			// NO_DB_SEPARATOR is passed here where BeaUrlParsing passes
			// SLASH_DATABASE_NAME_SEPARATOR, so the database name has to come from the properties
			// below.
			UrlSplitter.splitUrl(result, urlAfterPrefixNoSlahes, UrlParsingConstants.NO_DB_SEPARATOR,
					UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR,
					UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);

			UrlSplitter.getHostPort(result, result.address);

			// Cleared after splitting so that no value set during splitting survives. dbName stays
			// null unless a databaseName or SID pair is found.
			result.dbName = null;

			StringUtils.tokenizeKeyValuePairs(result.dbProps,
					UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR.charAt(0),
					UrlParsingConstants.EQUALS_SIGN_PROPERTY_VALUE_SEPARATOR.charAt(0),
					new StringUtils.KeyValueTokenHandler() {
						@Override
						public void handle(String propertyName, String propertyValue) {
							// Both keys are compared case-insensitively and write the same field,
							// so whichever pair is handled last wins. For
							// "host:1433;databaseName=mydatabase;" the name becomes mydatabase.
							if ("databaseName".equalsIgnoreCase(propertyName)) {
								result.dbName = propertyValue;
							} else if ("SID".equalsIgnoreCase(propertyName)) {
								result.dbName = propertyValue;
							}
						}
					});
		}
	}

}
