package com.dynatrace.agent.introspection.jdbc.bootstrap;

public final class SqlStringUtils {
    private static final String UNKNOWN = "<unknown>";
    private static final String EMPTY = "";

    public static String getClassname(Object obj) {
        return obj == null ? "null" : obj.getClass().getName();
    }

    /**
     * Appends appendSql to sql, so that they are separated by "; " characters
     *
     * @param sql the first SQL string (may be null)
     * @param appendSql the second SQL string (may be null)
     * @return either sql, or appendSql, or their combined string (never null, unless both are null)
     */
    public static String appendSql(String sql, String appendSql) {
        if (sql == null) {
            return appendSql;
        }
        if (appendSql == null) {
            return sql;
        }
        StringBuilder buf = new StringBuilder();
        buf.append(sql);
        // If sql already ends with ';', only a space is added, e.g. "a;" + "b" gives "a; b".
        if (sql.endsWith(";")) {
            buf.append(" ");
        } else if (!endsWithIgnoreWhitespace(sql, ';')) {
            buf.append("; ");
        }
        buf.append(appendSql);
        return buf.toString();
    }

    /**
     * Scans backwards past whitespace only; the first non-whitespace character decides the result.
     * An empty text gives false.
     */
    public static boolean endsWithIgnoreWhitespace(String text, char ch) {
        for (int i = text.length() - 1; i >= 0; --i) {
            char c = text.charAt(i);
            if (c == ch) {
                return true;
            }
            if (!Character.isWhitespace(c)) {
                break;
            }
        }
        return false;
    }

    public static String makeUnknownIfNull(String value) {
        return value == null ? UNKNOWN : value;
    }

    public static String makeEmptyIfNull(String value) {
        return value == null ? EMPTY : value;
    }
}
