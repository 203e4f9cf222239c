/*
 * Holds the string constants that the JDBC URL parsers share: the URL prefixes that parsers are
 * registered under, and the database type names they write into a parse result. The prefixes are
 * grouped by their shape. Every PrefixesC entry ends with a colon, every Prefixes entry ends with
 * "//", and PrefixesS holds two entries that end with neither. Parser factories such as
 * DerbyUrlParsing pass the same prefix to the registry and to the parser, and the parser strips
 * that prefix from the URL again. Changing a prefix value therefore changes both matching and
 * trimming.
 */
package com.dynatrace.agent.util.jdbc.constants;

public final class DatabaseConstants {

	/**
	 * Private, so the class is never instantiated and serves only as a namespace for its nested
	 * constant holders.
	 */
	private DatabaseConstants() {
	}

	/**
	 * Prefixes that end with neither ':' nor "//", kept apart from the two groups below.
	 */
	public static final class PrefixesS {
		public static final String INET_SQLSERVER = "jdbc:inetdae";
		public static final String INET_POOL_SQLSERVER = "jdbc:inetpool:inetdae";
	}

	/**
	 * Prefixes ending in ':'. Several are leading parts of longer entries in this group, for
	 * example HSQL of HSQL_MEM_DB, DERBY of DERBY_JAR and WEBLOGIC of SQLSERVER_WEBLOGIC, so the
	 * shorter text also matches the longer URLs.
	 */
	public static final class PrefixesC {

		public static final String HSQL = "jdbc:hsqldb:";
		public static final String HSQL_MEM_DB = "jdbc:hsqldb:mem:";
		public static final String HSQL_FILE_DB = "jdbc:hsqldb:file:";
		public static final String HSQL_RES_DB = "jdbc:hsqldb:res:";

		public static final String H2 = "jdbc:h2:";
		public static final String H2_MEM_DB = "jdbc:h2:mem:";
		public static final String H2_FILE_DB = "jdbc:h2:file:";

		/**
		 * DerbyUrlParsing works out how much to cut by subtracting DERBY's length from the longer
		 * values below. For DERBY_MEMORY that is 18 - 11 = 7 characters, exactly the length of
		 * "memory:".
		 */
		public static final String DERBY = "jdbc:derby:";
		public static final String DERBY_JAR = "jdbc:derby:jar:";
		public static final String DERBY_CLASSPATH = "jdbc:derby:classpath:";
		public static final String DERBY_MEMORY = "jdbc:derby:memory:";
		public static final String DERBY_DIRECTORY = "jdbc:derby:directory:";

		public static final String DB2 = "jdbc:db2:";
		public static final String DB2_INFORMATICA = "jdbc:informatica:db2:";
		/**
		 * Shorter form of Prefixes.DB2_400, which is the same text followed by "//".
		 */
		public static final String DB2_400 = "jdbc:as400:";
		public static final String DB2_BEA = "jdbc:bea:db2:";

		public static final String SYBASE = "jdbc:sybase:tds:";

		public static final String INET_SYBASE_DEFAULT = "jdbc:inetsyb:";

		public static final String SQLITE = "jdbc:sqlite:";

		public static final String TIBCO = "jdbc:tibcosoftware:";

		public static final String TIBCO_INC = "jdbc:tibcosoftwareinc:";

		public static final String PROGRESS = "jdbc:jdbcprogress:t:";

		public static final String COLD_FUSION_MACROMEDIA_SQLSERVER = "jdbc:macromedia:sqlserver:";
		public static final String COLD_FUSION_MACROMEDIA_DIRECT_SQLSERVER = "jdbc:macromedia_direct:sqlserver:";
		public static final String COLD_FUSION_MACROMEDIA_IMQ = "jdbc:imq:";

		public static final String COLD_FUSION_MACROMEDIA_ORACLE = "jdbc:macromedia:oracle:";

		public static final String COLD_FUSION_MACROMEDIA_SYBASE = "jdbc:macromedia:sybase:";

		public static final String DATADIRECT = "jdbc:datadirect:";

		public static final String ORACLE = "jdbc:oracle:";
		public static final String ORACLE_BEA = "jdbc:bea:oracle:";
		public static final String ORACLE_PRIORITY_HEALTH = "jdbc:phdboracle:";
		public static final String ORACLE_INFORMATICA = "jdbc:informatica:oracle:";

		public static final String SQLSERVER = "jdbc:sqlserver:";
		public static final String SQLSERVER_INFORMATICA = "jdbc:informatica:sqlserver:";
		public static final String SQLSERVER_JTDS = "jdbc:jtds:sqlserver:";

		public static final String SQLSERVER_JSQL = "jdbc:jsqlconnect:";

		public static final String SQLSERVER_MERCURY = "jdbc:mercury:sqlserver:";

		public static final String SQLSERVER_WEBLOGIC = "jdbc:weblogic:sqlserver:";

		/**
		 * Leading part of SQLSERVER_WEBLOGIC. DataDirectUrlParsing registers this shorter prefix
		 * and reads the text between it and "://" as a driver name.
		 */
		public static final String WEBLOGIC = "jdbc:weblogic:";

