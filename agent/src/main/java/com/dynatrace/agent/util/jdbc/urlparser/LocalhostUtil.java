/*
 * Recognises loopback host strings and lazily caches the agent's host name. The name comes from
 * the native "agent.host" property and falls back to "localhost". The cache is shared across
 * threads.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;

final class LocalhostUtil {
    private LocalhostUtil() {
    }

    /**
     * Volatile so the value written inside the lock is visible to the unsynchronised first check.
     */
    private static volatile String localHostName = null;

    static boolean isLocalHost(String dbHost) {
        return "".equals(dbHost)
                || "localhost".equals(dbHost)
                || "127.0.0.1".equals(dbHost)
                || "::1".equals(dbHost);
    }

    static String getLocalHostName() {
        if (localHostName == null) { // double-locking for efficiency
            synchronized (LocalhostUtil.class) {
                if (localHostName == null) {
                    // Any exception is swallowed and leaves the name null, which triggers the
                    // fallback below.
                    try {
                        localHostName = Agent.getNativeProperty("agent.host");
                    } catch (Exception ignored) {
                    }
                    if (localHostName == null) {
                        Logger.log(Logger.LogLevel.WARNING, "jdbc      ", "Unable to determine local host name - using 'localhost'");
                        // The fallback is cached, so later calls return it without logging again.
                        localHostName = "localhost"; // assume localhost
                    }
                }
            }
        }
        return localHostName;
    }

    /**
     * @param name the local host name to use
     */
    static void setLocalHostName(String name) {
        // Written without the lock; passing null makes the next getLocalHostName call look the
        // name up again.
        localHostName = name;
    }
}
