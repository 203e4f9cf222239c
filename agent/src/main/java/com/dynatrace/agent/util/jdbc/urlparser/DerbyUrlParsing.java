/*
 * Parses URLs under the DERBY prefix and its classpath, directory, memory and jar forms, with one
 * parser instance per prefix. Each parser first strips the base DERBY prefix and any ';' tail,
 * then removeSubsubprotocol drops the extra text of the longer prefix. A location starting with
 * "//" is treated as client/server and yields host, port and name. Any other location is treated
 * as an embedded database named by the location. The jar variant overrides only
 * removeSubsubprotocol, so that it also skips the archive path in parentheses.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.jdbc.constants.DatabaseConstants;

public final class DerbyUrlParsing {

	public static final class Factory extends UrlParserFactory {

		@Override
		public void register(UrlParserRegistry registry) {
			registry.register(DatabaseConstants.PrefixesC.DERBY,
					new DerbyUrlParser(DatabaseConstants.PrefixesC.DERBY));
			registry.register(DatabaseConstants.PrefixesC.DERBY_CLASSPATH,
					new DerbyUrlParser(DatabaseConstants.PrefixesC.DERBY_CLASSPATH));
			registry.register(DatabaseConstants.PrefixesC.DERBY_DIRECTORY,
					new DerbyUrlParser(DatabaseConstants.PrefixesC.DERBY_DIRECTORY));
			registry.register(DatabaseConstants.PrefixesC.DERBY_MEMORY,
					new DerbyUrlParser(DatabaseConstants.PrefixesC.DERBY_MEMORY));
			registry.register(DatabaseConstants.PrefixesC.DERBY_JAR,
					new JarDerbyUrlParser(DatabaseConstants.PrefixesC.DERBY_JAR));
		}

	}

	private static class DerbyUrlParser extends UrlParser {

		private final String prefix;

		DerbyUrlParser(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public void parse(final UrlParserResult result, final String url, final String lowerUrl) {
			// jdbc:derby://hostname:port/C:/derby_database
			// jdbc:derby:MyColleague'sDatabase
			// jdbc:derby:jar:(C:/derby/frenchTeam.jar)MyFrenchTeamDatabase

			final String subsubProtocolAndLocation = Trimmer.init(url)
					.removePrefixIgnoreCase(DatabaseConstants.PrefixesC.DERBY).removeTail(";").done();

			final String location = removeSubsubprotocol(subsubProtocolAndLocation);

			if (location.startsWith("//")) {
				// jdbc:derby://hostname:port/C:/derby_database;create=true
				final String hostPortDbName = location.substring(2);
				UrlSplitter.splitUrl(result, hostPortDbName, UrlParsingConstants.SLASH_DATABASE_NAME_SEPARATOR,
					UrlParsingConstants.SEMICOLON_PROPERTY_SEPARATOR,
					UrlSplitter.UrlSplitPolicy.EXTRACT_ADDRESS_IF_NO_DB_SEP);
				UrlSplitter.getHostPort(result, result.address);
				result.dbType = DatabaseConstants.Types.DERBY_CLIENT;
				// Client URLs get topology 1 here, and embedded ones get 2 below.
				result.dbTopology = 1;
			} else {
				// The whole remaining location becomes the name, so "jdbc:derby:memory:db" gives
				// "db".
				result.dbName = location;
				result.dbType = DatabaseConstants.Types.DERBY_EMBEDDED;
				result.dbTopology = 2;
			}
		}

		protected String removeSubsubprotocol(final String part) {
			// jdbc:derby:MyDatabase
			final int cutoff = this.prefix.length() - DatabaseConstants.PrefixesC.DERBY.length();
			return part.substring(cutoff);
		}
	}

	private static class JarDerbyUrlParser extends DerbyUrlParser {

		JarDerbyUrlParser(String prefix) {
			super(prefix);
		}

		@Override
		protected String removeSubsubprotocol(final String part) {
			// jdbc:derby:jar:(C:/derby/frenchTeam.jar)MyFrenchTeamDatabase
			String result = super.removeSubsubprotocol(part);
			// Searches the whole part, not the already-cut result, for the first ')'. If one is
			// found, the text after it replaces the super result, so
			// "jar:(C:/derby/frenchTeam.jar)MyFrenchTeamDatabase" yields MyFrenchTeamDatabase.
			// Without a ')', the plain cut of "jar:" is returned.
			final int pathToArchiveEndIndex = part.indexOf(')');
			if (pathToArchiveEndIndex != -1) {
				result = part.substring(pathToArchiveEndIndex + 1);
			}
			return result;
		}

	}

}
