/*
 * Keeps a process-wide table from filter objects to the deployment data they were registered with.
 * Later calls that hold only the filter can then look up its application, context path, virtual
 * server and Spring application name. registerFilter must run before getDeploymentInfo returns
 * anything for a filter, and unregisterFilter drops the entry.
 */
package com.dynatrace.agent.introspection.servlet;

import java.util.concurrent.ConcurrentHashMap;

final class FilterDeploymentInfoStore {
    private FilterDeploymentInfoStore() {
    }

    public static final class DeploymentInfo {
        public final String applicationId;
        public final String contextPath;
        public final String virtualServerName;
        public final String springApplicationName;

        public DeploymentInfo(String applicationId, String contextPath, String virtualServerName, String springApplicationName) {
            this.applicationId = applicationId;
            this.contextPath = contextPath;
            this.virtualServerName = virtualServerName;
            this.springApplicationName = springApplicationName;
        }
    }

    /**
     * Shared across threads and keyed by System.identityHashCode rather than equals, so two equal
     * but distinct filter objects get separate entries.
     */
    private static final ConcurrentHashMap<Integer, DeploymentInfo> applications = new ConcurrentHashMap<>();

    public static void registerFilter(Object filter, String applicationId, String contextPath, String virtualServerName, String springApplicationName) {
        int filterId = System.identityHashCode(filter);
        // putIfAbsent keeps the first registration: a second call for the same filter is ignored
        // until unregisterFilter removes the entry.
        applications.putIfAbsent(filterId, new DeploymentInfo(intern(applicationId), intern(contextPath), intern(virtualServerName), intern(springApplicationName)));
    }

    private static String intern(String s) {
        // Null passes through as null, since intern cannot be called on it.
        return s == null ? null : s.intern();
    }

    public static void unregisterFilter(Object filter) {
        int filterId = System.identityHashCode(filter);
        applications.remove(filterId);
    }

    public static DeploymentInfo getDeploymentInfo(Object filter) {
        int filterId = System.identityHashCode(filter);
        return applications.get(filterId);
    }
}
