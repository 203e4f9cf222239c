package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.MaxCount;
import com.dynatrace.agent.util.ThreadNameSanitizer;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Introspection calls related to core functionality of the agent.
 */
@GraalNativeInitializeAtBuildTime
public final class AgentCoreIntrospection {

    /**
     * Holds an uncaught exception per thread until Runtime.exit reports it or the handler exits
     * and clears it.
     */
    private static final ThreadLocal<Throwable> uncaughtException = new ThreadLocal<Throwable>();

    /**
     * Returns the original argument or, if the argument is null and the class
     * is one of the additional agent servlet classes, the class name as a
     * non-null dummy value.
     */
    public Object GetArgumentOrDummyForAdditionalAgentClass(Object arg, String className) {
        // no remapping required if argument is already a non-null value
        if (arg != null) {
            return arg;
        }

        //noinspection SimplifiableIfStatement
        if (className != null && (
                className.startsWith("javax/servlet/Dynatrace")
                || className.startsWith("javax/servlet/http/Dynatrace")
                || className.startsWith("jakarta/servlet/Dynatrace")
                || className.startsWith("jakarta/servlet/http/Dynatrace"))
            ) {
            return className;
        }

        return null;
    }

    /**
     * Caps how many VerifyErrors are reported; the limit is read from the agent options on each
     * check.
     */
    private static final MaxCount numReportedVerifyErrors = new MaxCount() {

        @Override
        protected long getMax() {
            return AgentOptions.optionMaxNumReportedVerifyErrorsJava;
        }
    };

    /**
     * Alerts the Dynatrace server of a VerifyError, triggers a detection.
     *
     * @param throwable
     *            VerifyError exception.
     */
    public void VerifyErrorEvent(final Throwable throwable) {
        if (AgentOptions.optionDisableVerifyErrorSupportAlertJava) {
            return;
        }

        if (throwable == null) {
            return;
        }

        String throwableClass = null;

        try {
            throwableClass = throwable.getClass().getName();

            if (DebugFlags.debugAgentCoreJava) {
                Logger.logDebug("agent     ", "VerifyErrorEvent: " + throwableClass);
            }

            // A null message falls back to the exception class name, so the alert always carries
            // some text.
            String message = throwable.getMessage();
            if (message == null) {
                message = throwableClass;
            } else {
                // Errors caused by subclassing final classes or overriding final methods are not reported
                if (   message.contains("Cannot inherit from final class")
                    || message.contains("trying to subclass final class")
                ) {
                    return;
                }
                if (message.contains(" overrides final method ")) {
                    return;
                }
                // JVMVRFY007 errors are not reported either
                if (message.contains("JVMVRFY007")) {
                    return;
                }
            }

            // Counting happens only after filtering, so skipped final-class and JVMVRFY007 errors
            // do not use up the cap.
            if (!numReportedVerifyErrors.increment()) {
                return;
            }



            // Report the error on a separate thread
            final String finalMessage = message;
            new Thread("oneagentverifyerrorreporter") {

                @Override
                public void run() {
                    Agent.getAlertSubmitter().submitVerifyErrorAlert(
                        finalMessage,
                        ExceptionHelper.stackTraceToString(throwable)
                    );
                }
            }.start();
        } catch (Exception e) {
            if (DebugFlags.debugAgentCoreJava) {
                Logger.logDebug("agent     ", "VerifyErrorEvent: " + ExceptionHelper.stackTraceToString(e));
            }
        }
    }

    /**
     * Guarded by its own monitor; it grows by one entry per distinct reportable message and is
     * never cleared.
     */
    private static final Set<String> alreadyReportedClassCastExceptions = new HashSet<>();
    private static final String UEM_PREFIX = "com.dynatrace.agent.introspection.uem.impl.";
    private static volatile Boolean isTransformAnonymousClassRequired;


    /**
     * Alerts the Dynatrace server of a ClassCastException, triggers a detection.
     * Each message is reported only once.
     *
     * @param exception
     *            ClassCastException.
     * @param message
     *            Message for the exception for normalizing multiple exceptions for the same issue.
     */
    public void ClassCastExceptionEvent(Exception exception, String message) {
        if (AgentOptions.optionDisableClassCastExceptionSupportAlertJava) {
            return;
        }

        try {
            if (isReportableClassCastException(message)) {
                // Dedup is keyed on the message string, so the same message from different call
                // sites is reported once.
                synchronized (alreadyReportedClassCastExceptions) {
                    if (!alreadyReportedClassCastExceptions.add(message)) {
                        return;
                    }
                }

                String affectedClass = "";
                StackTraceElement[] stackTrace = exception.getStackTrace();
                // The affected class stays empty when the exception has no stack frames.
                if (stackTrace != null && stackTrace.length > 0) {
                    affectedClass = stackTrace[0].getClassName();
                }

                if (DebugFlags.debugAgentCoreJava) {
                    Logger.logDebug("agent     ", "ClassCastExceptionEvent in " + affectedClass + ": " + message);
                }

                Agent.getAlertSubmitter().submitBytecodeRelatedAlert(
                        affectedClass,
                        message,
                        ExceptionHelper.stackTraceToString(exception)
                );
            }
        } catch (Exception e) {
            if (DebugFlags.debugAgentCoreJava) {
                Logger.logDebug("agent     ",
                        "Internal error in ClassCastExceptionEvent: " + ExceptionHelper.stackTraceToString(e));
            }
        }
    }

