/*
 * Drives one asynchronous call as a fixed phase sequence. prepare creates an artificial sub path
 * and reserves its node serial number; start enters that node, lets the subclass add a link under
 * it through internalCreateLink and suspends it; end or exception resumes the node, closes it and
 * ends the path. Every step checks currentPhase and throws IllegalStateException when called out
 * of order, so an instance moves 0 to 1 to 2 to 3 once and cannot be reused. Subclasses differ
 * only in what internalCreateLink produces.
 */
package com.dynatrace.agent;

/**
 * Base class for asynchronous calls that are represented by an artificial sub path
 * with a single artificial node, linked to the current path.
 */
public abstract class AsyncApiCall {

    /**
     * Phase 0 is fresh, 1 prepared, 2 started and suspended, 3 ended normally or by exception.
     */
    private static final int PHASE_0 = 0;
    private static final int PHASE_1 = 1;
    private static final int PHASE_2 = 2;
    private static final int PHASE_3 = 3;

    protected final Sensor sensor;
    private final long methodHashId;

    private int currentPhase = PHASE_0;
    private long linkForArtificialPathLocalPathLinkHandle;
    protected SubPathReference artificialPath;
    private int artificialNodeSerialNo;
    private AttachmentBuilder attachment;

    public AsyncApiCall(Sensor sensor, long methodHashId) {
        this.sensor = sensor;
        this.methodHashId = methodHashId;
    }

    protected boolean isTraceContextEnabled() {
        return false;
    }

    /**
     * Passed as the second argument of insertLocalAsyncLink in prepare; subclasses override to
     * change it.
     */
    protected int getNumAllowedLocalPaths() {
        return 2;
    }

    /**
     * Passes NO_LINK, so without a tag whose sub path is started, only an entry-point sensor gets
     * an artificial path.
     */
    public boolean prepare(TraceTag tag) {
        return prepare(tag, Links.NO_LINK);
    }

    public boolean prepare(TraceTag tag, long aLocalLinkHandle) {
        //
        // PREPARE
        // - Obtain a link to the main path   (-> TraceTag)
        // - Start new sub path               (-> artificialPath)
        //

        if (currentPhase != PHASE_0) {
            throw new IllegalStateException("Unexpected phase " + currentPhase);
        }

        final SubPathReference newArtificialPath;
        // Branch order matters: a started tag wins over an explicit handle, the handle is used
        // only without one, and otherwise a root artificial path is started, but only for
        // entry-point sensors.
        if (tag != null && tag.isSubPathStarted()) { // in the current main path
            linkForArtificialPathLocalPathLinkHandle = tag.insertLocalAsyncLink(sensor.getSensorId(), getNumAllowedLocalPaths());
            // Returning false here leaves the phase at 0, so prepare may be called again.
            if (linkForArtificialPathLocalPathLinkHandle == Links.NO_LINK) {
                if (sensor.isDebug()) {
                    Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Failed to insert async link to artificial subpath");
                }
                return false;
            }

            if (sensor.isDebug()) {
                Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Inserted async link to artificial subpath");
            }
            newArtificialPath = SubPathReference.startArtificialPath(sensor.getSensorId(), linkForArtificialPathLocalPathLinkHandle);
        } else if (aLocalLinkHandle != Links.NO_LINK) {
            newArtificialPath = SubPathReference.startArtificialPath(sensor.getSensorId(), aLocalLinkHandle);
            linkForArtificialPathLocalPathLinkHandle = aLocalLinkHandle;
        } else {
            if (!sensor.isEntryPoint()) {
                if (sensor.isDebug()) {
                    Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Failed to create artificial rootPath (sensor is not an entryPoint)");
                }
                return false;  // do not create an artificial path for non-entryPoints
            }
            // Root path without a parent link; the link handle field is not assigned in this
            // branch, so getLinkForArtificialPath and startSubPath see whatever value it already
            // held.
            newArtificialPath = SubPathReference.startArtificialPath(sensor.getSensorId(), true, (byte[]) null);
        }

        // startArtificialPath may return null in any branch; the phase then stays 0, but a link
        // handle stored above is kept.
        if (newArtificialPath == null) {
            if (sensor.isDebug()) {
                Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Failed to create artificial subpath");
            }
            return false;
        }

        if (sensor.isDebug()) {
            Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Created artificial subpath " + newArtificialPath.toString());
        }

        artificialPath = newArtificialPath;
        // Reserved now so getSerialNo works between prepare and start, and start, end and
        // exception all address this same node.
        artificialNodeSerialNo = Agent.getNextSerialNumber();
        currentPhase = PHASE_1;
        return true;
    }

