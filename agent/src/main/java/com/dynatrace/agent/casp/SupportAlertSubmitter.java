/*
 * Builds a plain-text report from the reporting class, JVM and OS system properties, the message
 * and an optional stack trace. It logs the report at info level and passes it to SubmitterService
 * with the configured alert type's numeric value. A shared atomic counter drops alerts past the
 * configured cap, and a thread-local flag drops any alert raised on a thread already inside
 * submit. Introspection on the thread's trace tag brackets the build and send, and exceptions from
 * those steps are logged as warnings instead of reaching the caller.
 */
package com.dynatrace.agent.casp;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.util.ArgUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Submits support alerts to the agent core. Limits the maximum number of support alerts which are submitted.
 */
public class SupportAlertSubmitter {

    /**
     * Non-null only while the current thread is inside submit, so an alert raised from the
     * logging, trace-tag or sending steps is dropped rather than re-entering submit.
     */
    private static final ThreadLocal<Boolean> inSubmit = new ThreadLocal<>();

    /**
     * Each prefix starts one "key: value" line of the report, and each line ends with
     * NEW_LINE_SEPARATOR.
     */
    private static final String REPORTING_CLASS_PREFIX = "reportingClass: ";
    private static final String MESSAGE_PREFIX = "message: ";
    private static final String STACKTRACE_PREFIX = "stacktrace: ";
    private static final String JAVA_VERSION_PREFIX = "javaVersion: ";
    private static final String JAVA_RUNTIME_VERSION_PREFIX = "javaRuntimeVersion: ";
    private static final String JAVA_VENDOR_PREFIX = "javaVendor: ";
    private static final String JAVA_VM_NAME_PREFIX = "jvmName: ";
    private static final String JAVA_VM_VERSION_PREFIX = "jvmVersion: ";
    private static final String JAVA_VM_INFO_PREFIX = "jvmInfo: ";

    private static final String PLATFORM_INFO_PREFIX = "platformInfo: ";
    private static final String NEW_LINE_SEPARATOR = "\n";
    private final SystemPropertyWrapper systemPropertyWrapper;
    private final SupportAlertSubmitterParameters supportAlertSubmitterParameters;
    private final SubmitterService submitterService;

    /**
     * Incremented by every call that gets past the recursion guard and both null checks, including
     * calls already over the cap, so the debug message reports all attempts so far.
     */
    private final AtomicLong numberOfSubmittedSupportAlerts = new AtomicLong(0);

    public SupportAlertSubmitter(SystemPropertyWrapper systemPropertyWrapper,
                                 SupportAlertSubmitterParameters supportAlertSubmitterParameters,
                                 SubmitterService submitterService) {
        this.systemPropertyWrapper = ArgUtils.requireNonNull(systemPropertyWrapper, "systemPropertyWrapper");
        this.supportAlertSubmitterParameters = ArgUtils.requireNonNull(supportAlertSubmitterParameters,
                "supportAlertSubmitterParameters");
        this.submitterService = ArgUtils.requireNonNull(submitterService, "submitterService");
    }

    public void submit(Class<?> reportingClass, String message, Throwable throwable) {
        // avoid recursively submitting support alerts
        if (inSubmit.get() != null) {
            return;
        }
        ArgUtils.requireNonNull(message, "message");
        ArgUtils.requireNonNull(reportingClass, "reportingClass");

        // With a maximum of 2, the first two calls see counts 1 and 2 and are sent, and the third
        // sees 3 > 2 and is dropped; a maximum of 0 drops all alerts. The count is never
        // decreased, even when sending later fails.
        if (this.numberOfSubmittedSupportAlerts.incrementAndGet() > this.supportAlertSubmitterParameters.getMaximumNumberOfSupportAlerts()) {
            if (supportAlertSubmitterParameters.isDebugEnabled()) {
                CaspLoggerFacade.debug("Ignoring support alerts of type "
                                + "\""
                                + this.supportAlertSubmitterParameters.getSupportAlertType()
                                + "\" as maximum number has been reached. Nr. of triggered support alerts: %d. Ignored support alert message: %s",
                        this.numberOfSubmittedSupportAlerts.get(),
                        message);
            }
            return;
        }
        try {
            // Set before anything inside the try that could log or call out, so nested submits on
            // this thread return at the guard.
            inSubmit.set(Boolean.TRUE);

            TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
            // endIntrospection below runs only when this returned true, so an introspection this
            // call did not begin is left open.
            boolean introspectionStarted = traceTag.beginIntrospection();

            try {
                // Built once and turned into a string twice, once for the info log and once for
                // the service.
                StringBuilder descriptionBuilder = createMessageDescriptionBuilder(reportingClass, message, throwable);

                CaspLoggerFacade.info("Sending support alert for %s:\n%s",
                        this.supportAlertSubmitterParameters.getSupportAlertType().name(),
                        descriptionBuilder.toString());
                // The third argument is always empty here, and the alert type is sent as its
                // numeric value.
                submitterService.submit(this.supportAlertSubmitterParameters.getSupportAlertType().getNumericValue(), descriptionBuilder.toString(), "");

            } finally {
                if (introspectionStarted) {
                    traceTag.endIntrospection();
                }
            }
        } catch (Exception exc) {
            // Only Exception is caught; an Error still propagates, though the finally below still
            // clears the flag.
            CaspLoggerFacade.warning(exc, "error occurred while submitting support alerts");
        } finally {
            // remove() rather than set(FALSE), because the guard tests for null and any stored
            // value, even FALSE, would block every later alert on this thread.
            inSubmit.remove();
        }
    }

