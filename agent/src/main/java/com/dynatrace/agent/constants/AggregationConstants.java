/*
 * Integer codes for classifying database calls. Method types name single JDBC or MongoDB
 * operations, service types sort calls into categories, and aggregation mechanisms name the client
 * API a call came through. Several groups are bracketed by RANGE_..._LOWER and RANGE_..._UPPER
 * constants equal to their first and last member, so membership is an inclusive range test. The
 * class holds only constants and cannot be instantiated.
 */
package com.dynatrace.agent.constants;

public final class AggregationConstants {

   /////////////////////
   // PUBLIC CONSTANTS
   /////////////////////

   public static final int DB_METHOD_TYPE_UNKNOWN                             = 0;

   /**
    * The statement range shares its bounds with PREPARE (1) and RESULTSET_CLOSE (11), so a code c
    * is a statement method when 1 <= c <= 11. UNKNOWN (0) lies below it and belongs to no range.
    */
   public static final int RANGE_DB_METHOD_TYPE_JDBC_STATEMENT_LOWER          = 1;
   public static final int DB_METHOD_TYPE_PREPARE                             = 1;
   public static final int DB_METHOD_TYPE_PREPARE_CALL                        = 2;
   public static final int DB_METHOD_TYPE_EXECUTE                             = 3;
   public static final int DB_METHOD_TYPE_EXECUTE_RS                          = 4;
   public static final int DB_METHOD_TYPE_EXECUTE_BATCH                       = 5;
   public static final int DB_METHOD_TYPE_EXECUTE_QUERY                       = 6;
   public static final int DB_METHOD_TYPE_EXECUTE_UPDATE                      = 7;
   public static final int DB_METHOD_TYPE_ADD_BATCH                           = 8;
   public static final int DB_METHOD_TYPE_RESULTSET_NEXT                      = 9;
   public static final int DB_METHOD_TYPE_RESULTSET_NEXT_FALSE                = 10;
   public static final int DB_METHOD_TYPE_RESULTSET_CLOSE                     = 11;
   public static final int RANGE_DB_METHOD_TYPE_JDBC_STATEMENT_UPPER          = 11;

   /**
    * Connection methods follow directly at 12 to 15, so the statement and connection ranges
    * together cover 1 to 15 without gap or overlap. A new JDBC code placed after 15 needs its
    * range's UPPER constant moved too.
    */
   public static final int RANGE_DB_METHOD_TYPE_JDBC_CONNECTION_LOWER         = 12;
   public static final int DB_METHOD_TYPE_CONNECTION_ACQUISITION              = 12;
   public static final int DB_METHOD_TYPE_CONNECTION_COMMIT                   = 13;
   public static final int DB_METHOD_TYPE_CONNECTION_ROLLBACK                 = 14;
   public static final int DB_METHOD_TYPE_CONNECTION_CREATESTATEMENT          = 15;
   public static final int RANGE_DB_METHOD_TYPE_JDBC_CONNECTION_UPPER         = 15;

   /**
    * MongoDB method codes have no RANGE bounds, so no range test picks them out. Codes 16 to 29
    * and 42 to 48 are unassigned.
    */
   public static final int DB_METHOD_TYPE_MONGO_DB_DISTINCT                   = 30;
   public static final int DB_METHOD_TYPE_MONGO_DB_FIND                       = 31;
   public static final int DB_METHOD_TYPE_MONGO_DB_FIND_AND_MODIFY            = 32;
   public static final int DB_METHOD_TYPE_MONGO_DB_FIND_ONE                   = 33;
   public static final int DB_METHOD_TYPE_MONGO_DB_GET_COUNT                  = 34;
   public static final int DB_METHOD_TYPE_MONGO_DB_INSERT                     = 35;
   public static final int DB_METHOD_TYPE_MONGO_DB_REMOVE                     = 36;
   public static final int DB_METHOD_TYPE_MONGO_DB_SAVE                       = 37;
   public static final int DB_METHOD_TYPE_MONGO_DB_UPDATE                     = 38;
   public static final int DB_METHOD_TYPE_MONGO_DB_AGGREGATE                  = 39;
   public static final int DB_METHOD_TYPE_MONGO_DB_GROUP                      = 40;
   public static final int DB_METHOD_TYPE_MONGO_DB_MAP_REDUCE                 = 41;

