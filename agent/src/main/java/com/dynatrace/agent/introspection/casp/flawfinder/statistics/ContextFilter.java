package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

/**
 * Filter only context strings with the given prefixes.
 *
 * <p>The exclusive filter considers a context to be valid if it does NOT start with one of the specified prefixes.
 * <p>e.g. filter = exclude("introspection(", "source(", "sink(", "count(");
 *
 * <p>The inclusive filter considers a context to be valid if it starts with one of the specified prefixes.
 * <p>e.g. filter = include("sink(");
 *
 * <p>Of course, these filters can be chained.
 */
final class ContextFilter {

    /**
     * Both prefix lists are ANDed: a context passes only if it matches an include prefix (or none
     * are set) and no exclude prefix.
     */
    static class Filter {

        private String[] includePrefix;
        private String[] excludePrefix;

        private Filter(String[] includePrefix, String[] excludePrefix) {
            this.includePrefix = includePrefix;
            this.excludePrefix = excludePrefix;
        }

        /**
         * Replaces any earlier exclude list rather than adding to it.
         */
        Filter exclude(String... prefix) {
            excludePrefix = prefix;
            return this;
        }

        /**
         * Replaces any earlier include list rather than adding to it.
         */
        Filter include(String... prefix) {
            includePrefix = prefix;
            return this;
        }

        private boolean filterWithInclude(String context) {
            // A null or empty include list accepts every context.
            if (includePrefix == null || includePrefix.length == 0) {
                return true;
            }

            for (String prefix : includePrefix) {
                if (context.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        private boolean filterWithExclude(String context) {
            // A null or empty exclude list rejects nothing.
            if (excludePrefix == null || excludePrefix.length == 0) {
                return true;
            }

            for (String prefix : excludePrefix) {
                if (context.startsWith(prefix)) {
                    return false;
                }
            }
            return true;
        }

        boolean filter(String context) {
            return filterWithInclude(context) && filterWithExclude(context);
        }
    }

    private ContextFilter() {
    }

    static Filter include(String... prefix) {
        return new Filter(prefix, null);
    }

    static Filter exclude(String... prefix) {
        return new Filter(null, prefix);
    }
}
