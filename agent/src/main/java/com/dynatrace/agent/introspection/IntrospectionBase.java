package com.dynatrace.agent.introspection;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.ThreadNameSanitizer;

import java.util.concurrent.Callable;

/**
 * IntrospectionBase is the base class of all specific Introspection classes.
 * It supports introspection by providing methods
 * that already perform common checks before the introspection-specific code is
 * executed.<br>
 * <br>
 * To this end, the actual introspection-specific methods must be wrapped in
 * <code>IntrospectionDelegate</code>s, which are passed as arguments to the
 * <code>introspect</code> methods in this class.
 */
public abstract class IntrospectionBase {

    /**
     * A simple delegate that can be passed to the introspection methods in
     * {@link IntrospectionBase} for callbacks.
     * 
     * @see #introspect(long, Object, IntrospectionDelegate)
     */
    public static abstract class IntrospectionDelegate {

        /**
		 * Run introspection code.
		 * 
		 * @param tag The {@link TraceTag} which belongs to the current thread. (Guaranteed to be non-<code>null</code>.)
		 * @throws Exception When an exception is thrown, then
		 *                   {@link IntrospectionBase#handleException(Throwable, TraceTag)} is called with
		 *                   that exception.
		 */
		public abstract void run(TraceTag tag) throws Exception;
    }

    /**
     * A delegate that can be passed to the introspection methods in {@link IntrospectionBase} for callbacks at full method exit.
     *
     * @see #introspect(long, Object, EntryIntrospectionDelegate)
     */
    public static abstract class EntryIntrospectionDelegate {

        /**
         * Set by run() via captureAllocatedMemoryOnExit() and read by introspect() after a true
         * result; it is never reset, so one delegate instance keeps the request once it is made.
         */
        private boolean captureAllocatedMemoryOnExit;

        /**
         * Run introspection code.
         *
         * @param tag The {@link TraceTag} which belongs to the current thread. (Guaranteed to be non-<code>null</code>.)
         * @return The returned value is interpreted as a boolean value where "false" means that the specified flags should <strong>not</strong> be set,
         * "true" means that the specified flags <strong>should</strong> be set.
         * @throws Exception When an exception is thrown, then {@link IntrospectionBase#handleException(Throwable, TraceTag)} is called
         *                   with that exception.
         */
        public abstract boolean run(TraceTag tag) throws Exception;

        protected final void captureAllocatedMemoryOnExit() {
            this.captureAllocatedMemoryOnExit = true;
        }

        public boolean isCaptureAllocatedMemoryOnExit() {
            return this.captureAllocatedMemoryOnExit;
        }
    }

    /**
     * Enumeration that indicates whether the sensor flag of this introspection
     * must be active in the passed sensors.
     *
     * @see #introspect(long, Object, EntryIntrospectionDelegate)
     */
    public static enum CheckSensorFlag {
        NO, YES,
    }

    /**
     * Enumeration that indicates whether reentrance protection shall be
     * performed before and after the execution of the
     * {@link IntrospectionDelegate}.
     *
     * @see #introspect(long, Object, IntrospectionDelegate)
     */
    public static enum ReentranceProtection {
        NO, YES,
    }

    /**
     * Enumeration that indicates whether we must only do the introspection if
     * the current thread is on a sub-path that has been started (otherwise
     * introspection must not be performed *at all*).
     *
     * @see #introspect(long, Object, IntrospectionDelegate)
     */
    public static enum RequireSubPath {
        NO, YES,
    }

    /**
     * Enumeration that indicates whether we must prevent introspection while
     * the link insertion area of the trace tag is active.
     *
     * @see #introspect(long, Object, IntrospectionDelegate)
     */
    public static enum LinkInsertionAreaCheck {
        NO, YES,
    }

    // the IntrospectionBase can be used by multiple threads, so all data needs
    // to be *final*, so no member currently allows us to store information
    // about the call itself ...

    private final Sensor sensor;
    /**
     * Cached at construction because instances are shared across threads and every field must stay
     * final.
     */
    private final long sensorFlag;
    private final int sensorId;
    private final String loggingPrefix;