    /**
     * Filter certain class cast exceptions from being reported to Dynatrace
     * @param classCastExceptionMessage string containing instrumented class name + provided original class cast exception message.
     * @return true if the exception concerns one of the UEM wrapper classes
     */
    private static boolean isReportableClassCastException(String classCastExceptionMessage) {

        if (classCastExceptionMessage == null) {
            return false;
        }

        if (!classCastExceptionMessage.startsWith(UEM_PREFIX)) {
            // Track only exceptions related to UEM
            return false;
        }

        // Suffixes are matched right after the prefix, e.g. the prefix followed by
        // "TracingResponseWrapper cannot be cast to ...".
        if (classCastExceptionMessage.startsWith("CacheHookingRequestWrapper cannot be cast to", UEM_PREFIX.length())) {
            return true;
        }

        if (classCastExceptionMessage.startsWith("CacheHookingResponseWrapper cannot be cast to", UEM_PREFIX.length())) {
            return true;
        }

        if (classCastExceptionMessage.startsWith("AgentInjectingResponseWrapper cannot be cast to", UEM_PREFIX.length())) {
            return true;
        }
        
        if (classCastExceptionMessage.startsWith("ChainedAgentInjectingResponseWrapper cannot be cast to", UEM_PREFIX.length())) {
            return true;
        }

        if (classCastExceptionMessage.startsWith("TracingResponseWrapper cannot be cast to", UEM_PREFIX.length())) {
            return true;
        }

        return false;
    }

    /*
    * Notifies the agent that the platform MBean server was created.
    */
    public void CreateMBeanServerExit() {
        Agent.notifyPlatformMBeanServerCreated();
    }

    /*
     * Reports the uncaught exception right away if the thread is the last
     * non-daemon thread, otherwise keeps it until Runtime.exit is called.
     */
    public void UncaughtExceptionEnter(Thread thread, Throwable throwable) {
        // If other non-daemon threads remain, the VM keeps running, so the exception is only kept
        // until Runtime.exit.
        if (isLastNonDeamonThread(thread)) {
            reportUncaughtException(thread, throwable);
        } else {
            uncaughtException.set(throwable);
        }
    }

    /**
     * Clears the currently stored exception at the end of the uncaught
     * exceptions handling.
     */
    public void UncaughtExceptionExit(Thread thread) {
        uncaughtException.set(null);
    }

    /**
     * Reports the stored uncaught exception before the VM exits
     */
    public void RuntimeExitEnter() {
        Thread thread = Thread.currentThread();
        Throwable throwable = uncaughtException.get();

        if (throwable != null) {
            reportUncaughtException(thread, throwable);
        }
    }

    /**
     * Logs the uncaught exception and reports it to the agent
     */
    private static void reportUncaughtException(Thread thread, Throwable throwable) {
        // The class name stays empty when the exception has no stack frames.
        String className = "";
        StackTraceElement[] frames = throwable.getStackTrace();
        if (frames != null && frames.length > 0) {
            className = frames[0].getClassName();
        }
        String exceptionMessage = throwable.getMessage();
        String stackTrace = ExceptionHelper.stackTraceToString(throwable);
        // Exceptions whose trace mentions agent classes are logged at level 5 instead of 4.
        boolean isRuxitRelevant = isRuxitRelevantException(stackTrace);

        Logger.log(
            isRuxitRelevant ? Logger.LogLevel.WARNING : Logger.LogLevel.INFO,
            "agent     ",
            String.format(
                "VM exit due to uncaught exception in thread '%s' (id: %d, IsRuxitRelevant: %s): %s",
                ThreadNameSanitizer.getName(thread),
                thread.getId(),
                isRuxitRelevant,
                stackTrace
            )
        );

        Agent.reportUnhandledException(className, exceptionMessage, stackTrace);
    }

    private static boolean isRuxitRelevantException(String stackTrace) {
        return stackTrace.contains("com.dynatrace.agent");
    }