		public static final String INET_ORACLE = "jdbc:inetora:";
		public static final String INET_DB2 = "jdbc:inetdb2:";

		public static final String INFORMIX = "jdbc:informix-sqli:";

		public static final String OPENTRACING = "jdbc:tracing:";

		public static final String L7TECH = "jdbc:l7tech:";

	}

	/**
	 * Prefixes ending in "//", so once one is removed the remaining text starts with the host
	 * part.
	 */
	public static final class Prefixes {

		public static final String DB2_400 = "jdbc:as400://";

		public static final String MAXDB = "jdbc:sapdb://";
		public static final String HANADB = "jdbc:sap://";

		public static final String POSTGRESQL = "jdbc:postgresql://";
		public static final String POSTGRESQL_POSTGIS = "jdbc:postgresql_postgis://";

		public static final String POINTBASE = "jdbc:pointbase:server://";

		public static final String SYBASE_JTDS = "jdbc:jtds:sybase://";

		public static final String INET_SYBASE = "jdbc:inetsyb://";

		public static final String INGRES = "jdbc:ingres://";
		public static final String FIREBIRD = "jdbc:firebirdsql://";

		public static final String ADABAS = "jdbc:adabasd://";

		public static final String ENTERPRISEDB = "jdbc:edb://";
		public static final String CASSANDRA = "jdbc:cassandra://";

		public static final String MARIADB = "jdbc:mariadb://";

		/**
		 * Unlike MARIADB_AURORA_ALT below, this value has no colon before the slashes, so the two
		 * spellings are kept as separate constants.
		 */
		public static final String MARIADB_AURORA = "jdbc:mariadb:aurora//";

		public static final String MARIADB_AURORA_ALT = "jdbc:mariadb:aurora://";

		public static final String MYSQL = "jdbc:mysql://";

		/**
		 * Same split as the MariaDB pair: this value has no colon before the slashes, and
		 * MYSQL_AURORA_ALT has one.
		 */
		public static final String MYSQL_AURORA = "jdbc:mysql:aurora//";

		public static final String MYSQL_AURORA_ALT = "jdbc:mysql:aurora://";
		public static final String MYSQL_LOADBALANCE = "jdbc:mysql:loadbalance://";

		public static final String MYSQL_REPLICATION = "jdbc:mysql:replication://";

		public static final String MYSQL_SPY = "jdbc:mysql_spy://";

		public static final String MYSQL_AWS = "jdbc:mysql:aws://";

		public static final String TERADATA = "jdbc:teradata://";

		public static final String REDSHIFT = "jdbc:redshift://";

		public static final String VERTICA = "jdbc:vertica://";

		public static final String INFORMIX_DIRECT = "jdbc:informix-direct://";

		public static final String SNOWFLAKE = "jdbc:snowflake://";

		public static final String DATABRICKS = "jdbc:databricks://";
	}

	/**
	 * Type names that parsers assign to UrlParserResult.dbType. These are display strings, not URL
	 * fragments, and some of them contain spaces, such as DERBY_CLIENT.
	 */
	public static final class Types {
		public static final String APACHE_HIVE = "ApacheHive";
		public static final String CLOUDSCAPE = "Cloudscape";
		public static final String HSQLDB = "HSQLDB";

		public static final String PROGRESS = "Progress";

		public static final String MAXDB = "MaxDB";
		public static final String HANADB = "HanaDB";

		public static final String INGRES = "Ingres";
		public static final String FIRST_SQL = "FirstSQL";

		public static final String ENTERPRISE_DB = "EnterpriseDB";

		public static final String CACHE = "Cache";

		public static final String ADABAS = "Adabas";

		public static final String FIREBIRD = "Firebird";

		public static final String DB2 = "DB2";

		public static final String DERBY_CLIENT = "Derby Client";
		public static final String DERBY_EMBEDDED = "Derby Embedded";
		public static final String FILEMAKER = "Filemaker";
		public static final String INFORMIX = "Informix";
		public static final String INSTANT_DB = "InstantDb";
		public static final String INTERBASE = "Interbase";
		public static final String MYSQL = "MySQL";

		public static final String MARIADB = "MariaDB";

		public static final String NETEZZA = "Netezza";
		public static final String ORACLE = "Oracle";
		public static final String PERVASIVE = "Pervasive";
		public static final String POINTBASE = "Pointbase";
		public static final String POSTGRESQL = "PostgreSQL";

		public static final String SQLSERVER = "SQL Server";

		public static final String SQLITE = "sqlite";

		public static final String SYBASE = "Sybase";

		public static final String TERADATA = "Teradata";

		public static final String VERTICA = "Vertica";

		public static final String CASSANDRA = "Cassandra";

		public static final String H2 = "H2";

		/**
		 * ColdFusionMacromediaUrlParsing writes this one value into both dbType and dbName for
		 * URLs under the IMQ prefix.
		 */
		public static final String COLDFUSION_IMQ = "ColdFusion IMQ";

		public static final String REDSHIFT = "Amazon Redshift";

		public static final String SNOWFLAKE = "Snowflake";
		public static final String DATABRICKS = "Databricks";
	}

}
