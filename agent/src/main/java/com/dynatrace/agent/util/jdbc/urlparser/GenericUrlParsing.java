/*
 * Builds a parser for any prefix whose URLs follow the pattern prefix, address, database
 * separator, properties separator. getFactory captures the four settings in a Factory. Its
 * register method creates one GenericUrlParser with the same values under that prefix. parse then
 * sets the type, strips the prefix, splits the rest with the given separators, and derives host
 * and port.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

public final class GenericUrlParsing {

	/**
	 * Holds the settings only until register hands them to a new parser. Calling register twice
	 * registers two parser instances under the same prefix.
	 */
	private static class Factory extends UrlParserFactory {

		private final String prefix;
		private final String databaseSeparator;
		private final String propertiesSeparator;
		private final String dbType;

		Factory(String prefix, String databaseSeparator, String propertiesSeparator, String dbType) {
			this.prefix = prefix;
			this.databaseSeparator = databaseSeparator;
			this.propertiesSeparator = propertiesSeparator;
			this.dbType = dbType;
		}

		@Override
		public void register(UrlParserRegistry registry) {
			registry.register(this.prefix,
					new GenericUrlParser(this.prefix, this.databaseSeparator, this.propertiesSeparator, this.dbType));
		}

	}

	static Factory getFactory(String prefix, String databaseSeparator, String propertiesSeparator, String dbType) {
		return new Factory(prefix, databaseSeparator, propertiesSeparator, dbType);
	}

	static class GenericUrlParser extends UrlParser {

		private final String prefix;
		private final String databaseSeparator;
		private final String propertiesSeparator;
		private final String dbType;

		GenericUrlParser(String prefix, String databaseSeparator, String propertiesSeparator, String dbType) {
			this.prefix = prefix;
			this.databaseSeparator = databaseSeparator;
			this.propertiesSeparator = propertiesSeparator;
			this.dbType = dbType;
		}

		@Override
		public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
			result.dbType = this.dbType;
			final String urlAfterPrefix = Trimmer.init(url).removePrefixIgnoreCase(this.prefix).done();

			// The separators come from the factory and can differ per prefix, while the split
			// policy is fixed to EXTRACT_ADDRESS_IF_NO_DB_SEP.
			UrlSplitter.splitUrl(result, urlAfterPrefix, this.databaseSeparator, this.propertiesSeparator,
					UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);

			UrlSplitter.getHostPort(result, result.address);
		}

	}

}