    /**
     * Protected, so a subclass can change the report layout. A property that is not set is
     * appended as the text null, e.g. a missing os.version gives "platformInfo: <os.name> null
     * <os.arch>".
     */
    protected StringBuilder createMessageDescriptionBuilder(Class<?> reportingClass, String message, Throwable throwable) {
        String javaVersion = this.systemPropertyWrapper.getProperty("java.vm.specification.version");
        String javaVendor = this.systemPropertyWrapper.getProperty("java.vm.vendor");
        String javaVMName = this.systemPropertyWrapper.getProperty("java.vm.name");
        String javaVMVersion = this.systemPropertyWrapper.getProperty("java.vm.version");
        String javaVMInfo = this.systemPropertyWrapper.getProperty("java.vm.info");
        String javaRuntimeVersion = this.systemPropertyWrapper.getProperty("java.runtime.version");
        String osArch = this.systemPropertyWrapper.getProperty("os.arch");
        String osName = this.systemPropertyWrapper.getProperty("os.name");
        String osVersion = this.systemPropertyWrapper.getProperty("os.version");

        StringBuilder descriptionBuilder = new StringBuilder();
        //reporting class
        descriptionBuilder.append(REPORTING_CLASS_PREFIX).append(reportingClass.getSimpleName()).append(NEW_LINE_SEPARATOR);
        //java version, runtime, vendor
        descriptionBuilder.append(JAVA_VERSION_PREFIX).append(javaVersion).append(NEW_LINE_SEPARATOR);
        descriptionBuilder.append(JAVA_RUNTIME_VERSION_PREFIX).append(javaRuntimeVersion).append(NEW_LINE_SEPARATOR);
        descriptionBuilder.append(JAVA_VENDOR_PREFIX).append(javaVendor).append(NEW_LINE_SEPARATOR);
        //jvm name, version, info
        descriptionBuilder.append(JAVA_VM_NAME_PREFIX).append(javaVMName).append(NEW_LINE_SEPARATOR);
        descriptionBuilder.append(JAVA_VM_VERSION_PREFIX).append(javaVMVersion).append(NEW_LINE_SEPARATOR);
        descriptionBuilder.append(JAVA_VM_INFO_PREFIX).append(javaVMInfo).append(NEW_LINE_SEPARATOR);
        //platform
        descriptionBuilder.append(PLATFORM_INFO_PREFIX).append(osName)
                .append(" ").append(osVersion).append(" ").append(osArch).append(NEW_LINE_SEPARATOR);
        //error message
        descriptionBuilder.append(MESSAGE_PREFIX).append(message).append(NEW_LINE_SEPARATOR);
        //stacktrace
        if (throwable != null) {
            StringWriter exceptionStackTraceStringWriter = new StringWriter();
            PrintWriter exceptionStackTrace = new PrintWriter(exceptionStackTraceStringWriter);
            try {
                // printStackTrace writes the trace, causes included, into the StringWriter, whose
                // text is appended below through its toString().
                throwable.printStackTrace(exceptionStackTrace);
            } finally {
                exceptionStackTrace.close();
            }
            descriptionBuilder.append(STACKTRACE_PREFIX).append(exceptionStackTraceStringWriter).append(NEW_LINE_SEPARATOR);
        }
        return descriptionBuilder;
    }
}
