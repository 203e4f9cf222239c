package com.dynatrace.agent.measures.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/** Wraps the access to the PlatformMBeanServer. */
public class PlatformMBeanServerAccess {
    /** Calls ManagementFactory.getPlatformMBeanServer() and returns its result. */
    public static MBeanServer getPlatformMBeanServer() {
        // Creates and registers the platform MBean server on first call.
        return ManagementFactory.getPlatformMBeanServer();
    }
}
