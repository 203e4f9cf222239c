/*
 * Turns on thread contention monitoring in the platform `ThreadMXBean` at most once, when the
 * option allows it. It then returns each requested thread's waited and blocked times and counts in
 * one flat array. `get` calls `tryEnable` every time, but after the first attempt the cached
 * outcome is returned without touching the MXBean again.
 */
package com.dynatrace.agent.measures.jvm;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class ThreadContentionStatistics {

    /**
     * Set on the first attempt while the option is on, so a failed or unsupported attempt is never
     * retried.
     */
    private static boolean hasTriedEnablingThreadContentionMonitoring = false;
    private static boolean isThreadContentionMonitoringEnabled = false;

    /**
     * Returns false while the option is off without recording an attempt, so enabling can still
     * happen if the option changes later.
     */
    public static boolean tryEnable() {
        if (!AgentOptions.optionEnableThreadContentionMonitoringJava) {
            return false;
        }

        if (!hasTriedEnablingThreadContentionMonitoring) {
            hasTriedEnablingThreadContentionMonitoring = true;
            try {
                // Enabling runs inside `doPrivileged`, so under a security manager it uses this
                // code's own permissions rather than those of its callers.
                AccessController.doPrivileged(new PrivilegedAction<Void>() {
                    @Override
                    public Void run() {
                        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
                        if (!threadMXBean.isThreadContentionMonitoringSupported()) {
                            // not supported
                            return null;
                        }

                        if (!threadMXBean.isThreadContentionMonitoringEnabled()) {
                            threadMXBean.setThreadContentionMonitoringEnabled(true);
                            Logger.logInfo("agent     ", "Enabled thread contention monitoring");
                        }

                        // Also reached when monitoring was already enabled elsewhere, which counts
                        // as success.
                        isThreadContentionMonitoringEnabled = true;
                        return null;
                    }
                });
            } catch (Exception e) {
                Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Error in ThreadContentionStatistics::tryEnable", e);
            }
        }

        return isThreadContentionMonitoringEnabled;
    }

    /**
     * @return null if no contention statistics are available. Otherwise, four elements per thread:
     * waitedTime, waitedCount, blockedTime, and blockedCount (each -1 if the thread has no info).
     */
    public static long[] get(long[] threadIds) {
        if (!tryEnable()) {
            return null;
        }

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // Thread i occupies indices 4i to 4i+3; for example, with two ids the array has 8 slots
        // and the second thread's blocked count is at index 7.
        long[] res = new long[threadIds.length * 4];

        // A maximum depth of 0 fetches no stack traces, only the counters.
        ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadIds, 0);
        for (int i = 0; i < threadIds.length; i++) {
            ThreadInfo threadInfo = threadInfos[i];
            // `getThreadInfo` returns null for an id whose thread is not alive or does not exist.
            if (threadInfo != null) {
                res[i * 4 + 0] = threadInfo.getWaitedTime();
                res[i * 4 + 1] = threadInfo.getWaitedCount();
                res[i * 4 + 2] = threadInfo.getBlockedTime();
                res[i * 4 + 3] = threadInfo.getBlockedCount();
            } else {
                res[i * 4 + 0] = -1;
                res[i * 4 + 1] = -1;
                res[i * 4 + 2] = -1;
                res[i * 4 + 3] = -1;
            }
        }

        return res;
    }
}
