/*
 * Tags prefixed to JDBC debug messages; each bracketed tag ends in a space because
 * LogUtil.logTagged joins tag and text directly.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

public final class LogConst {
    public static final String LOGTAG_PREFIX_JDBC = "jdbc";
    public static final String LOGTAG_EPTRAK = "[eptrak] ";
    public static final String LOGTAG_PROPA = "[propa] ";
    public static final String LOGTAG_ROWS = "[rows] ";
    public static final String LOGTAG_ATT_CP = "[attcp] ";
    public static final String LOGTAG_ATT_SQL = "[attsql] ";
    public static final String LOGTAG_ICD = "[icd] ";

    private LogConst() {}
}