    /**
     * Returns a local link to the artificial sub path.
     *
     * @return the local link to the artificial sub path
     * @throws IllegalStateException if no link handle is available
     */
    public LocalLink getLinkForArtificialPath() {
        if (linkForArtificialPathLocalPathLinkHandle != Links.NO_LINK) {
            // The second LocalLink value is 0 here, whereas AsyncApiCallLinkAsLocalLink uses 1 for
            // the link it places under the artificial node.
            return new LocalLink(linkForArtificialPathLocalPathLinkHandle, 0);
        } else {
            throw new IllegalStateException("No link available in getLinkForArtificialPath");
        }
    }

    /**
     * Returns the artificial sub path created by {@link #prepare(TraceTag, long)}.
     *
     * @return the artificial sub path
     */
    public SubPathReference getSyntheticPath() {
        return artificialPath;
    }

    /**
     * Returns the serial number of the artificial node in the artificial sub path.
     *
     * @return the serial number of the artificial node
     */
    public int getSerialNo() {
        return artificialNodeSerialNo;
    }

    public void start() {
        start(true);
    }

    public void start(boolean isSyncLink) {
        //
        // ENTER - Start artificial node/sub path
        //

        if (currentPhase != PHASE_1) {
            throw new IllegalStateException("Unexpected phase " + currentPhase);
        }

        // The node has to be entered before internalCreateLink, because subclasses add their link
        // under this node.
        artificialPath.methodEnter(methodHashId, artificialNodeSerialNo, CorrelationInterface.METHOD_CATEGORY_ASYNC_CALL, true, false, false, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
        if (sensor.isDebug()) {
            Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Created artificial node " + artificialPath.toString());
        }

        internalCreateLink(isSyncLink);

        // suspend the artificial path
        final boolean success = artificialPath.methodSuspendNoAutoSensor(artificialNodeSerialNo);
        if (sensor.isDebug()) {
            if (success) {
                Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Suspended artificial node " + artificialPath.toString());
            } else {
                Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Suspending artificial node " + artificialPath.toString() +" FAILED");
            }
        }

        currentPhase = PHASE_2;
    }

    protected abstract void internalCreateLink(boolean isSyncLink);

    public void end() {
        //
        // END - resume artificial node/sub path and then end it
        //
        if (currentPhase != PHASE_2) {
            throw new IllegalStateException("Unexpected phase " + currentPhase);
        }

        // The finally block sets phase 3 even if resume, exit or path end throws, so a second end
        // or exception always fails the phase check.
        try {
            artificialPath.methodResumeNoAutoSensor(artificialNodeSerialNo);
            artificialPath.methodExit(artificialNodeSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
            artificialPath.endPathNoAutoSensors();
            if (sensor.isDebug()) {
                Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Resumed and ended artificial node/subpath");
            }
        } finally {
            currentPhase = PHASE_3;
        }
    }

    public void exception(Throwable exception) {
        //
        // EXCEPTION - resume artificial sub path and then immediately end with exception
        //

        if (currentPhase != PHASE_2) {
            throw new IllegalStateException("Unexpected phase " + currentPhase);
        }

        try {
            if (exception != null) {
                // The exception is written to the node before it is resumed and closed by
                // methodException; a null exception skips only this attachment, and the node still
                // ends through methodException.
                ExceptionAttachmentWriter.writeCapturedException(artificialPath, artificialNodeSerialNo, exception, 2);
            }
            artificialPath.methodResumeNoAutoSensor(artificialNodeSerialNo);
            artificialPath.methodException(artificialNodeSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
            artificialPath.endPathNoAutoSensors();
            if (sensor.isDebug()) {
                Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "resumed and ended artificial node/subpath");
            }
        } finally {
            currentPhase = PHASE_3;
        }
    }

    public final void setAttachment(AttachmentBuilder attachment) {
        this.attachment = attachment;
    }

    public final AttachmentBuilder getAttachment() {
        return attachment;
    }

    /**
     * Starts a local path on the tag under the link handle recorded by prepare; there is no phase
     * check, so calling it before prepare passes the field's initial value.
     */
    public final boolean startSubPath(TraceTag tag, int serialNo) {
        if (!tag.startLocalPath(sensor, serialNo, linkForArtificialPathLocalPathLinkHandle)) {
            return false;
        }

        return true;
    }

    /**
     * True only between start and end or exception; it becomes false again once phase 3 is
     * reached.
     */
    public boolean isStarted() {
        return currentPhase == PHASE_2;
    }

    public boolean isEnded() {
        return currentPhase == PHASE_3;
    }
}
