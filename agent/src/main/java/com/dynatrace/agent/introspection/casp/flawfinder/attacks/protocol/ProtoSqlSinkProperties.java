/*
 * Holds the database name sent with SQL sinks; the value is fixed at construction and is the only
 * field used by equals and hashCode.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol;

import com.dynatrace.agent.util.ArgUtils;

public class ProtoSqlSinkProperties {
    private final String databaseName;

    public ProtoSqlSinkProperties(String databaseName) {
        // The name is required, so the null branches below only guard equals and hashCode.
        ArgUtils.requireNonNull(databaseName, "databaseName");
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String toString() {
        return "ProtoSqlSinkProperties [databaseName=" + databaseName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProtoSqlSinkProperties that = (ProtoSqlSinkProperties) o;

        return databaseName != null ? databaseName.equals(that.databaseName) : that.databaseName == null;

    }

    @Override
    public int hashCode() {
        return databaseName != null ? databaseName.hashCode() : 0;
    }
}
