/*
 * Collects the details of one JDBC statement call (trimmed SQL, prepared flag, bind values, row
 * count, method type) and writes them into a SQL node attachment on the trace tag's sub path.
 * createEntryAttachment may open the attachment early. createExitAttachment reuses that attachment
 * or opens a new one, then fills it using the capture length and normalization setting from the
 * JDBC sensor properties. reset clears the per-call fields so the instance can serve the next
 * statement. The entry point tracker, the RsState and the shared result set state are not touched
 * by reset.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;
import com.dynatrace.agent.util.WeakIdentityHashMap;

import java.util.ArrayList;
import java.util.Map;

import static com.dynatrace.agent.introspection.jdbc.bootstrap.LogConst.LOGTAG_ATT_SQL;

public final class JdbcState extends SensorState {
    /**
     * Holds collected result set data.
     */
    public static final class SharedRsState {
        public int depth = 0;
        public int rowCount = 0;
        public long durationNanos = 0;
        public long startNanos = 0;
        public boolean sentReport;
    }

    public static final class RsState {
        public final EntryPointTracker executeQueryEntryPointTracker = new EntryPointTracker();
        public final Map<Object,Integer> resultSetSerialMap = new WeakIdentityHashMap<>();
    }

    private String sql;
    private boolean isPreparedCall;
    private ArrayList<String> sqlBindParams;
    private int rowsReturned;
    private int methodType = 0;
    public final EntryPointTracker entryPointTracker = new EntryPointTracker();

    private RsState rsState;
    /**
     * Built on the first request and kept afterwards; reset does not discard it, so its result set
     * map and executeQuery tracker carry over between statements.
     */
    public RsState getRsState() {
        if (rsState == null) {
            rsState = new RsState();
        }
        return rsState;
    }

    public boolean shouldAddExitConnectionPoolAttachment = false;

    private AttachmentBuilder sqlAttachment = null;
    private SharedRsState sharedRsState;

    public JdbcState() {
    }

    public void setSql(String sql) {
        // Trimming keeps leading and trailing whitespace out of the captured statement; a null SQL
        // stays null and is later written as an unavailable string.
        this.sql = prepareSql(sql);
    }

    public String getSql() {
        return sql;
    }

    public void setIsPreparedCall(boolean isPreparedCall) {
        this.isPreparedCall = isPreparedCall;
    }

    public void setSqlBindParams(ArrayList<String> sqlBindParams) {
        this.sqlBindParams = sqlBindParams;
    }

    private static String prepareSql(String sql) {
        return sql == null ? null : sql.trim();
    }

    public ArrayList<String> getSqlBindParams() {
        return sqlBindParams;
    }

    private static void logJdbc(String msg) {
        Logger.logDebug("jdbc      ", msg);
    }

    public void setRowsReturned(int rowsReturned) {
        this.rowsReturned = rowsReturned;
    }

    public int getRowsReturned() {
        return rowsReturned;
    }

    public void setMethodType(int methodType) {
        this.methodType = methodType;
    }

    public int getMethodType() {
        return methodType;
    }

    public void createEntryAttachment(TraceTag tag, int serialNo) {
        sqlAttachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_SQL_ID);
        if (DebugFlags.debugJdbcAttachmentsJava) {
            logJdbc(LOGTAG_ATT_SQL + "add entry empty SQL att: serialNo " + serialNo);
        }
    }

    public void createExitAttachment(TraceTag tag, int serialNo) {
        // Covers an exit without a prior entry call; when createEntryAttachment already ran, its
        // empty attachment is filled instead of creating a second one.
        if (sqlAttachment == null) {
            sqlAttachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_SQL_ID);
        }
        AttachmentBuilder att = sqlAttachment; // separate var for improved readability
        att.enableFastAccess();
        try {
            @SuppressWarnings("PMD.LocalVariableCouldBeFinal")
            JdbcSensorProperties jdbcSensorProperties = JdbcSensor.get().getProperties();
            int maxSqlLength = jdbcSensorProperties.getSqlStringCaptureLength();
            boolean enableNormalization = jdbcSensorProperties.isEnableNormalization();
            // add SQL with normalization and truncation
            if (isPreparedCall) {
                // A prepared call is always reported with method type 4, overriding whatever
                // setMethodType stored.
                att.setInt(AttachmentConstants.SQL_METHOD_TYPE, 4);
            } else {
                att.setInt(AttachmentConstants.SQL_METHOD_TYPE, methodType);
            }
            if (sql == null) {
                att.setUnavailableString(AttachmentConstants.SQL_STATEMENT); // we have no sql string
            } else {
                // Truncation to the configured capture length and optional normalization are left
                // to the attachment builder.
                att.setSqlString(AttachmentConstants.SQL_STATEMENT, sql, maxSqlLength, enableNormalization);
            }
            // potential sql binding parameters
            if (sqlBindParams != null) {
                int size = sqlBindParams.size();
                for (int i=0; i < size; ++i) {
                    String string = sqlBindParams.get(i);
                    if (string != null) {
                        // Each non-null value is appended under the same key in list order and
                        // null entries are skipped, so a list like [a, null, c] yields two values.
                        att.setCachedString(AttachmentConstants.SQL_BIND_PARAMS, string);
                    }
                }
            }
            // After reset this is -1 unless setRowsReturned ran since, while a freshly constructed
            // instance starts at 0.
            att.setInt(AttachmentConstants.SQL_NUM_ROWS_RETURNED, rowsReturned);
            att.setInt(AttachmentConstants.SQL_RESULTSET_FETCH_SIZE, -1);
            if (DebugFlags.debugJdbcAttachmentsJava) {
                logJdbc(LOGTAG_ATT_SQL + "   sql att for serialNo " + serialNo);
                logJdbc(LOGTAG_ATT_SQL + "   sql  " + sql);
                logJdbc(LOGTAG_ATT_SQL + "   rows " + rowsReturned);
                logJdbc(LOGTAG_ATT_SQL + "   methodtype " + methodType);
                if (sqlBindParams != null) {
                    int size = sqlBindParams.size();
                    for (int i=0; i < size; ++i) {
                        String string = sqlBindParams.get(i);
                        if (string != null) {
                            logJdbc(LOGTAG_ATT_SQL + "   sql bind value " + i + " = '" + string + "'");
                        }
                    }
                }
            }
        } finally {
            // Placed in finally so fast access is switched off even if reading the sensor
            // properties or setting a field throws.
            att.disableFastAccess();
        }
    }

    public void reset() {
        sql = null;
        isPreparedCall = false;
        sqlBindParams = null;
        rowsReturned = -1;
        methodType = 0;
        shouldAddExitConnectionPoolAttachment = false;

        // Dropping the attachment makes the next exit create a new one instead of overwriting the
        // previous statement's attachment.
        sqlAttachment = null;
    }

    public SharedRsState getSharedRsState() {
        return sharedRsState;
    }

    public void setSharedRsState(SharedRsState sharedRsState) {
        this.sharedRsState = sharedRsState;
    }
}
