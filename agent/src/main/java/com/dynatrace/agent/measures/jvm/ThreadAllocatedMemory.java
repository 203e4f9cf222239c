/*
 * Reads the number of bytes allocated by threads through methods of the platform `ThreadMXBean`
 * that are found by reflection at run time. `init` runs once, on the first call to either `get`
 * method. It tries to switch allocation tracking on and looks up the array and single-id variants
 * of `getThreadAllocatedBytes`. Support is recorded only if both steps succeed. After that, each
 * `get` call invokes the stored method and falls back to null, or to the unavailable constant, on
 * any failure.
 */
package com.dynatrace.agent.measures.jvm;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThreadAllocatedMemory {

    /**
     * Set before the first attempt, so `init` is tried once even if it fails.
     */
    private static boolean hasEnabledThreadAllocatedMemoryMonitoring = false;
    /**
     * True only after enabling succeeded and both accessor methods were looked up.
     */
    private static boolean isThreadAllocatedMemoryMonitoringSupported = false;
    private static Method getThreadAllocatedBytes = null;
    private static Method getSingleThreadAllocatedBytes = null;

    /**
     * Get thread allocated memory
     *
     * @param threadIds IDs of the threads
     * @return if the thread allocated memory monitoring is not enabled, return null
     * @see com.sun.management.ThreadMXBean#getThreadAllocatedBytes(long[])
     */
    public static long[] get(long[] threadIds) {

        init();
        if(!isThreadAllocatedMemoryMonitoringSupported){
            return null;
        }
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        try {
            // The array is cast to `Object` so that `invoke` passes it as one argument instead of
            // spreading it as varargs.
            return (long[]) getThreadAllocatedBytes.invoke(threadMXBean, (Object) threadIds);
        } catch (Exception e) {
            Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Internal error in ThreadAllocatedMemory.get", e);
        }
        return null;
    }

    /**
     * Get thread allocated memory of current thread in bytes
     * @return thread allocated memory of current thread in bytes. Return -1 for thread
     * allocated memory monitoring not supported.
     * @see com.sun.management.ThreadMXBean#getThreadAllocatedBytes(long)
     */
    public static long get() {
        // The current thread's id is boxed into the single argument of the long variant.
        init();
        if (!isThreadAllocatedMemoryMonitoringSupported) {
            return CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE;
        }
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        try {
            return (long) getSingleThreadAllocatedBytes.invoke(threadMXBean, Thread.currentThread().getId());
        } catch (Exception e) {
            Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Internal error in ThreadAllocatedMemory.get", e);
        }
        return CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE;
    }

    /**
     * Enables thread allocated memory monitoring once and looks up the reflective accessors.
     */
    private static void init() {

        // One-shot guard: later calls return at once whatever the outcome of the first attempt
        // was.
        if (hasEnabledThreadAllocatedMemoryMonitoring) {
            return;
        }

        hasEnabledThreadAllocatedMemoryMonitoring = true;

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        try {
            Method setThreadAllocatedMemoryEnabled = ReflectorSuppliers.nonCaching()
                    .get()
                    .getMethod(threadMXBean.getClass(), "setThreadAllocatedMemoryEnabled",
                            boolean.class);
            // A null lookup result leaves support off, so both `get` methods report
            // unavailability.
            if (setThreadAllocatedMemoryEnabled != null) {
                try {
                    setThreadAllocatedMemoryEnabled.invoke(threadMXBean, true);
                } catch (InvocationTargetException e) {
                    // An `UnsupportedOperationException` thrown by the JVM leaves support off;
                    // other causes are ignored and the accessor lookup continues.
                    if (e.getCause() instanceof UnsupportedOperationException) {
                        return;
                    }
                }
                getThreadAllocatedBytes = ReflectorSuppliers.nonCaching()
                        .get()
                        .getMethod(threadMXBean.getClass(), "getThreadAllocatedBytes", long[].class);
                getSingleThreadAllocatedBytes = ReflectorSuppliers.nonCaching()
                        .get()
                        .getMethod(threadMXBean.getClass(), "getThreadAllocatedBytes", long.class);
                isThreadAllocatedMemoryMonitoringSupported = true;
            }
        } catch (Exception e) {
            // Any failure during the lookup is logged once and leaves support off for the life of
            // the class.
            Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Internal error in ThreadAllocatedMemory.init", e);
        }
    }

}
