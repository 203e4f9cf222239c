/*
 * Package-private helpers for the parsers: a pass-through to UrlParsingUtil.extractRacValues, and
 * a map from lower-case driver tokens to the database type names used in results.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

/**
 * This class defines some utility methods that should only be used internally.
 */
final class InternalUrlParsingUtil {
    private InternalUrlParsingUtil() {
    }

    static String extractRacValues(String url, String lowerUrl, String key) {
        return UrlParsingUtil.extractRacValues(url, lowerUrl, key);
    }

    /**
     * Matching is exact and case-sensitive, so "MySQL" or "derby" come back unchanged. A null
     * driver throws NullPointerException at the first equals call.
     */
    static String mapDriverToDbType(final String driver) {
        if (driver.equals("db2")) {
            return "DB2";
        } else if (driver.equals("mysql")) {
            return "MySQL";
        } else if (driver.equals("oracle")) {
            return "Oracle";
        } else if (driver.equals("sqlserver")) {
            return "SQL Server";
        } else if (driver.equals("sybase")) {
            return "Sybase";
        } else if (driver.equals("informix")) {
            return "Informix";
        } else if (driver.equals("postgresql")) {
            return "PostgreSQL";
        } else if (driver.equals("openedge")) {
            return "Progress";
        }
        return driver;
    }
}
