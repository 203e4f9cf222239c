/*
 * Identifies a counted operation by a short type code and an int id, and gives value equality and
 * hashing over that pair so it works as a hash key. CounterValue extends it, and because equals
 * only checks instanceof and the two fields, a CounterValue compares equal to a plain CounterKey
 * with the same pair.
 */
package com.dynatrace.agent.introspection.mongodb;

public class CounterKey
{
    public static final short TYPE_ID_MONGODB_DBCURSOR_NEXT = (short) 0;
    public static final short TYPE_ID_MONGODB_DB_TCP_CONNECTOR_CALL = (short) 1;

    public static final short TYPE_ID_HBASE_SCALAR_GET = (short) 2;
    public static final short TYPE_ID_HBASE_SCALAR_PUT = (short) 3;
    public static final short TYPE_ID_HBASE_APPEND = (short) 4;
    public static final short TYPE_ID_HBASE_SCALAR_DELETE = (short) 5;
    public static final short TYPE_ID_HBASE_SCAN = (short) 6;
    public static final short TYPE_ID_HBASE_MULTIPLE = (short) 7;
    public static final short TYPE_ID_HBASE_LIST_GET = (short) 8;
    public static final short TYPE_ID_HBASE_LIST_PUT = (short) 9;
    public static final short TYPE_ID_HBASE_LIST_DELETE = (short) 10;

    public static final short TYPE_ID_HBASE_GET_ROW_OR_BEFORE = (short) 11;
    public static final short TYPE_ID_HBASE_CHECK_AND_PUT = (short) 12;
    public static final short TYPE_ID_HBASE_CHECK_AND_DELETE = (short) 13;
    public static final short TYPE_ID_HBASE_EXISTS = (short) 14;
    public static final short TYPE_ID_HBASE_INCREMENT = (short) 15;

    /**
     * One more than the largest type code declared above, which is 15.
     */
    public static final short MAX_TYPE_ID = 16;

    public final short typeId;
    public final int id;

    public CounterKey(short typeId, int id)
    {
        this.typeId = typeId;
        this.id = id;
    }

    @Override
    public final int hashCode()
    {
        // Mixes id first, then typeId, with the usual 31 multiplier; for typeId 2 and id 5 this
        // gives 31*1+5 = 36, then 31*36+2 = 1118.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + typeId;
        return result;
    }

    @Override
    public final boolean equals(Object obj)
    {
        // Also returns false for null, since instanceof is false for null.
        if (!(obj instanceof CounterKey))
            return false;

        CounterKey other = (CounterKey) obj;

        if (id != other.id)
            return false;

        if (typeId != other.typeId)
            return false;

        return true;
    }

    /**
     * Renders as typeId:id, for example 2:5; CounterValue builds its own text on top of this.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        return buffer.append(typeId).append(":").append(id).toString();
    }
}
