/*
 * Shared constants of the MongoDB introspection: document keys and command names read from driver
 * results, display names for operations, small integer operation codes, and ids for the
 * instrumented driver calls. MongoDBState stores the call ids in entryMongodbCall and
 * currentMongoDbCall, where INVALID_MONGODB_CALL means no call is in progress. MONGODB is written
 * as the database type of connection pool attachments.
 */
package com.dynatrace.agent.introspection.mongodb;

public final class MongoDbIntrospectionConstants {
	/**
	 * The private constructor keeps this holder of constants from being instantiated.
	 */
	private MongoDbIntrospectionConstants() {
	}

	public static final int NUM_INITIAL_LOGGED_THROWABLES = 100;
	public static final int NUM_THROWABLES_PER_LOG = 5987;
	public static final String MONGODB = "MongoDB";

	/* Serialized object keys */
	public static final String INSERT = "insert";
	public static final String RESULT = "result";
	public static final String UPDATE = "update";
	public static final String QUERY = "query";
	public static final String ID_OBJECT = "id_object";
	public static final String KEY = "key";

	/* MongoDB keys */
	public static final String MONGODB_KEY_ID = "_id";
	public static final String MONGODB_KEY_N = "n";
	public static final String MONGODB_KEY_OK = "ok";
	public static final String MONGODB_KEY_ERR = "err";
	public static final String MONGODB_KEY_LAST_ERROR_OBJECT = "lastErrorObject";

	/* op names */
	public static final String MONGODB_OP_NAME_COUNT = "count";
	public static final String MONGODB_OP_NAME_DISTINCT = "distinct";
	public static final String MONGODB_OP_NAME_FINDANDMODIFY = "findandmodify";
	public static final String MONGODB_OP_NAME_AUTHENTICATE = "authenticate";

	public static final String DISPLAY_OP_NAME_GET_COUNT = "getCount";
	public static final String DISPLAY_OP_NAME_FIND_AND_MODIFY = "findAndModify";
	public static final String DISPLAY_OP_NAME_FIND_AND_REMOVE = "findAndRemove";

	/**
	 * Codes 0 to 3 follow the same order as the op-name strings above.
	 */
	public static final int OP_COUNT = 0;
	public static final int OP_DISTINCT = 1;
	public static final int OP_FINDANDMODIFY = 2;
	public static final int OP_AUTHENTICATE = 3;

	/* parameter keys */
	public static final String MONGODB_KEY_VALUE = "value";
	public static final String MONGODB_KEY_VALUES = "values";
	public static final String MOGODB_KEY_USER = "user";
	public static final String MONGODB_KEY_REMOVE = "remove";
	public static final String MONGODB_KEY_UPSERT = "upsert";

	/* MongoDB call ids */
	public static final int INVALID_MONGODB_CALL = 0;
	public static final int MONGODB_CALL_DB_CURSOR_NEXT = 1;
	public static final int MONGODB_CALL_DB_TCP_CONNECTOR_CALL = 2;
	public static final int MONGODB_CALL_COLL_FIND = 3;
	public static final int MONGODB_CALL_COLL_FIND_ONE = 4;
	public static final int MONGODB_CALL_COLL_DISTINCT = 5;
	public static final int MONGODB_CALL_COLL_GET_COUNT = 6;
	public static final int MONGODB_CALL_COLL_FIND_AND_MODIFY = 7;
	public static final int MONGODB_CALL_COLL_INSERT = 8;
	public static final int MONGODB_CALL_COLL_UPDATE = 9;
	public static final int MONGODB_CALL_COLL_REMOVE = 10;
	public static final int MONGODB_CALL_COLL_SAVE = 11;
	public static final int MONGODB_CALL_ID_DB_AUTHENTICATE = 12;
	public static final int MONGODB_CALL_ID_DB_COMMAND = 13;
	public static final int MONGODB_CALL_ID_BATCH_CURSOR_NEXT = 14;
}