    /**
     * Initializes the Introspection strategy class for a Sensor.
     * 
     * @param sensor The Sensor for which we are introspecting.
     */
    public IntrospectionBase(Sensor sensor) {
        // Uses the sensor's own prefix; the second constructor allows a different one.
        this(sensor, sensor.getLoggingPrefix());
    }

    /**
     * Initializes the Introspection strategy class for a Sensor.
     * 
     * @param sensor The Sensor for which we are introspecting.
     * @param loggingPrefix A prefix for any logged message that originates from
     *        this introspection.
     */
    public IntrospectionBase(Sensor sensor, String loggingPrefix) {
        this.sensor = sensor;
        this.sensorFlag = sensor.getSensorFlag();
        this.sensorId = sensor.getSensorId();
        this.loggingPrefix = loggingPrefix;

        // Logging is skipped before the agent is initialized.
        if (Agent.isInitialized() && sensor.isDebug()) {
            // The logging prefix might differ from sensor.getLoggingPrefix()
            Logger.logDebug(loggingPrefix, "IntrospectionBase was instantiated for sensor " + sensor.getSensorKey());
        }
    }

    /**
     * Returns the Sensor flag for the Sensor for which we are running
     * introspection.
     * 
     * @return the Sensor flag for the Sensor for which we are running
     *         introspection.
     */
    protected final long getSensorFlag() {
        return sensorFlag;
    }

    /**
     * Returns the Sensor ID for the Sensor for which we are running
     * introspection.
     * 
     * @return the Sensor ID for the Sensor for which we are running
     *         introspection.
     */
    protected final int getSensorId() {
        return sensorId;
    }

    /**
     * Returns the prefix used for all log messages from this introspection.
     * 
     * @return The prefix used for all log messages from this introspection.
     */
    protected final String getLoggingPrefix() {
        return loggingPrefix;
    }

