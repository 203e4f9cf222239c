/*
 * Holds the string member names used for the JDBC bootstrap, grouped by the object kind they apply
 * to. Each name comes as a set/get pair.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

final class JdbcFieldNames {
  /**
   * Names for connection data that the Statement and ResultSet groups do not cover.
   */
  static final class Shared {
    static final String SET_IMMUTABLE_CONNECTION_DATA = "ruxitSetImmutableConnectionData";
    static final String GET_IMMUTABLE_CONNECTION_DATA = "ruxitGetImmutableConnectionData";
  }

  /**
   * Names for a statement's SQL string, its prepared-call flag and its bind parameters.
   */
  static final class Statement {
    static final String SET_SQL_STRING = "ruxitSetSqlString";
    static final String GET_SQL_STRING = "ruxitGetSqlString";
    static final String SET_IS_PREPARED_CALL = "ruxitSetIsPreparedCall";
    static final String GET_IS_PREPARED_CALL = "ruxitGetIsPreparedCall";
    static final String SET_SQL_BIND_PARAMS = "ruxitSetSqlBindParams";
    static final String GET_SQL_BIND_PARAMS = "ruxitGetSqlBindParams";
  }

  static final class ResultSet {
    /**
     * Same strings as the Statement SQL names, so both kinds use identical member names for the
     * SQL text.
     */
    static final String SET_SQL_STRING = "ruxitSetSqlString";
    static final String GET_SQL_STRING = "ruxitGetSqlString";
    static final String SET_FETCH_SIZE = "ruxitSetFetchSize";
    static final String GET_FETCH_SIZE = "ruxitGetFetchSize";
    static final String SET_SHARED_RS_STATE = "ruxitSetSharedRsState";
    static final String GET_SHARED_RS_STATE = "ruxitGetSharedRsState";
  }
}
