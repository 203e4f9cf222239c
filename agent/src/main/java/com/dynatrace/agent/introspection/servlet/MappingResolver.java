package com.dynatrace.agent.introspection.servlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves the servlet URL pattern that matches a request path, following the matching order of
 * the servlet specification: exact match, longest path prefix ("/x/*"), extension ("*.ext"), and
 * finally the default mapping ("/"). The matching pattern is the HTTP route.
 */
public final class MappingResolver {

    private final Set<String> exactMappings;
    /** path prefixes without the trailing "/*", longest first */
    private final List<String> prefixMappings;
    /** extension patterns such as "*.jsp" */
    private final List<String> extensionMappings;
    private final boolean hasDefaultMapping;

    private MappingResolver(Set<String> exactMappings, List<String> prefixMappings, List<String> extensionMappings, boolean hasDefaultMapping) {
        this.exactMappings = exactMappings;
        this.prefixMappings = prefixMappings;
        this.extensionMappings = extensionMappings;
        this.hasDefaultMapping = hasDefaultMapping;
    }

    /**
     * Returns null for a null collection. Null entries are skipped; an empty collection gives a
     * resolver that resolves nothing.
     */
    public static MappingResolver build(Collection<String> mappings) {
        if (mappings == null) {
            return null;
        }
        // Exact patterns need only a membership test; their order does not matter.
        Set<String> exact = new HashSet<String>();
        List<String> prefixes = new ArrayList<String>();
        List<String> extensions = new ArrayList<String>();
        boolean hasDefault = false;
        for (String mapping : mappings) {
            if (mapping == null) {
                continue;
            }
            if (mapping.length() == 0) {
                // the empty pattern maps the context root
                exact.add("/");
            } else if (mapping.equals("/")) {
                hasDefault = true;
            } else if (mapping.endsWith("/*")) {
                prefixes.add(mapping.substring(0, mapping.length() - 2));
            } else if (mapping.startsWith("*.") && mapping.length() > 2) {
                extensions.add(mapping);
            } else {
                exact.add(mapping);
            }
        }
        Collections.sort(prefixes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        return new MappingResolver(exact, prefixes, extensions, hasDefault);
    }

    /**
     * Returns the matching pattern for the path servletPath + pathInfo, or null when no pattern
     * matches or servletPath is null. For example "/api/*" resolves "/api" + "/users/1" to
     * "/api/*".
     */
    public String resolve(String servletPath, String pathInfo) {
        if (servletPath == null) {
            return null;
        }
        // An empty servlet path with no pathInfo becomes "/", which an empty pattern in the list
        // matches exactly.
        String path = pathInfo == null ? servletPath : servletPath + pathInfo;
        if (path.length() == 0) {
            path = "/";
        }

        if (exactMappings.contains(path)) {
            return path;
        }

        for (String prefix : prefixMappings) {
            // "/*" gives the empty prefix, which matches every path
            if (path.equals(prefix) || path.startsWith(prefix + "/") || prefix.length() == 0) {
                return prefix + "/*";
            }
        }

        int lastSlash = path.lastIndexOf('/');
        for (String extension : extensionMappings) {
            // substring(1) drops the "*", so "*.jsp" tests for ".jsp". The dot must also lie in
            // the last path segment.
            if (path.endsWith(extension.substring(1)) && path.lastIndexOf('.') > lastSlash) {
                return extension;
            }
        }

        // The default mapping applies only after the exact, prefix and extension patterns have all
        // failed.
        if (hasDefaultMapping) {
            return "/";
        }
        return null;
    }

    @Override
    public String toString() {
        return "MappingResolver[exact=" + exactMappings + ", prefix=" + prefixMappings + ", extension=" + extensionMappings
                + ", default=" + hasDefaultMapping + "]";
    }
}