    private static boolean isLastNonDeamonThread(Thread thread) {
        // a deamon thread cannot be a root cause of the vm exiting
        if (thread.isDaemon()) {
            return false;
        }

        // The extra 100 slots leave room for threads started between activeCount and enumerate.
        Thread[] threads = new Thread[Thread.activeCount() + 100];
        Thread.enumerate(threads);
        int atLastNonDeamonAlreadySeen = 0;
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] == null) {
                break;
            }
            // Agent threads named "oneagent..." are not counted, so they never keep a thread from
            // being the last one.
            if ((!threads[i].isDaemon()) && (!threads[i].getName().startsWith("oneagent"))) {
                if (atLastNonDeamonAlreadySeen > 0) {
                    // 2nd non deamon thread => exit triggered by some other thread
                    return false;
                }
                atLastNonDeamonAlreadySeen++;
            }
        }
        // exactly one non deamon thread found, so it is the last one
        return atLastNonDeamonAlreadySeen == 1;
    }

    public void ClassLoaderFinalize() {
        Agent.classLoaderFinalize();
    }

    /**
     * Changes the given array in place, shifting kept entries forward; callers must not rely on
     * its old contents.
     */
    public String[] filterAgentPackages(String[] packages) {
        // agent packages are removed by shifting the remaining entries to the front
        int removed = 0;

        for (int i = 0; i < packages.length; i++) {
            if ((packages[i] != null) && packages[i].contains("dynatrace/agent")) {
                removed++;
            } else {
                // Null entries are kept. Example: [a, dynatrace/agent/x, b] becomes [a, b] with
                // removed = 1.
                packages[i - removed] = packages[i];
            }
        }

        // With nothing removed the same array is returned without copying.
        if (removed == 0) {
            return packages;
        }

        String[] filtered = new String[packages.length - removed];
        System.arraycopy(packages, 0, filtered, 0, filtered.length);
        return filtered;
    }

    public byte[] TransformAnonymousClass(Class<?> hostClass, byte[] data, Object[] cpPatches) {
        // Lazily cached; concurrent first calls may each compute it, which gives the same result.
        if (isTransformAnonymousClassRequired == null) {
            isTransformAnonymousClassRequired = isTransformAnonymousClassRequired();
        }

        if (!isTransformAnonymousClassRequired) {
            return data;
        }

        // Constant-pool patched data is passed through untouched.
        if (hostClass != null && !hostClass.isArray() && !hostClass.isPrimitive() && data != null && cpPatches == null) {
            if (DebugFlags.debugLambdaInstrumentationJava) {
                Logger.logDebug("agent     ", "TransformAnonymousClass for host " + hostClass.getName());
            }

            byte[] resultData = Agent.transformAnonymousClass(hostClass.getClassLoader(), data);
            // A null transform result means the original bytes are kept.
            if (resultData == null) {
                return data;
            }
            return resultData;
        } else {
            Logger.log(
                Logger.LogLevel.WARNING,
                "agent     ",
                "TransformAnonymousClass failed. Precondition violated for hostClass " + hostClass
            );
            return data;
        }
    }

    public void TextMapPropagatorInject() {
        final Exception fakeException = new Exception();
        Logger.logExceptionWithStackTrace(
                Logger.LogLevel.DEBUG,
                "agent     ",
                "TextMapPropagator#inject",
                fakeException);
    }


    public void W3CTraceContextPropagatorInjectEnter() {
        // The flag lives in per-trace-tag sensor state, so Enter and Exit must run against the
        // same trace tag.
        AgentCoreSensor.getState(TraceTagStorage.getOrCreateTraceTag()).w3CTraceContextPropagatorIsInjecting = true;
    }

    public void W3CTraceContextPropagatorInjectExit() {
        AgentCoreSensor.getState(TraceTagStorage.getOrCreateTraceTag()).w3CTraceContextPropagatorIsInjecting = false;
    }

    private static boolean isTransformAnonymousClassRequired() {
        JavaVersion current = JavaVersion.current();

        if (current == null) {
            /* unknown java version, no transformation */
            return false;
        }

        if (current.getMajorVersion() > 8) {
            /* required in jdk9+ */
            return true;
        }

        if (current.getVM() == JavaVersion.VirtualMachine.J9) {
            /* required on IBM J9 as well */
            return true;
        }

        // SAP JVMs are older than 9 here but may run a newer hotspot, so that version decides.
        if ("SAP".equals(current.getEdition())) {
            /* SAP JVMs: decided by the hotspot version in java.vm.version */

            String vmVersion = System.getProperty("java.vm.version");
            int majorHotspotVersion = getMajorHotspotVersionForSap(vmVersion);

            if (majorHotspotVersion > 8) {
                return true;
            }
        }

        return false;
    }

    // vm version format on sapmachine11 looks like this:
    // 11.0.13 11.48.14+2
    // the regex captures the first number after the space, -1 if it does not match
    private static int getMajorHotspotVersionForSap(String vmVersion) {

        if (vmVersion != null) {
            Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+ ([0-9]+)\\.[0-9]+\\.[0-9]+\\+[0-9]+");

            Matcher matcher = pattern.matcher(vmVersion);

            if (matcher.matches()) {
                // For "11.0.13 11.48.14+2" this returns 11; anything that does not match the full
                // pattern gives -1.
                return Integer.parseInt(matcher.group(1));
            }
        }

        return -1;
    }
}
