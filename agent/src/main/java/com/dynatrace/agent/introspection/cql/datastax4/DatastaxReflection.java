/*
 * Reads keyspace, query text and node address from driver objects through reflective method
 * chains, so no compile-time driver types are needed. Each ChainSpec is built once as a static
 * field and evaluated against a target with the ReflectiveInvoker the caller supplies. getQuery
 * chooses by the request's exact class name: batches are summarised by walking their statements,
 * prepare requests get a prefix, and others are read directly.
 */
package com.dynatrace.agent.introspection.cql.datastax4;

import com.dynatrace.agent.util.reflector.chain.Chain;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.Iterator;
import java.util.Objects;

class DatastaxReflection {

    private static final Chain.ChainSpec getKeyspace = Chain.method("getKeyspace");

    static String getKeyspace(ReflectiveInvoker invoker, Object request) {
        Object keyspace = getKeyspace.eval(Object.class, invoker, request);
        // asString turns whatever object the chain yields into text and keeps null as null.
        return asString(keyspace);
    }

    /**
     * Unwraps a keyspace returned through an orElse(Object) method, such as java.util.Optional; an
     * empty one yields null.
     */
    private static final Chain.ChainSpec getKeyspaceOptional = Chain.method("getKeyspace").andThen(Chain.method("orElse", Object.class).args(Chain.fixed(null)));

    private static String asString(Object keyspace) {
        return keyspace == null ? null : keyspace.toString();
    }

    static String getKeyspaceOptional(ReflectiveInvoker invoker, Object request) {
        Object keyspace = getKeyspaceOptional.eval(Object.class, invoker, request);
        return asString(keyspace);
    }

    /**
     * Reads getQuery() from the request, with a fallback chain that reads it through
     * getPreparedStatement() instead.
     */
    private static final Chain.ChainSpec getQuery = Chain.method("getQuery").orElse(Chain.method("getPreparedStatement").andThen(Chain.method("getQuery")));

    static String getQuery(ReflectiveInvoker invoker, Object request) {
        // Compares exact class names, so a subclass of either type takes the default branch;
        // request must be non-null here.
        String className = request.getClass().getName();
        if (className.equals("com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement")) {
            return getBatchQuery(invoker, request);
        } else if (className.equals("com.datastax.oss.driver.internal.core.cql.DefaultPrepareRequest")) {
            return "PREPARE : " + getQuery0(invoker, request);
        } else {
            return getQuery0(invoker, request);
        }
    }

    private static String getQuery0(ReflectiveInvoker invoker, Object request) {
        return getQuery.eval(String.class, invoker, request);
    }

    private static String getBatchQuery(ReflectiveInvoker invoker, Object request) {
        // A batch that is not Iterable cannot be walked, so no summary is produced.
        if (!(request instanceof Iterable)) {
            return null;
        }
        Iterator<Object> iterator = ((Iterable) request).iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        Object firstStatement = iterator.next();
        // A null first statement yields null for the whole batch, since every later statement is
        // compared against its query.
        if (firstStatement == null) {
            return null;
        }
        // Both counters already include the first statement.
        int equalToFirst = 1;
        int count = 1;
        String firstQuery = getQuery0(invoker, firstStatement);
        while (iterator.hasNext()) {
            Object statement = iterator.next();
            String query = getQuery0(invoker, statement);
            // Objects.equals treats two null queries as equal, so statements without readable text
            // still count as matching a null first query.
            if (Objects.equals(query, firstQuery)) {
                equalToFirst++;
            }
            count++;
        }
        // Example: three statements with queries Q, R, Q give equalToFirst 2 and count 3, so the
        // summary is "BATCH of 2 (with 1 others) : Q"; Q, Q, Q gives "BATCH of 3 : Q".
        if (equalToFirst == count) {
            return "BATCH of " + equalToFirst + " : " + firstQuery;
        } else {
            return "BATCH of " + equalToFirst + " (with " + (count - equalToFirst) + " others) : " + firstQuery;
        }
    }

    /**
     * Calls getEndPoint() on the node and then resolve() on its result, returning whatever that
     * yields untyped.
     */
    private static final Chain.ChainSpec getEndPointThenResolve = Chain.method("getEndPoint").andThen(Chain.method("resolve"));

    static Object getAddressFromNode(ReflectiveInvoker invoker, Object node) {
        return getEndPointThenResolve.eval(Object.class, invoker, node);
    }

    /**
     * A null input returns null without reflection; otherwise the result of getRawType() is cast
     * to Class, so any other type throws ClassCastException.
     */
    static Class<?> getRawType(ReflectiveInvoker invoker, Object genericType) {
        if (genericType == null) {
            return null;
        }
        return (Class<?>) invoker.getMethod(Class.class, genericType, "getRawType").invoke();
    }
}
