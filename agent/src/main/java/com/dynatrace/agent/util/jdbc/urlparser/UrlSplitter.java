package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

/**
 * This class helps split the database URL into host, port and database name.
 *
 */
class UrlSplitter {

	enum UrlSplitPolicy {
		EXTRACT_ADDRESS_IF_NO_DB_SEP,

		/**
		 * In this case the address can contain more than one propSeparator and could be extracted by taking the last propSeparator into consideration
		 */
		EXTRACT_ADDRESS_IF_NO_DB_SEP_LAST,

		/**
		 * In this case the address isn't extracted, always the dbname is returned when no dbSeparator is present. This case is implemented for dbs like Firebird, Paradox, HyperFileSQL
		 */
		EXTRACT_DBNAME_IF_NO_DB_SEP,
	}

	/**
	 * Fills address, dbName and dbProps of result; when dbSeparator occurs, the policy is ignored
	 * and the text after it is split into name and properties at propSeparator.
	 */
	static void splitUrl(UrlParserResult result, String urlPart, String dbSeparator, String propSeparator, UrlSplitPolicy policy) {
		String splitByDbSepSuffix = StringUtils.suffix(urlPart, dbSeparator);

		if (splitByDbSepSuffix != null) {
			result.address = StringUtils.prefix(urlPart, dbSeparator);
			result.dbName = StringUtils.prefix(splitByDbSepSuffix, propSeparator);
			result.dbProps = StringUtils.suffix(splitByDbSepSuffix, propSeparator);
		} else {
			switch (policy) {
				case EXTRACT_ADDRESS_IF_NO_DB_SEP:
					result.address = StringUtils.prefix(urlPart, propSeparator);
					result.dbName = null;
					result.dbProps = StringUtils.suffix(urlPart, propSeparator);
					break;
				case EXTRACT_ADDRESS_IF_NO_DB_SEP_LAST:
					// Splits at the last propSeparator, so an address that itself contains the
					// separator stays whole.
					result.address = StringUtils.lastPrefix(urlPart, propSeparator);
					result.dbName = null;
					result.dbProps = StringUtils.lastSuffix(urlPart, propSeparator);
					break;
				case EXTRACT_DBNAME_IF_NO_DB_SEP:
					result.address = null;
					result.dbName = StringUtils.prefix(urlPart, propSeparator);
					result.dbProps = StringUtils.suffix(urlPart, propSeparator);
					break;
				default:
					throw new IllegalArgumentException("Unknown policy: " + policy);

			}
		}

	}

	/**
	 * Always clears host and port first, so stale values never survive an empty or malformed
	 * input.
	 */
	static void getHostPort(UrlParserResult result, String hostPort) {
		result.dbHost = null;
		result.dbPort = null;
		if (hostPort == null || hostPort.length() == 0) {
			return;
		}

		if (hostPort.charAt(0) == '[') {
			// IPv6 address in format [<address>]:port
			int indexOfClosingBracket = hostPort.indexOf(']');
			// An unclosed '[' leaves both host and port null.
			if (indexOfClosingBracket < 0)
				return;
			// The brackets stay part of the host, e.g. "[::1]:5432" gives host "[::1]" and port
			// "5432".
			result.dbHost = hostPort.substring(0, indexOfClosingBracket + 1);

			// now we expect ":port",
			if ((hostPort.length() > indexOfClosingBracket + 1) && (hostPort.charAt(indexOfClosingBracket + 1) == ':')) {
				result.dbPort = hostPort.substring(indexOfClosingBracket + 2);
			}
		} else { // IPv4 address
			result.dbHost = StringUtils.prefix(hostPort, ':');
			result.dbPort = StringUtils.suffix(hostPort, ':');
		}

	}

	/**
	 * Assigns colon-separated tokens in order: host, port, database name; further tokens are
	 * ignored. Returns whatever StringUtils.tokenize returns.
	 */
	static int getHostPortNameOracle(final UrlParserResult result, String urlAfterAt) {
		// <host>:<port>:<instance_name>
		// Possible formats:
		// - host:port:SID
		// - [IPv6]:port:SID

		return StringUtils.tokenize(urlAfterAt, ':', new StringUtils.TokenHandler() {

			@Override
			public void handle(int index, String value) {
				switch (index) {
					case 0: // host (might be an IPv6 in []
						result.dbHost = value;
						break;
					case 1: // port
						result.dbPort = value;
						break;
					case 2: // db_name
						result.dbName = value;
						break;
					default:
						// ignore
						break;
				}
			}
		});
	}

}
