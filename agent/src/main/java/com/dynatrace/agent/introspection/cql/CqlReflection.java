package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.util.reflector.chain.Chain;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.InetAddress;

/**
 * Reflective lookups into the CQL driver's objects, each built from a static chain spec evaluated
 * against the object passed in.
 */
final class CqlReflection {

    /**
     * spec for providing the username
     */
    private static final Chain.ChainSpec getUserName = Chain.field("factory")
        .andThen(
            Chain.field("configuration")
                .andThen(
                    Chain.method("getAuthInfoProvider")
                        .andThen(Chain.method("getAuthInfo", InetAddress.class)
                            .args(Chain.provided())
                            .andThen(Chain.method("get", Object.class)
                                .args(Chain.fixed("username"))))));

    /**
     * provide provider for user name
     *
     * @param reflectiveInvoker invoker
     * @param channel           channel
     * @param address           address
     * @return user name
     */
    static String getUserName(ReflectiveInvoker reflectiveInvoker, Object channel, Object address) {
        if (!(address instanceof InetAddress)) {
            // the auth info lookup needs an InetAddress; null or other address types yield no user name
            return null;
        }
        return getUserName.eval(String.class, reflectiveInvoker, channel, address);
    }


    /**
     * spec for providing the consistency level
     */
    private static final Chain.ChainSpec getConsistencyLevel = Chain.field("consistency")
        .orElse(Chain.field("options")
            .andThen(Chain.field("consistency")))
        .andThen(Chain.field("code"));

    /**
     * @param reflectiveInvoker invoker
     * @param requestMessage    message
     * @return consistency level
     */
    static int getConsistencyLevel(ReflectiveInvoker reflectiveInvoker, Object requestMessage) {
        // The consistency field is read either directly from the message or from its "options"
        // field, and its "code" is returned as a primitive int.
        return getConsistencyLevel.eval(Integer.TYPE, reflectiveInvoker, requestMessage);
    }

    /**
     * spec for providing the query or statement
     */
    private static final Chain.ChainSpec queryOrStatement = Chain.field("query")
        .orElse(Chain.field("statement"));

    /**
     * @param reflectiveInvoker       accessor
     * @param currentStatement        statement
     * @param queryInterceptorPointer response callback
     * @param query                   query
     * @return statement or query
     */
    static String getQueryFromStatement(ReflectiveInvoker reflectiveInvoker,
                                        Object currentStatement,
                                        Object queryInterceptorPointer,
                                        String query) {
        // When no statement is known, the chain is evaluated on the response callback; this step
        // can still leave the statement null and fall through to the passed query.
        if (currentStatement == null) {
            currentStatement = queryOrStatement.eval(Object.class, reflectiveInvoker, queryInterceptorPointer);
        }
        // A statement that is known or found takes precedence; its query string replaces the
        // passed query only where the chain resolves, otherwise the passed query is kept.
        if (currentStatement != null) {
            return CqlReflection.getQueryOfExecuteStatement(reflectiveInvoker, currentStatement, query);
        }
        return query;
    }


    /**
     * spec for providing the query of an execute statement
     */
    private static final Chain.ChainSpec getQueryOfExecuteStatement = Chain.field("statement")
        .andThen(Chain.method("getQueryString"));

    /**
     * @param reflectiveInvoker accessor
     * @param statement         of invoker
     * @param query             of invoker
     * @return statement or query
     */
    static String getQueryOfExecuteStatement(ReflectiveInvoker reflectiveInvoker,
                                             Object statement,
                                             String query) {
        // evalOrElse returns the given query when the chain "statement" then getQueryString()
        // cannot be evaluated on this statement.
        return getQueryOfExecuteStatement.evalOrElse(query, String.class, reflectiveInvoker, statement);
    }



    /**
     * spec for providing the query of a statement
     */
    private static final Chain.ChainSpec getQueryOfStatement = Chain.method("getQueryString")
        .orElse(Chain.field("statement")
            .andThen(Chain.method("getQueryString")));

    /**
     * @param reflectiveInvoker accessor
     * @param statement         Statement of invoker
     * @return statement or query
     */
    static String getQueryOfStatement(ReflectiveInvoker reflectiveInvoker, Object statement) {
        // getQueryString() is tried on the statement itself first, then on its "statement" field;
        // the result may be null when neither applies.
        return getQueryOfStatement.eval(String.class, reflectiveInvoker, statement);
    }

    /**
     * get the address with which we are connected
     *
     * @param reflectiveInvoker invoker
     * @param connection        connection
     * @return address
     */
    public static Object readAddressOfConnection(final ReflectiveInvoker reflectiveInvoker, final Object connection) {

        // The presence of "endPoint" decides the layout: with it the address comes from resolve(),
        // without it from the "address" field.
        FieldAccessorInterface<Object> fieldEndpoint = reflectiveInvoker.getField(Object.class, connection, "endPoint");
        if (fieldEndpoint.exists()) {
            // the connection has an "endPoint" field whose address has to be resolved
            Object endPointObj = fieldEndpoint.get();
            // A present but unset endPoint yields no address, so host and port later fall back to
            // null and -1.
            if (endPointObj == null) {
                return null;
            }
            return reflectiveInvoker.invokeGetter(Object.class, endPointObj, "resolve");
        } else {
            // otherwise the connection holds the address directly
            return reflectiveInvoker.getField(Object.class, connection, "address").get();
        }
    }
}
