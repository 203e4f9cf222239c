/*
 * Holds the per-call state of the MongoDB introspection sensor and turns it into trace
 * attachments. Sensor code fills the public fields while a driver call runs. It then creates an
 * entry node with addSqlEntryAttachment or addConnectionPoolEntryAttachment, and later calls the
 * matching exit method, which writes the collected values into that node and drops it. The legacy
 * path reads the fields of this class, while the M3 variants take host, database, counts and
 * pseudo SQL from a WireOp. clear() resets most per-call fields. Exception attachments and address
 * splitting are static and use no instance state.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;
import com.dynatrace.agent.util.jdbc.urlparser.UrlParserResult;

import java.util.Map;

@SuppressWarnings("unchecked")
final class MongoDBState extends SensorState {

	/**
	 * Written to the agent-behaviour slot of a connection pool attachment when the WireOp asks to
	 * suppress the attachment.
	 */
	private static final int DONT_SEND_RELATED_NODE = 1;
	/**
	 * Bind arrays start with this many slots and grow once to MAX_BIND_MAX; nbind never goes past
	 * the larger bound.
	 */
	public static final byte DEFAULT_BIND_MAX = 15;
	public static final byte MAX_BIND_MAX = 127;
	/**
	 * Cursor id reported when there is no cursor state; newCursorId only returns even numbers, so
	 * this odd value never equals a generated id.
	 */
	private static final int INVALID_CURSOR_ID = 1;

	public boolean isUpsert;
	public boolean isMulti;
	/**
	 * Special flag for remove command that removes any element of a collection.
	 */
	public boolean isQueryAny;

	public boolean hasAccessedDb;

	/** Marker for callbacks without entry call */
	public static final LocalLink CALLBACK_WITHOUT_ASYNC_LINK = new LocalLink(0L, 0);
	public LocalLink asyncLinkToCallback = null;

	public String operationName;
	public String methodName;
	public String collectionName;
	public byte nbind;
	public String[] bindKeys;
	public String[] bindValues;
	public String userName;
	public String dbName;
	public String dbAddress;
	public String mongoServerAddress;

	public Map<?, ?> firstObject;
	public Map<?, ?> lastError;

	public String readPreference;
	public String writeConcern;

	public boolean hasException;
	public boolean hasError;

	/**
	 * Id of the outermost call as a MONGODB_CALL_* constant; INVALID_MONGODB_CALL means no legacy
	 * call is in progress, which is what isInsideLegacyCall tests.
	 */
	public int entryMongodbCall = MongoDbIntrospectionConstants.INVALID_MONGODB_CALL;
	public int currentMongoDbCall;
	public int numNonNextMongoDbCalls;

	public DbCursorState dbCursorState;
	/**
	 * Not reset by clear(), so the ids handed out keep growing over the lifetime of this object.
	 */
	private int nextCursorId;

	public int sqlAggregationMethodType;
	public int cpAggregationMethodType;

	public String query;
	public String key;

	/**
	 * -1 after clear() and passed on unchanged, so an unknown row count is not reported as zero.
	 */
	public int rowCount;
	public int roundTrips;
	public boolean hasRoundtrips;
	public int writeResultN;

	public final EntryPointTracker entryPointTracker = new EntryPointTracker();

	/**
	 * WireOp of the M3 path; only setWop and getWop touch it, and clear() leaves it in place.
	 */
	private WireOp m3wop = null;
	private CpAttachment cpAtt;

	/**
	 * A flag indicating whether sql interception should be active at all.
	 */
	boolean isSensorActive = false;

	/**
	 * Created by addSqlEntryAttachment, or lazily by createSqlAttachment; clear() drops it so that
	 * the next call creates a new node.
	 */
	private AttachmentBuilder sqlAttachment;

	/**
	 * rowCount and writeResultN go to -1 rather than 0. The bind arrays, nextCursorId, m3wop,
	 * firstObject, mongoServerAddress and isSensorActive keep their values, and setting nbind to 0
	 * makes the old array contents unreachable.
	 */
	public void clear() {
		isUpsert = false;
		isMulti = false;
		isQueryAny = false;
		hasAccessedDb = false;
		entryMongodbCall = MongoDbIntrospectionConstants.INVALID_MONGODB_CALL;
		currentMongoDbCall = MongoDbIntrospectionConstants.INVALID_MONGODB_CALL;
		numNonNextMongoDbCalls = 0;
		dbCursorState = null;
		operationName = null;
		methodName = null;
		collectionName = null;
		userName = null;
		dbName = null;
		dbAddress = null;
		readPreference = null;
		writeConcern = null;
		lastError = null;
		nbind = 0;
		sqlAggregationMethodType = 0;
		cpAggregationMethodType = 0;
		query = null;
		key = null;
		hasException = false;
		hasError = false;
		rowCount = -1;
		cpAtt = null;
		roundTrips = 0;
		hasRoundtrips = false;
		writeResultN = -1;
		sqlAttachment = null;
		asyncLinkToCallback = null;
	}

	/**
	 * Successive calls return 2, 4, 6 and so on; past int overflow the values wrap around but stay
	 * even.
	 */
	public int newCursorId() {
		nextCursorId += 2;
		return nextCursorId;
	}

	/**
	 * The first value allocates 15-slot arrays. When the 16th pair arrives (nbind 15), both arrays
	 * are copied into 127-slot arrays. Once nbind reaches 127, further pairs are ignored. Arrays
	 * that survive clear() are reused from index 0.
	 */
	public void addBindValue(String key, String value) {
		if (nbind == MAX_BIND_MAX) {
			return;
		}
		if ((bindKeys == null) || (bindValues == null)) {
			bindKeys = new String[DEFAULT_BIND_MAX];
			bindValues = new String[DEFAULT_BIND_MAX];
		} else if (nbind == DEFAULT_BIND_MAX) {
			String[] newBindKeys = new String[MAX_BIND_MAX];
			String[] newBindValues = new String[MAX_BIND_MAX];
			System.arraycopy(bindKeys, 0, newBindKeys, 0, nbind);
			System.arraycopy(bindValues, 0, newBindValues, 0, nbind);
			bindKeys = newBindKeys;
			bindValues = newBindValues;
		}
		bindKeys[nbind] = key;
		bindValues[nbind] = value;
		nbind++;
	}

	/**
	 * Replaces any previous connection pool attachment; an exit method can only fill the
	 * attachment that was created here.
	 */
	public void addConnectionPoolEntryAttachment(TraceTag tag, int serialNo) {
		cpAtt = new CpAttachment();
		cpAtt.createEntryAttachment(tag, serialNo);
	}

	public void addConnectionPoolExitAttachment(int serialNo) {
		if (cpAtt == null) {
			MongoDBIntrospection.logMongoDb("exit att without entry att; NOT adding exit att");
			return;
		}

		// A cursor's own id and database take precedence over this call's dbName; without a
		// cursor, INVALID_CURSOR_ID is reported.
		if (dbCursorState != null) {
			cpAtt.cursorId = dbCursorState.cursorId;
			cpAtt.dbName = dbCursorState.dbName;
		} else {
			cpAtt.cursorId = INVALID_CURSOR_ID;
			cpAtt.dbName = dbName;
		}

		// This exact address value reports no host. Otherwise the explicit dbAddress is used, then
		// the server address, and finally the literal "unknown".
		if ("#find]".equals(dbAddress)) {
			cpAtt.dbAddress = null;
		} else if (dbAddress != null) {
			cpAtt.dbAddress = dbAddress;
		} else if (mongoServerAddress != null) {
			cpAtt.dbAddress = mongoServerAddress;
		} else {
			cpAtt.dbAddress = "unknown";
		}

		cpAtt.userName = userName;
		cpAtt.cpAggregationMethodType = cpAggregationMethodType;
		cpAtt.cpAggregationMechanism = AggregationConstants.DB_AGGREGATION_MECHANISM_MONGO_DB;

		cpAtt.createExitAttachment(serialNo);
	}

	/**
	 * In this variant, host, database and aggregation id all come from the WireOp, and no user or
	 * method type is reported. Nothing is written when either the entry attachment or wop is
	 * missing.
	 */
	public void addConnectionPoolExitAttachmentM3(int serialNo, WireOp wop) {
		if (cpAtt == null) {
			if(DebugFlags.debugMongoDbIntrospectionJava) {
			MongoDBIntrospection.logMongoDb("exit att without entry att; NOT adding exit att");
			}
			return;
		}

		if (wop == null) {
			if(DebugFlags.debugMongoDbIntrospectionJava) {
			MongoDBIntrospection.logMongoDb("wop is null; NOT adding exit att");
			}
			return;
		}

		cpAtt.dbAddress = wop.serverAddress;
		cpAtt.dbName = wop.dbName;

		cpAtt.userName = null;
		cpAtt.cpAggregationMethodType = 0;
		cpAtt.cpAggregationMechanism = AggregationConstants.DB_AGGREGATION_MECHANISM_MONGO3_DB;
		cpAtt.cursorId = wop.aggregationId;
		cpAtt.shouldSuppressAttachment = wop.shouldSuppressAttachment;

		cpAtt.createExitAttachment(serialNo);
	}

	/**
	 * Carries connection pool values from the entry node to the exit write; attachment is non-null
	 * only between those two steps.
	 */
	private static class CpAttachment {
		public AttachmentBuilder attachment;
		public int cursorId;
		public String dbName;
		public String dbAddress;
		public String userName;
		public int cpAggregationMethodType;
		public int cpAggregationMechanism = 0;
		public boolean shouldSuppressAttachment = false;

		public void createEntryAttachment(TraceTag tag, int serialNo) {
			attachment = tag.subPath.createNodeAttachment(
					serialNo, AttachmentConstants.ATTACHMENT_CONNECTION_POOL_ID);
		}

		/**
		 * Fails softly: without an entry node it logs and returns instead of creating one.
		 */
		public void createExitAttachment(int serialNo) {
			if (attachment == null) {
				MongoDBIntrospection.logMongoDb("exit att without entry att; NOT adding exit att");
				return;
			}

			String reportedDbName;
			if (dbName != null) {
				reportedDbName = dbName;
			} else {
				// Placeholder name used both as the database field and as the path of the URL.
				reportedDbName = "[mongoDB]";
			}

			String dbHost = null;
			int dbPort = -1;
			// For example, "db1:27018" gives host db1 and port 27018, while "db1" gives host db1
			// and a null port. A port that does not parse, such as "db1:x", stays -1 and gets the
			// default below.
			if (dbAddress != null) {
				UrlParserResult u = splitAddress(dbAddress);

				if (u.dbHost != null) {
					dbHost = u.dbHost;
				} else {
					// When splitAddress finds no host, the raw address string is used as the host.
					dbHost = dbAddress;
				}

				if (u.dbPort != null) {
					try {
						dbPort = Integer.parseInt(u.dbPort);
					} catch (NumberFormatException ex) {
						dbPort = -1;
					}
				}
			}

			// using default port if unknown
			if (dbPort == -1) {
				// 27017 is MongoDB's standard port; a port is written even when no host is known.
				dbPort = 27017;
			}

			// The setters are wrapped in enableFastAccess and disableFastAccess, and finally
			// ensures the disable runs even if a setter throws.
			attachment.enableFastAccess();
			try {
				attachment.setInt(AttachmentConstants.CONNECTION_POOL_AGGREGATION_MECHANISM, cpAggregationMechanism);
				attachment.setInt(AttachmentConstants.CONNECTION_POOL_AGGREGATION_ID, cursorId);
				attachment.setInt(AttachmentConstants.CONNECTION_POOL_METHOD_TYPE, cpAggregationMethodType);
				attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DB, reportedDbName);
				if (dbHost != null) {
					attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_URL,
							"mongodb://" + dbHost + ":" + dbPort + "/" + reportedDbName);
					attachment.setHostname(AttachmentConstants.CONNECTION_POOL_DBHOST, dbHost);
				}
				attachment.setInt(AttachmentConstants.CONNECTION_POOL_DBPORTNO, dbPort);
				attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DBTYPE, MongoDbIntrospectionConstants.MONGODB);
				if (userName != null) {
					attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_USERNAME, userName);
				}
				attachment.setInt(AttachmentConstants.CONNECTION_POOL_TOPOLOGY, 0);
				attachment.setInt(AttachmentConstants.CONNECTION_POOL_TYPE, Constants.CONNECTION_POOL_TYPE_MONGODB);
				if (shouldSuppressAttachment) {
					attachment.setInt(AttachmentConstants.CONNECTION_POOL_AGENT_BEHAVIOUR, DONT_SEND_RELATED_NODE);
				}
			} finally {
				attachment.disableFastAccess();
			}

			// Dropping the builder makes a second exit call on this instance log and return
			// instead of writing twice.
			attachment = null;

			if(DebugFlags.debugMongoDbIntrospectionJava) {
			String prefix = "[cpatt]   ";
			MongoDBIntrospection.logMongoDb(prefix + "cp att for serialNo " + serialNo);
			MongoDBIntrospection.logMongoDb(prefix + "aggMethod    " + cpAggregationMethodType);
			MongoDBIntrospection.logMongoDb(prefix + "aggMechanism " + cpAggregationMechanism);
			MongoDBIntrospection.logMongoDb(prefix + "dbName       " + reportedDbName);
			MongoDBIntrospection.logMongoDb(prefix + "dbHost       " + dbHost);
			MongoDBIntrospection.logMongoDb(prefix + "dbPort       " + dbPort);
			MongoDBIntrospection.logMongoDb(prefix + "user         " + userName);
			MongoDBIntrospection.logMongoDb(prefix + "cursorId     " + cursorId);
			}
		}
	}

	/**
	 * Splits a server address into host and port. The address is either of the
	 * form <host>/<...> or <host>:<port> or [<ip6>]:<port>.
	 */
	public static UrlParserResult splitAddress(String serverAddress) {
		// mongodb://[username:password@][host2][:port][/database][?options]

		UrlParserResult result = new UrlParserResult();
		// A null address yields a result whose host and port are both null.
		if (serverAddress == null) {
			return result;
		}

		// separate path
		int indexOfSlash = serverAddress.indexOf('/');

		// separate port
		int indexOfRightBracket = serverAddress.indexOf(']');
		// For a bracketed IPv6 address, the port colon is searched after ']' so the colons inside
		// it are skipped; "[::1]:27017" gives port "27017" and host "[::1]" with its brackets.
		int indexOfPortColon;
		if (indexOfRightBracket != -1) {
			indexOfPortColon = serverAddress.indexOf(':', indexOfRightBracket);
		} else {
			indexOfPortColon = serverAddress.indexOf(':');
		}

		if (indexOfPortColon != -1) {
			result.dbPort = serverAddress.substring(indexOfPortColon + 1);
		}
		// A slash after position 0 ends the host, so "db1/test" gives host "db1". With no slash
		// (indexOfSlash is -1, so +1 is 0) or with a leading slash, the host runs from the start
		// or just after the slash up to the port colon.
		if ((indexOfSlash != -1) && (indexOfSlash != 0)) {
			result.dbHost = serverAddress.substring(0, indexOfSlash);
		} else {
			if (indexOfPortColon != -1) {
				result.dbHost = serverAddress.substring(indexOfSlash + 1, indexOfPortColon);
			} else {
				result.dbHost = serverAddress.substring(indexOfSlash + 1);
			}
		}

		// Empty parts become null; for example, "db1:" yields port null, which later selects the
		// default port.
		if ((result.dbHost != null) && (result.dbHost.length() == 0)) {
			result.dbHost = null;
		}

		if ((result.dbPort != null) && (result.dbPort.length() == 0)) {
			result.dbPort = null;
		}

		return result;
	}

	public void addSqlEntryAttachment(TraceTag tag, int serialNo) {
		sqlAttachment = tag.subPath.createNodeAttachment(
				serialNo, AttachmentConstants.ATTACHMENT_SQL_ID);
	}

	/**
	 * A cursor's parent pseudo SQL takes precedence over one built from this call's fields. Round
	 * trips are reported as -1 unless hasRoundtrips is set.
	 */
	public void addSqlExitAttachment(TraceTag tag, int serialNo) {
		String sqlString;
		if (dbCursorState != null) {
			sqlString = dbCursorState.parentPseudoSql;
		} else {
			sqlString = makePseudoSql();
		}
		int maybeRoundtrips = hasRoundtrips ? roundTrips : -1;
		createSqlAttachment(tag, serialNo, sqlString, rowCount, maybeRoundtrips, sqlAggregationMethodType);
	}

	public void addSqlExitAttachmentM3(TraceTag tag, int serialNo, WireOp wop) {
		if (wop == null) {
			return;
		}
		// Round trips count as the larger of sends and receives; for example, 3 sends and 2
		// receives report 3.
		int roundtrips = Math.max(wop.sendCount, wop.receiveCount);
		createSqlAttachment(
				tag,
				serialNo,
				wop.getPseudoSql(),
				wop.rowCount,
				roundtrips,
				wop.aggregationMethodType);
		// Zeroing the counters after reporting makes the next operation on the same WireOp count
		// from zero.
		wop.rowCount = 0;
		wop.sendCount = 0;
		wop.receiveCount = 0;
	}

	public static void addExceptionAttachment(SubPathReference subPath,
											  int serialNo, Throwable ex) {
		ExceptionAttachment.createAttachment(subPath, serialNo, ex);
	}

	private static class ExceptionAttachment {

		public static void createAttachment(SubPathReference subPath,
											int serialNo, Throwable throwable) {
			// A null throwable creates no attachment at all.
			if (throwable == null) {
				return;
			}

			AttachmentBuilder attachment = subPath
					.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_EXCEPTION_ID);
			attachment.enableFastAccess();
			try {
				String className = throwable.getClass().getName();
				attachment.setCachedString(AttachmentConstants.EXCEPTION_THROWABLE,
						className);

				String message = throwable.getMessage();
				attachment.setCachedString(AttachmentConstants.EXCEPTION_MESSAGE,
						message);

				appendStacktraceFrames(attachment, throwable.getStackTrace());
			} finally {
				attachment.disableFastAccess();
			}
		}

		private static void appendStacktraceFrames(
				AttachmentBuilder attachment, StackTraceElement[] trace) {
			// Each frame writes a NEXT_LINE marker, then method, class, file and line number, in
			// stack trace order.
			for (int i = 0; i < trace.length; i++) {
				attachment.setInt(AttachmentConstants.EXCEPTION_STACKTRACE_NEXT_LINE,
						0);
				attachment.setCachedString(AttachmentConstants.EXCEPTION_STACKTRACE_METHOD,
						trace[i].getMethodName());
				attachment.setCachedString(AttachmentConstants.EXCEPTION_STACKTRACE_CLASS,
						trace[i].getClassName());
				attachment.setCachedString(
						AttachmentConstants.EXCEPTION_STACKTRACE_FILE,
						trace[i].getFileName());
				attachment.setInt(AttachmentConstants.EXCEPTION_STACKTRACE_LINE_NUMBER,
						trace[i].getLineNumber());
			}
		}
	}

	/**
	 * Reuses the node from addSqlEntryAttachment when present and otherwise creates it here. The
	 * statement is passed with DEFAULT_MAX_STATEMENT_LENGTH as its length limit, and the fetch
	 * size is always sent as -1.
	 */
	private void createSqlAttachment(TraceTag tag, int serialNo, String sqlString, int rowCount, int roundtrips, int aggregationMethodType) {
		if (sqlAttachment == null) {
			sqlAttachment = tag.subPath.createNodeAttachment(
					serialNo, AttachmentConstants.ATTACHMENT_SQL_ID);
		}

		sqlAttachment.enableFastAccess();
		try {
			// the sensor config is looked up; the sql string length limit is a constant
			MongoDbSensor.get().getConfig();
			sqlAttachment.setCachedString(AttachmentConstants.SQL_STATEMENT,
					sqlString, MongoDbSensorConfig.DEFAULT_MAX_STATEMENT_LENGTH);
			sqlAttachment.setInt(AttachmentConstants.SQL_NUM_ROWS_RETURNED, rowCount);
			sqlAttachment.setInt(AttachmentConstants.SQL_RESULTSET_FETCH_SIZE, -1);
			sqlAttachment
					.setInt(AttachmentConstants.SQL_METHOD_TYPE, aggregationMethodType);
			sqlAttachment.setInt(AttachmentConstants.SQL_ROUND_TRIPS,
					roundtrips);
		} finally {
			sqlAttachment.disableFastAccess();
		}

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			String prefix = "[sqlatt]   ";
			MongoDBIntrospection.logMongoDb(prefix + "sql att for serialNo " + serialNo);
			MongoDBIntrospection.logMongoDb(prefix + "aggmethod  " + aggregationMethodType);
			MongoDBIntrospection.logMongoDb(prefix + "sql  " + sqlString);
			MongoDBIntrospection.logMongoDb(prefix + "rows " + rowCount);
			MongoDBIntrospection.logMongoDb(prefix + "roundtrips " + roundtrips);
		}

	}


	/**
	 * Builds a readable statement from the call fields. For example, collection "users", method
	 * "find", a query and isMulti give "users.find(query:<cropped query>) multi:true". The key,
	 * when set, comes first inside the parentheses and is followed by ';'. With every field null
	 * or false, the result is "()".
	 */
	public String makePseudoSql() {
		StringBuilder sb = new StringBuilder();
		if (collectionName != null) {
			sb.append(collectionName);
		}

		if(operationName != null) {
			sb.append('.').append(operationName);
		}

		if(methodName != null) {
			sb.append('.').append(methodName);
		}

		sb.append('(');

		if (key != null) {
			sb.append("key:\"").append(key).append("\";");
		}

		if (query != null) {
			String queryNormalized = JsonNormalizer.cropJsonPrimitiveValues(query);
			sb.append("query:").append(queryNormalized);
		}
		sb.append(')');

		if (isMulti) {
			sb.append(" multi:true");
		}

		if (isUpsert) {
			sb.append(" upsert:true");
		}

		if (writeConcern != null) {
			sb.append(" writeConcern: ").append(writeConcern);
		}

		if (readPreference != null) {
			sb.append(" readPreference: ").append(readPreference);
		}

		return sb.toString();
	}

	public void setSqlAggregationMethodType(int sqlAggregationMethodType) {
		this.sqlAggregationMethodType = sqlAggregationMethodType;
	}

	/**
	 * True only for the first nested non-next call under a DBCursor#next entry. For example, entry
	 * 1, current 2 and count 1 give true, while a second nested call (count 2) gives false.
	 */
	public boolean currentCallIsFirstInsideDbCursorNext() {
		// see whether the call is the first inside DBCursor#next()
		return (entryMongodbCall == MongoDbIntrospectionConstants.MONGODB_CALL_DB_CURSOR_NEXT)
				&& (currentMongoDbCall != MongoDbIntrospectionConstants.MONGODB_CALL_DB_CURSOR_NEXT)
				&& (numNonNextMongoDbCalls == 1);
	}

	public void setWop(WireOp wop) {
		m3wop = wop;
	}

	public WireOp getWop() {
		return m3wop;
	}

	/**
	 * True whenever entryMongodbCall holds any id other than INVALID_MONGODB_CALL.
	 */
	public boolean isInsideLegacyCall() {
		return entryMongodbCall != MongoDbIntrospectionConstants.INVALID_MONGODB_CALL;
	}
}
