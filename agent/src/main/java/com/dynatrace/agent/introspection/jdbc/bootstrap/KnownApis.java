/*
 * Maps JDBC driver class names to a short driver name and a database type, using a dictionary
 * filled once from a fixed table when the class loads. getDriverApi looks a class name up in that
 * dictionary, and getDbTypeForDriver reduces the match to its database type.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.util.jdbc.apis.ApiDictionary;
import com.dynatrace.agent.util.jdbc.apis.KnownDriverApi;

public final class KnownApis {

    private KnownApis() {
    }

    /**
     * Only the static initializer calls this. It relies on knownDriverApis already being assigned,
     * which holds because the field is declared before the static block; moving the block above
     * the field would make this call throw a NullPointerException.
     */
    private static void addDriver(String classPrefix, String driverPrettyName, String dbType) {
        knownDriverApis.add(new KnownDriverApi(classPrefix, driverPrettyName, dbType));
    }

    private static final ApiDictionary<KnownDriverApi> knownDriverApis = new ApiDictionary<>();

    static {
        // Several prefixes share one driver name or database type, for example the two Adabas
        // packages or the four entries reported as SQL Server; entries registered with a null
        // database type make getDbTypeForDriver return null.
        addDriver("oracle.", "oracle", "Oracle");
        addDriver("com.mysql.", "mysql", "MySQL");
        addDriver("software.aws.rds.jdbc.mysql.", "mysql", "MySQL");
        addDriver("com.microsoft.sqlserver", "sqlserver", "SQL Server");
        addDriver("org.postgresql", "postgresql", "PostgreSQL");
        addDriver("com.ibm.db2", "db2", "DB2");
        addDriver("com.ms.jdbc.odbc", "microsoft jdbc odbc", null);
        addDriver("org.sqlite", "sqlite", "sqlite");
        addDriver("net.sourceforge.jtds.", "jtds", null);
        addDriver("com.sybase", "sybase", "Sybase");
        addDriver("com.teradata", "teradata", "Teradata");
        addDriver("com.filemaker", "filemaker", "Filemaker");
        addDriver("org.apache.hive", "apache hive", "ApacheHive");
        addDriver("com.informix", "informix", "Informix");
        addDriver("com.sap.", "sap", null);
        addDriver("org.firebirdsql", "firebird", "Firebird");
        addDriver("org.netezza", "netezza", "Netezza");
        addDriver("org.mariadb", "mariadb", "MariaDB");
        addDriver("com.vertica", "vertica", "Vertica");
        addDriver("com.ingres", "ingres", "Ingres");
        addDriver("interbase", "interbase", "Interbase");
        addDriver("org.h2.", "h2", "H2");

        // Derby: specific driver classes first, then the generic package prefix
        String derby = "derby";
        addDriver("org.apache.derby.jdbc.ClientDataSource", derby, "Derby Client");
        addDriver("org.apache.derby.jdbc.AutoloadedDriver", derby, "Derby Embedded");
        addDriver("org.apache.derby", derby, null);

        addDriver("org.hsqldb", "hsqldb", "HSQLDB");

        addDriver("weblogic.", "weblogic", null);

        addDriver("com.ashna.jturbo", "jturbo", "SQL Server");
        addDriver("com.pointbase", "pointbase", "Pointbase");
        addDriver("com.cloudscape", "cloudscape", "Cloudscape");
        addDriver("ids.sql", "ids", "SQL Server");
        addDriver("org.enhydra.instantdb", "instantdb", "InstantDb");
        addDriver("com.pervasive", "pervasive", "Pervasive");
        addDriver("de.sag.jdbc.", "adabas", "Adabas");
        addDriver("com.neon.jdbc.", "adabas", "Adabas");
        addDriver("com.informatica.jdbc.sqlserverbase.", "informatica", "SQL Server");
    }

    public static KnownDriverApi getDriverApi(String className) {
        return knownDriverApis.find(className);
    }

    public static String getDbTypeForDriver(String driverClass) {
        // A null class name returns null without a lookup; a null result also comes from unmatched
        // class names and from entries registered with a null database type, such as jtds.
        if (driverClass == null) {
            return null;
        }
        KnownDriverApi driverApi = getDriverApi(driverClass);
        return driverApi == null ? null : driverApi.dbType;
    }
}