   /**
    * A second MongoDB block, 49 to 55, stands apart from the 30 to 41 block, so any check for
    * MongoDB methods has to cover both blocks.
    */
   public static final int DB_METHOD_TYPE_MONGO_DB_NEXT                       = 49;
   public static final int DB_METHOD_TYPE_MONGO_DB_AUTHENTICATE               = 50;
   public static final int DB_METHOD_TYPE_MONGO_DB_COMMAND                    = 51;
   public static final int DB_METHOD_TYPE_MONGO_DB_DROPDATABASE               = 52;
   public static final int DB_METHOD_TYPE_MONGO_DB_LISTCOLLECTIONS            = 53;
   public static final int DB_METHOD_TYPE_MONGO_DB_CREATECOLLECTION           = 54;
   public static final int DB_METHOD_TYPE_MONGO_DB_FIND_AND_REMOVE            = 55;

   /**
    * Each service family has its own hundred: statements 100 to 105, connections 200 to 204,
    * MongoDB 300 to 303. Here UNDEFINED (100) is also the lower bound, so a range test accepts it.
    */
   public static final int RANGE_DB_SERVICE_TYPE_JDBC_STATEMENT_LOWER         = 100;
   public static final int DB_SERVICE_TYPE_UNDEFINED                          = 100;
   public static final int DB_SERVICE_TYPE_CONNECTION                         = 101;
   public static final int DB_SERVICE_TYPE_CALLABLE                           = 102;
   public static final int DB_SERVICE_TYPE_UPDATE                             = 103;
   public static final int DB_SERVICE_TYPE_QUERY                              = 104;
   public static final int DB_SERVICE_TYPE_PREPARE_ONLY                       = 105;
   public static final int RANGE_DB_SERVICE_TYPE_JDBC_STATEMENT_UPPER         = 105;

   /**
    * CONNECTION_UNDEFINED (200) opens this range, so 200 <= c <= 204 also matches the undefined
    * connection code.
    */
   public static final int RANGE_DB_SERVICE_TYPE_JDBC_CONNECTION_LOWER        = 200;
   public static final int DB_SERVICE_TYPE_CONNECTION_UNDEFINED               = 200;
   public static final int DB_SERVICE_TYPE_CONNECTION_ACQUISITION             = 201;
   public static final int DB_SERVICE_TYPE_CONNECTION_COMMIT                  = 202;
   public static final int DB_SERVICE_TYPE_CONNECTION_ROLLBACK                = 203;
   public static final int DB_SERVICE_TYPE_CONNECTION_AUTHENTICATION          = 204;
   public static final int RANGE_DB_SERVICE_TYPE_JDBC_CONNECTION_UPPER        = 204;

   /**
    * MongoDB services have no UNDEFINED code, and READ (300) doubles as the lower bound.
    */
   public static final int RANGE_DB_SERVICE_TYPE_MONGO_DB_LOWER               = 300;
   public static final int DB_SERVICE_TYPE_MONGO_DB_READ                      = 300;
   public static final int DB_SERVICE_TYPE_MONGO_DB_WRITE                     = 301;
   public static final int DB_SERVICE_TYPE_MONGO_DB_AGGREGATION               = 302;
   public static final int DB_SERVICE_TYPE_MONGO_DB_COMMAND                   = 303;
   public static final int RANGE_DB_SERVICE_TYPE_MONGO_DB_UPPER               = 303;

   /**
    * Aggregation mechanisms are numbered separately from 0, reusing values that also appear among
    * method codes, so a value is read by the field that holds it. No group has a RANGE pair.
    */
   public static final int DB_AGGREGATION_MECHANISM_UNDEFINED                 = 0;
   public static final int DB_AGGREGATION_MECHANISM_JDBC                      = 1;
   public static final int DB_AGGREGATION_MECHANISM_MONGO_DB                  = 2;
   public static final int DB_AGGREGATION_MECHANISM_ADO_DOTNET                = 3;
   public static final int DB_AGGREGATION_MECHANISM_MONGO3_DB                 = 4;
   public static final int DB_AGGREGATION_MECHANISM_MONGO_DB_ASNYC            = 5;
   public static final int DB_AGGREGATION_MECHANISM_CQL                       = 6;
   /**
    * SDK_SQL jumps to 8, leaving 7 unassigned.
    */
   public static final int DB_AGGREGATION_MECHANISM_SDK_SQL                   = 8;

   //////////
   // CTORs
   //////////

   private AggregationConstants() {
      // nothing to do
   }

}