    /**
     * Checks whether the Sensor for this introspection is active in the
     * specified <code>sensors</code>.
     * 
     * @param sensors Sensor Bitset.
     * @return <code>true</code> if the Sensor for this introspection is active
     *         in the specified <code>sensors</code> Sensor Bitset,
     *         <code>false</code> otherwise.
     */
    protected final boolean isSensorActive(long sensors) {
        return FlagUtil.isFlagActive(sensors, this.sensorFlag);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     * <br>
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not <code>null</code>.
     * <li>Check that the Sensor is currently active.
     * <li>Set reentrance protection before.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     * 
     * @param sensors
     * @param tagO
     * @param delegate
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath,
     *      LinkInsertionAreaCheck, IntrospectionDelegate)
     */
    public final void introspect(long sensors, Object tagO, IntrospectionDelegate delegate) {
        // Default variant: sensor flag checked, reentrance protected, no sub-path required, link
        // insertion area checked.
        introspect(sensors, tagO, CheckSensorFlag.YES, ReentranceProtection.YES, RequireSubPath.NO,
                LinkInsertionAreaCheck.YES, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     * <br>
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not *null*.
     * <li>Check that the Sensor is currently active.
     * <li>Set reentrance protection before.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     *
     * @param sensors
     * @param tagO
     * @param enableLinkInsertionAreaCheck
     * @param delegate
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath,
     *      LinkInsertionAreaCheck, IntrospectionDelegate)
     */
    public final void introspect(long sensors, Object tagO, LinkInsertionAreaCheck enableLinkInsertionAreaCheck, IntrospectionDelegate delegate) {
        introspect(sensors, tagO, CheckSensorFlag.YES, ReentranceProtection.YES, RequireSubPath.NO, enableLinkInsertionAreaCheck, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     * <br>
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not <code>null</code>.
     * <li>Check that the Sensor is currently active.
     * <li>Check that the current thread is on a sub-path that has been started
     * (otherwise introspection is <em>not</em> executed)
     * <li>Set reentrance protection before.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     * 
     * @param sensors
     * @param tagO
     * @param delegate
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath,
     *      LinkInsertionAreaCheck, IntrospectionDelegate)
     */
    public final void introspectOnPath(long sensors, Object tagO, IntrospectionDelegate delegate) {
        introspect(sensors, tagO, CheckSensorFlag.YES, ReentranceProtection.YES, RequireSubPath.YES, LinkInsertionAreaCheck.YES, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     * <br>
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not *null*.
     * <li>Check that the Sensor is currently active.
     * <li>Check that the current thread is on a sub-path that has been started
     * (otherwise introspection is <em>not</em> executed)
     * <li>Set reentrance protection before.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     *
     * @param sensors
     * @param tagO
     * @param enableLinkInsertionAreaCheck
     * @param delegate
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath,
     *      LinkInsertionAreaCheck, IntrospectionDelegate)
     */
    public final void introspectOnPath(long sensors, Object tagO, LinkInsertionAreaCheck enableLinkInsertionAreaCheck, IntrospectionDelegate delegate) {
        introspect(sensors, tagO, CheckSensorFlag.YES, ReentranceProtection.YES, RequireSubPath.YES, enableLinkInsertionAreaCheck, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     * <br>
     * With respect to {@link #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath, LinkInsertionAreaCheck, IntrospectionDelegate)}
     *  there is one small difference:
     * The Sensor active check (<code>isSensorActive(sensors)</code>) is never performed in this method.
     *
     * @param sensors
     * @param tagO
     * @param delegate
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath, LinkInsertionAreaCheck, IntrospectionDelegate)
     */
    public final void introspectWithoutCheckingSensorFlag(long sensors, Object tagO, IntrospectionDelegate delegate) {
        // Still rejects a null tag; only the sensor-bit test is skipped, so even sensors == 0
        // reaches the delegate.
        introspect(sensors, tagO, CheckSensorFlag.NO, ReentranceProtection.YES, RequireSubPath.NO, LinkInsertionAreaCheck.YES, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     * <br>
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not <code>null</code>.
     * <li>Check that the Sensor is currently active
     * (<code>isSensorActive(sensors)</code>). End execution if Sensor flag
     * check is enabled and the Sensor is inactive.
     * <li>Set reentrance protection before. Abort execution if reentrance
     * protection is active.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     *
     * @param sensors The bitset of currently active sensors.
     * @param tagO The tag belonging to the current thread.
     * @param checkSensorFlag Whether we must check if the current sensor is part of the active sensors bitset.
     * @param reentranceProtection Whether we need to enable the reentrance protection.
     * @param requireSubPath Whether the current thread needs to be on an introspectable sub-path.
     * @param enableLinkInsertionAreaCheck Whether we must prevent introspection while the link insertion area is active.
     * @param delegate The delegate object where introspection code is located.
     * @see IntrospectionDelegate
     */
    private void introspect(long sensors, Object tagO, CheckSensorFlag checkSensorFlag, ReentranceProtection reentranceProtection, RequireSubPath requireSubPath,
                            LinkInsertionAreaCheck enableLinkInsertionAreaCheck, IntrospectionDelegate delegate) {
        // Check explicitly whether tagO is null to eventual avoid casting
        if (tagO == null) {
            if (isLogDebug()) {
                logDebugAbort("introspect: tag==null");
            }
            return;
        }
        // Callers pass the tag as Object, so it must be a TraceTag or this cast throws
        // ClassCastException outside the try block.
        TraceTag tag = (TraceTag) tagO;

        // check whether the current sensor is active
        if (checkSensorFlag == CheckSensorFlag.YES && (sensors == 0l || !isSensorActive(sensors))) {
            if (isLogDebug()) {
                logDebugAbort("introspect: !SensorActive(sensors=" + Sensor.getActiveSensorsAsString(sensors) + ")");
            }
            return;
        }

        // check whether the current thread is on a started sub-path
        if (requireSubPath == RequireSubPath.YES && !tag.isSubPathStarted()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: !tag.isSubPathStarted()");
            }
            return;
        }

        // introspection has to be ignored when we are in the middle of linking
        // of specific methods
        if (enableLinkInsertionAreaCheck == LinkInsertionAreaCheck.YES && tag.linkInsertionArea.isActive()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: tag.linkInsertionArea.isActive()");
            }
            return;
        }

        // check for reentrance
        if (reentranceProtection == ReentranceProtection.YES && !tag.beginIntrospection()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: !tag.beginIntrospection()");
            }
            return;
        }

        try {
            // A null delegate still passes through finally, so the reentrance guard is released.
            if (delegate == null) {
                return;
            }

            delegate.run(tag);
        }
        catch (StackOverflowError e1) {
            handleException(e1, tag);
        }
        catch (VirtualMachineError e2) {
            handleException(e2, tag);
            throw e2;
        }
        catch (ThreadDeath e3) {
            handleException(e3, tag);
            throw e3;
        }
        catch (Throwable t) {
            handleException(t, tag);
        }
        finally {
            // Ends only what this call began; with protection off, the tag's introspection state
            // is left untouched.
            if (reentranceProtection == ReentranceProtection.YES) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     *
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not <code>null</code>.
     * <li>Check that the Sensor is currently active.
     * <li>Set reentrance protection before.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     *
     * @param sensors
     * @param tagO
     * @param delegate
     * @return The sensor flags on input. Sensor flag is cleared to false if any error occurs.
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath,
     *      LinkInsertionAreaCheck, EntryIntrospectionDelegate)
     */
    public final long introspect(long sensors, Object tagO, EntryIntrospectionDelegate delegate) {
        // Returns the possibly changed sensor bitset that the instrumented method then carries to
        // its exit.
        return introspect(sensors, tagO, CheckSensorFlag.YES, ReentranceProtection.YES, RequireSubPath.NO, LinkInsertionAreaCheck.YES, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     *
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not *null*.
     * <li>Check that the Sensor is currently active.
     * <li>Set reentrance protection before.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     *
     * @param sensors
     * @param tagO
     * @param enableLinkInsertionAreaCheck
     * @param delegate
     * @return The sensor flags on input. Sensor flag is cleared to false if any error occurs.
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath,
     *      LinkInsertionAreaCheck, EntryIntrospectionDelegate)
     */
    public final long introspect(long sensors, Object tagO, LinkInsertionAreaCheck enableLinkInsertionAreaCheck, EntryIntrospectionDelegate delegate) {
        return introspect(sensors, tagO, CheckSensorFlag.YES, ReentranceProtection.YES, RequireSubPath.NO, enableLinkInsertionAreaCheck, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     *
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not <code>null</code>.
     * <li>Check that the Sensor is currently active.
     * <li>Check that the current thread is on a sub-path that has been started
     * (otherwise introspection is <em>not</em> executed)
     * <li>Set reentrance protection before.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     *
     * @param sensors
     * @param tagO
     * @param delegate
     * @return The sensor flags on input. Sensor flag is cleared to false if any error occurs.
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath,
     *      LinkInsertionAreaCheck, EntryIntrospectionDelegate)
     */
    public final long introspectOnPath(long sensors, Object tagO, EntryIntrospectionDelegate delegate) {
        return introspect(sensors, tagO, CheckSensorFlag.YES, ReentranceProtection.YES, RequireSubPath.YES, LinkInsertionAreaCheck.YES, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     *
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not *null*.
     * <li>Check that the Sensor is currently active.
     * <li>Check that the current thread is on a sub-path that has been started
     * (otherwise introspection is <em>not</em> executed)
     * <li>Set reentrance protection before.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     *
     * @param sensors
     * @param tagO
     * @param enableLinkInsertionAreaCheck
     * @param delegate
     * @return The sensor flags on input. Sensor flag is cleared to false if any error occurs.
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath,
     *      LinkInsertionAreaCheck, EntryIntrospectionDelegate)
     */
    public final long introspectOnPath(long sensors, Object tagO, LinkInsertionAreaCheck enableLinkInsertionAreaCheck, EntryIntrospectionDelegate delegate) {
        return introspect(sensors, tagO, CheckSensorFlag.YES, ReentranceProtection.YES, RequireSubPath.YES, enableLinkInsertionAreaCheck, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     * <br>
     * With respect to {@link #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath, LinkInsertionAreaCheck, EntryIntrospectionDelegate)}
     *  there is one small difference:
     * The Sensor active check (<code>isSensorActive(sensors)</code>) is never performed in this method.
     *
     * @param sensors
     * @param tagO
     * @param delegate
     * @return The sensor flags on input. Sensor flag is cleared to false if any error occurs.
     * @see #introspect(long, Object, CheckSensorFlag, ReentranceProtection, RequireSubPath, LinkInsertionAreaCheck, EntryIntrospectionDelegate)
     */
    public final long introspectWithoutCheckingSensorFlag(long sensors, Object tagO, EntryIntrospectionDelegate delegate) {
        return introspect(sensors, tagO, CheckSensorFlag.NO, ReentranceProtection.YES, RequireSubPath.NO, LinkInsertionAreaCheck.YES, delegate);
    }

    /**
     * Performs introspection by calling the <code>delegate</code>.<br>
     * <br>
     * The following checks are done before calling the <code>delegate</code>:
     * <ul>
     * <li>Check that the <code>tag</code> is not <code>null</code>.
     * <li>Check that the Sensor is currently active
     * (<code>isSensorActive(sensors)</code>). End execution if Sensor flag
     * check is enabled and the Sensor is inactive.
     * <li>Check that the current thread is on a sub-path that has been started
     * (otherwise introspection is <em>not</em> executed)
     * <li>Set reentrance protection before. Abort execution if reentrance
     * protection is active. Call
     * <code>removeFlags(sensors, sensorFlag)</code> to mark error if
     * reentrance protection is active.
     * </ul>
     * And after execution of the <code>delegate</code>, reentrance protection
     * is reset.
     *
     * @param sensors The bitset of currently active sensors.
     * @param tagO The tag belonging to the current thread.
     * @param checkSensorFlag Whether we must check if the current sensor is part of the active sensors bitset.
     * @param reentranceProtection Whether we need to enable the reentrance protection.
     * @param requireSubPath Whether the current thread needs to be on an introspectable sub-path.
     * @param enableLinkInsertionAreaCheck Whether we must prevent introspection while the link insertion area is active.
     * @param delegate The delegate object where introspection code is located.
     * @return The sensor flags on input, but sensor flag is cleared to false if any error occurs. If any error occurs
     * the exception flag is set in addition.
     * @see EntryIntrospectionDelegate
     */
    private long introspect(long sensors, Object tagO, CheckSensorFlag checkSensorFlag, ReentranceProtection reentranceProtection, RequireSubPath requireSubPath,
                    LinkInsertionAreaCheck enableLinkInsertionAreaCheck, EntryIntrospectionDelegate delegate) {
        // Check explicitly whether tagO is null to eventual avoid casting
        if (tagO == null) {
            if (isLogDebug()) {
                logDebugAbort("introspect: tag==null");
            }
            // Unlike the other aborts, a null tag returns 0, clearing every sensor bit, not only
            // this sensor's.
            return 0;
        }
        TraceTag tag = (TraceTag) tagO;

        // check whether the current sensor is active
        if (checkSensorFlag == CheckSensorFlag.YES && (sensors == 0l || !isSensorActive(sensors))) {
            if (isLogDebug()) {
                logDebugAbort("introspect: !SensorActive(sensors=" + Sensor.getActiveSensorsAsString(sensors) + ")");
            }
            // Aborts for an inactive sensor, no sub-path or an active link insertion area return
            // sensors unchanged, leaving other sensors' bits intact.
            return sensors;
        }

        // check whether the current thread is on a started sub-path
        if (requireSubPath == RequireSubPath.YES && !tag.isSubPathStarted()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: !tag.isSubPathStarted()");
            }
            return sensors;
        }

        // introspection has to be ignored when we are in the middle of linking
        // of specific methods
        if (enableLinkInsertionAreaCheck == LinkInsertionAreaCheck.YES && tag.linkInsertionArea.isActive()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: tag.linkInsertionArea.isActive()");
            }
            return sensors;
        }

        // check for reentrance
        if (reentranceProtection == ReentranceProtection.YES && !tag.beginIntrospection()) {
            if (isLogDebug()) {
                logDebugAbort("introspect: !tag.beginIntrospection()");
            }

            // since we hit a reentrance situation, the introspected method
            // will be given a special "error" flag that indicates that the
            // Sensor resulted in an error ... so we remove our associated
            // Sensor
            return FlagUtil.removeFlags(sensors, sensorFlag);
        }

        try {
            if (delegate == null) {
                return sensors;
            }

            boolean res = delegate.run(tag);
            if (!res) {
                // A false result drops this sensor's bit, so its exit handling does not run for
                // this call.
                sensors = FlagUtil.removeFlags(sensors, sensorFlag);

            } else {
                if (delegate.isCaptureAllocatedMemoryOnExit()) {
                    // request capturing of allocated memory on method exit
                    sensors |= SensorConstants.FLAG_ALLOCATED_MEMORY;
                }
            }
        }
        catch (StackOverflowError e1) {
            handleException(e1, tag);
            // if this handleException() behaves correctly, we will have a
            // log entry shortly afterwards, which is why
            // the exception flag is set
            return FlagUtil.removeFlags(sensors, sensorFlag) | SensorConstants.FLAG_ABORTED;
        }
        catch (VirtualMachineError e2) {
            handleException(e2, tag);
            throw e2;
        }
        catch (ThreadDeath e3) {
            handleException(e3, tag);
            throw e3;
        }
        catch (Throwable t) {
            handleException(t, tag);
            // if this handleException() behaves correctly, we will have a
            // log entry shortly afterwards, which is why
            // the exception flag is set
            return FlagUtil.removeFlags(sensors, sensorFlag) | SensorConstants.FLAG_ABORTED;
        }
        finally {
            if (reentranceProtection == ReentranceProtection.YES) {
                tag.endIntrospection();
            }
        }
        // Reached after a normal run; the finally block has already released reentrance
        // protection.
        return sensors;
    }

    /**
     * Execute the provided callable with the current sensor, if the sensor is not active the defaultReturnValue
     * is returned {@code null} by default.
     */
    public final <ReturnType> ReturnType execute(Callable<ReturnType> callable) {
        return execute(callable, null);
    }

    /**
     * Execute the provided callable with the current sensor, if the sensor is not active the defaultReturnValue
     * is returned.
     */
    public final <ReturnType> ReturnType execute(Callable<ReturnType> callable, ReturnType defaultReturnValue) {
        try {
            // Checks only the sensor's capture state: no tag, no reentrance protection and no
            // sensor bitset are involved here.
            if (!sensor.isCapture()) {
                if (isLogDebug()) {
                    logDebugAbort("execute: !sensor.isCapture()");
                }
                return defaultReturnValue;
            }

            return callable.call();
        }
        catch (Throwable t) {
            // Called with a null tag because execute() has none; the default value is returned
            // unless the throwable must be rethrown.
            handleException(t, null);
            rethrowIfNecessary(t);
            return defaultReturnValue;
        }
    }

    /**
     * This method is called by an introspection delegate when it encounters an
     * <code>Exception</code>.
     * 
     * @param throwable The thrown exception.
     * @param tag The {@link TraceTag} of the current thread.
     */
    public final void handleException(Throwable throwable, TraceTag tag) {
        handleException(sensor, loggingPrefix, throwable, tag);
    }

    /**
     * Log a thrown exception to the Agent log files.
     * 
     * @param sensor The associated sensor when an exception was thrown.
     * @param loggingPrefix The logging prefix used by introspection code.
     * @param throwable The exception to be logged.
     * @param tag A TraceTag, or {@code null}.
     */
    public static void handleException(Sensor sensor, String loggingPrefix, Throwable throwable, TraceTag tag) {
        // The exception is formatted only when level 5 is loggable; a failure while logging is
        // caught so it never escapes the introspection.
        if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
            try {
                sensor.logException(Logger.LogLevel.WARNING, "Caught exception in IntrospectionBase", throwable, tag);
            }
            catch (Exception e) {
                Logger.log(Logger.LogLevel.WARNING, loggingPrefix, "Internal error while handling exception");
            }
        }
    }

    /**
     * Rethrows the passed {@link Throwable} when it belongs to one of these
     * types: {@link VirtualMachineError} (except {@link StackOverflowError}),
     * {@link ThreadDeath}. All other types are ignored.
     * 
     * @param t
     */
    public static void rethrowIfNecessary(Throwable t) {
        // Checked before VirtualMachineError because StackOverflowError is a subclass and must not
        // be rethrown.
        if (t instanceof StackOverflowError) {
            // this can happen when an underlying method was so deep in the stack,
            // more usage was too much for the JVM ... no point in rethrowing it
            // so might as well just log it and move on
            return;
        }
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
        if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
        }
    }

    /**
     * Checks whether the Sensor which belongs to this {@link IntrospectionBase}
     * instance allows for debug logging.
     * 
     * @return <code>true</code> if the Sensor which belongs to this
     *         {@link IntrospectionBase} instance allows for debug logging,
     *         <code>false</code> otherwise.
     */
    private boolean isLogDebug() {
        // Both the sensor's debug switch and log level 7 must be on; callers test this before
        // building message strings.
        return sensor.isDebug() && Logger.isLoggable(Logger.LogLevel.DEBUG);
    }

    /**
     * Logs the passed debug message with an information about the caller of
     * this introspection.
     * 
     * @param message
     */
    private void logDebugEvent(String message) {
        Logger.logDebug(loggingPrefix, Logger.Padding.SUCCESS, message + " " + formatCallerInfo());
    }

    /**
     * Logs an abort for this introspection with the passed reason.
     * 
     * @param message The reason for the introspection not running.
     */
    private void logDebugAbort(String message) {
        Logger.logDebug(loggingPrefix, Logger.Padding.ABORT, message + " " + formatCallerInfo());
    }

    /**
     * Prepare a log message for an abort in introspection.
     * 
     * For the overall caller of the method it returns, it gets the Thread's stack trace. Scans up the stack until it gets an element that is not IntrospectionBase (so,
     * to skip introspect() etc.). This is the introspection method, and the element right after that is the caller. We also log the current Thread,
     * to really distinguish the calls.
     * 
     * @return A formatted message for a log message.
     */
    public static String formatCallerInfo() {
        // A new Throwable is used only to capture the current stack, which is costly, so this runs
        // only on debug paths.
        Throwable t = new Throwable();
        StackTraceElement[] elements = t.getStackTrace();
        int firstNotIntrospectionBaseFrameIdx = findIntrospectionBase(elements);
        // Assumes the frame after the first non-IntrospectionBase frame exists; a stack ending at
        // that frame throws ArrayIndexOutOfBoundsException.
        StackTraceElement caller = elements[firstNotIntrospectionBaseFrameIdx + 1];
        StackTraceElement callee = elements[firstNotIntrospectionBaseFrameIdx];
        String callerName = formatStackFrame(caller, true);
        String calleeName = formatStackFrame(callee, false);
        return "[Caller=" + callerName + ", Introspection=" + calleeName + ", Thread=" + ThreadNameSanitizer.getCurrent() + "]";
    }

    /**
     * Creates a formatted String representation of the passed {@link StackTraceElement} instance.
     *
     * @param stackFrame
     * @param fullName   Pass <code>true</code> to get the full class name of the
     *                   class where the method is coming from.
     * @return A formatted String that represents the passed {@link StackTraceElement} instance.
     */
    private static String formatStackFrame(StackTraceElement stackFrame, boolean fullName) {
        if (stackFrame == null) {
            return "null";
        }
        String method = stackFrame.getMethodName();
        String type = stackFrame.getClassName();

        if (!fullName) {
            // Keeps the simple name: "a.b.C" becomes "C"; a name without a dot stays whole since
            // lastIndexOf returns -1.
            type = type.substring(type.lastIndexOf('.') + 1);
        }
        return type + "." + method;
    }

    /**
     * Find in the stack the first frame that does not belong to IntrospectionBase.
     *
     * @param stackTrace
     * @return the index of the first frame that does not belong to IntrospectionBase
     */
    private static int findIntrospectionBase(final StackTraceElement[] stackTrace) {
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement frame = stackTrace[i];
            String type = frame.getClassName();
            // Compares only the exact top-level class name, so nested classes such as
            // IntrospectionBase$IntrospectionDelegate count as not IntrospectionBase.
            if (type != null && !IntrospectionBase.class.getName().equals(type)) {
                return i;
            }
        }
        // Assuming 2 -frames up: 0 is the introspect method, 1 is the callee, and 2 is the caller
        return 2;
    }
}
