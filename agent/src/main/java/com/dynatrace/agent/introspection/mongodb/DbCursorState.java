/*
 * Field-only mutable holder; roundTrips starts at zero and the strings at null.
 */
package com.dynatrace.agent.introspection.mongodb;

public final class DbCursorState
{
    public String dbName;
    public int cursorId;
    public int roundTrips = 0;
    public String parentPseudoSql;
}
