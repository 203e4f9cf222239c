package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.util.reflector.chain.Chain;

/**
 * This is the way the agent accesses fields / methods in the OkHttp library.
 * <p>
 * Rather than writing a bunch of try-catch-skipping-if-cannot-reflect code we define field / method lookups as chains.
 * <p>
 * eg: on RealCall there is a field called "originalRequest" that keeps track of the original request.
 * To get the request url we then follow its field "url", and on that object again the field "url".
 * <p>
 * Note: order is important. Each step is evaluated on the result of the previous one, starting with "originalRequest" on RealCall.
 */
public class OkHttpChainSpecs {
    /**
     * Nesting mirrors the OkHttp classes the chains are evaluated on; RealCall.AsyncCall applies
     * to the async call object.
     */
    static class RealCall {
        /**
         * The second "url" is applied to the result of the first, so it reaches Request.url and
         * then that object's own url field.
         */
        static final Chain.ChainSpec URL = Chain.field("originalRequest").andThen(Chain.field("url").andThen(Chain.field("url")));
        static final Chain.ChainSpec METHOD = Chain.field("originalRequest").andThen(Chain.field("method"));

        static class AsyncCall {
            static final Chain.ChainSpec CALLBACK = Chain.field("responseCallback");
        }
    }

    static class Response {
        static final Chain.ChainSpec CODE = Chain.field("code");
        static final Chain.ChainSpec HEADERS = Chain.field("headers");
    }

    static class Headers {
        /**
         * Builds a modified copy: newBuilder, then set(name, value) with the two provided
         * arguments, then build; the original headers object is not changed.
         */
        static final Chain.ChainSpec ADD_HEADER = Chain.method("newBuilder").andThen(Chain.method("set", String.class, String.class).args(Chain.provided(), Chain.provided()).andThen(Chain.method("build")));
        static final Chain.ChainSpec NAMES = Chain.method("names");
        /**
         * The header name is supplied when the chain is evaluated, as a provided argument.
         */
        static final Chain.ChainSpec VALUES = Chain.method("values", String.class).args(Chain.provided());
    }
}
