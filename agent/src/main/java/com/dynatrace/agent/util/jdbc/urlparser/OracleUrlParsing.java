package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

public final class OracleUrlParsing {
    public static final class Factory extends UrlParserFactory {
        @Override
        public void register(UrlParserRegistry registry) {
            registry.register("jdbc:oracle:", OracleUrlParser.INSTANCE);
            registry.register("jdbc:phdboracle:", OracleUrlParser.INSTANCE);
        }
    }

    /*
	Oracle
	https://docs.oracle.com/cd/E11882_01/appdev.112/e13995/oracle/jdbc/OracleDriver.html#getConnection(java.lang.String,%20java.util.Properties)
	https://www.oracle.com/technetwork/database/enterprise-edition/documentation/index-090469.html (Database JDBC)
		jdbc:oracle:thin:user/pass@host:port:SID
		jdbc:oracle:oci:user/pass@host:port:SID
		jdbc:oracle:oci:user/pass@//host:port/sn // Oracle 11g
		jdbc:oracle:oci:user/pass@DB_instance_name in tnsnames.ora file
		jdbc:oracle:oci:user/pass@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=host)(PORT=port))(CONNECT_DATA=(SERVICE_NAME=sid)))
		jdbc:oracle:oci:user/pass@ldap://[host][:port]/dbname [params][,context]
	 */
    public static class OracleUrlParser extends UrlParser {
        private static final String LDAP = "ldap:";
        private static final OracleUrlParser INSTANCE = new OracleUrlParser();

        /**
         * @return OracleUrlParser instance which can be used to reparse names using {@link #sanitizeDbName(String)}
         */
        public static OracleUrlParser getInstance() {
            return INSTANCE;
        }

        @Override
        public void parse(UrlParserResult result, String url, String lowerUrl) {
            result.dbType = "Oracle";
            // A DESCRIPTION= block is read by key, preferring service_name and falling back to
            // sid.
            if (hasDescription(lowerUrl)) { //URL completely in the first format
                result.dbName = extractRacValues("service_name", url, lowerUrl);
                if (result.dbName == null) {
                    result.dbName = extractRacValues("sid", url, lowerUrl);
                }
                result.dbHost = extractRacValues("host", url, lowerUrl);
                result.dbPort = extractRacValues("port", url, lowerUrl);
            } else {
                // Oracle thin, OCI and LDAP
                String urlAfterAt = Trimmer.init(url).removeHead("@").done();
                if (urlAfterAt.startsWith(LDAP)) {
                    urlAfterAt = urlAfterAt.substring(LDAP.length());
                    // discard the LDAP context, if any, to get to the oracle host name and database name
                    int ldapContextIndex = urlAfterAt.indexOf(",");
                    // A comma at index 0 is left in place; the context starts at the first comma.
                    if (ldapContextIndex > 0) {
                        urlAfterAt = urlAfterAt.substring(0, ldapContextIndex);
                    }
                }
                if (urlAfterAt.startsWith("//")) {
                    // Oracle-11g is also known under the 'easy connect' naming syntax: @[//]host[:port][/service_name] - drop the "//"
                    urlAfterAt = urlAfterAt.substring(2);
                }
                // Three parts mean host:port:SID; any other count is tried as host[:port]/name,
                // with the name taken even when there is no '/'.
                int nComp = UrlSplitter.getHostPortNameOracle(result, urlAfterAt);
                if (nComp != 3) {
                    UrlSplitter.splitUrl(result, urlAfterAt, "/", UrlParsingConstants.NO_PROP_SEPARATOR, UrlSplitter.UrlSplitPolicy.EXTRACT_DBNAME_IF_NO_DB_SEP);
                    UrlSplitter.getHostPort(result, result.address);
                }
                if (result.dbHost != null) {
                    // Brackets are removed from an IPv6 literal such as "[::1]".
                    result.dbHost = StringUtils.remove(result.dbHost, "[]");
                }
            }
        }

        /**
         * Takes database name in same format as it appears in URLs, identifies real name and returns it
         *
         * @param dbName Database name which is already extracted from connection URL
         * @return Real dbName, can be the same as dbName parameter's value (if parameter is already proper name)
         */
        public String sanitizeDbName(String dbName) {
            String dbNameParsed = dbName;
            // this has to be improved when there will be Oracle addresses with multiple names
            String dbNameLower = dbName.toLowerCase();
            if (hasDescription(dbNameLower)) { // Oracle cluster definition
                dbNameParsed = UrlParsingUtil.extractRacValues(dbName, dbNameLower, "service_name");
                if (dbNameParsed == null) {
                    dbNameParsed = UrlParsingUtil.extractRacValues(dbName, dbNameLower, "sid");
                }
            } else {
                //        jdbc:oracle:oci:user/pass@ldap://[host][:port]/dbname [params][,context]
                // or:    jdbc:oracle:oci:user/pass@(cfg._SERVICE=salud)
                String[] splitByColon = StringUtils.split(dbName, ':');
                if (splitByColon.length == 3) {
                    dbNameParsed = splitByColon[2];
                } else {
                    int indexOfLastSlash = dbName.lastIndexOf('/');
                    if (indexOfLastSlash != -1 && indexOfLastSlash != dbName.length() - 1) {
                        dbNameParsed = dbName.substring(indexOfLastSlash + 1);
                    }
                }
            }
            return dbNameParsed;
        }

        private static boolean hasDescription(String lowerUrl) {
            // Matches "description=" with or without one space before '='.
            return lowerUrl.contains("description=") || lowerUrl.contains("description =");
        }

        private static String extractRacValues(String key, String url, String lowerUrl) {
            return InternalUrlParsingUtil.extractRacValues(url, lowerUrl, key);
        }
    }
}
