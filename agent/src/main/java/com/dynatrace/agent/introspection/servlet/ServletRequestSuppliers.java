/*
 * Wraps single getters of a ServletRequestWrapperInterface in Supplier objects, so request data is
 * read only when get is called, not when the supplier is made. Each supplier holds the request it
 * was built from and calls it again on every get. It therefore sees the request's state at that
 * moment, and any reflective exception surfaces from get rather than from the factory method.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.util.Supplier;

public class ServletRequestSuppliers {
    public static Supplier<String> getServerNameSupplier(final ServletRequestWrapperInterface request) {
        return new Supplier<String>() {
            @Override
            public String get() throws Exception {
                return request.getServerName();
            }
        };
    }

    public static Supplier<Integer> getServerPortSupplier(final ServletRequestWrapperInterface request) {
        return new Supplier<Integer>() {
            @Override
            public Integer get() throws Exception {
                // The int port is autoboxed to Integer on each call.
                return request.getServerPort();
            }
        };
    }

    public static Supplier<String> getSchemeSupplier(final ServletRequestWrapperInterface request) {
        return new Supplier<String>() {
            @Override
            public String get() throws Exception {
                return request.getScheme();
            }
        };
    }

    public static Supplier<String> getRequestUriSupplier(final ServletRequestWrapperInterface request) {
        return new Supplier<String>() {
            @Override
            public String get() throws Exception {
                // The query string is not part of this value; getQueryStringSupplier reads it
                // separately.
                return request.getRequestURI();
            }
        };
    }

    public static Supplier<String> getQueryStringSupplier(final ServletRequestWrapperInterface request) {
        return new Supplier<String>() {
            @Override
            public String get() throws Exception {
                return request.getQueryString();
            }
        };
    }

    public static Supplier<String> getContextPathSupplier(final ServletRequestWrapperInterface request) {
        return new Supplier<String>() {
            @Override
            public String get() throws Exception {
                return request.getContextPath();
            }
        };
    }

    public static Supplier<String> getRemoteAddrSupplier(final ServletRequestWrapperInterface request) {
        return new Supplier<String>() {
            @Override
            public String get() throws Exception {
                return request.getRemoteAddr();
            }
        };
    }

    private ServletRequestSuppliers() {
        // not meant to be instantiated
    }
}
