/*
 * Turns a loaded class into a report of the third-party software component it came from and passes
 * that report to the native agent. doExtract classifies the class, builds its code source and
 * evidence through SoftwareComponentInformationCreator, skips any pair of code source and package
 * that SoftwareComponentReportTracker has already seen, and hands the rest to
 * reportSoftwareComponent. extract catches exceptions and either raises them as support alerts or,
 * when SoftwareComponentExtractionExceptionFilter suppresses them, only debug-logs them. The
 * static last-seen code source location is cleared after each call that gets past the null check.
 */
package com.dynatrace.agent.casp.thirdparty;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.ReferencedByNativeAgent;
import com.dynatrace.agent.casp.SubmitterService;
import com.dynatrace.agent.casp.SystemPropertyWrapper;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceException;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceLocationFactory;
import com.dynatrace.agent.casp.thirdparty.model.commons.Evidence;
import com.dynatrace.agent.casp.thirdparty.model.commons.SoftwareComponentInformation;
import com.dynatrace.agent.casp.thirdparty.options.ExcludedPackagesParser;
import com.dynatrace.agent.casp.thirdparty.wrapper.AgentOptionsWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapperFactory;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.ArrayUtils;
import com.dynatrace.agent.util.ThreadNameSanitizer;

import java.util.Set;

/**
 * Extracts all needed information of a third-party software component.
 */
@ReferencedByNativeAgent
@GraalNativeInitializeAtBuildTime
public final class SoftwareComponentExtractor {
    private final ClassWrapperFactory classWrapperFactory;
    private final ComponentClassifier componentClassifier;
    private final SoftwareComponentInformationCreator softwareComponentInformationCreator;
    /**
     * Holds the keys of already reported components for the life of this instance, so duplicates
     * are detected only across calls on the same extractor.
     */
    private final SoftwareComponentReportTracker softwareComponentReportTracker;
    private final SoftwareComponentSupportAlertSubmitter softwareComponentSupportAlertSubmitter;

    /**
     * Private, so instances come only from createInstance; every collaborator is built here once
     * and reused for all later extract calls.
     */
    private SoftwareComponentExtractor() {
        if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
            CaspLoggerFacade.debug("Initializing SoftwareComponentExtractor.");
        }

        this.classWrapperFactory = new ClassWrapperFactory();

        final AgentOptionsWrapper agentOptionsWrapper = new AgentOptionsWrapper();
        final ExcludedPackagesParser excludedPackagesParser = new ExcludedPackagesParser();
        this.componentClassifier = new ComponentClassifier(agentOptionsWrapper, excludedPackagesParser);
        this.softwareComponentSupportAlertSubmitter = new SoftwareComponentSupportAlertSubmitter(new SystemPropertyWrapper(), new SubmitterService());

        this.softwareComponentInformationCreator = new SoftwareComponentInformationCreator();
        this.softwareComponentReportTracker = new SoftwareComponentReportTracker();
    }

    /**
     * Creates an instance of this class.
     *
     * @return The created instance of this class.
     */
    @CalledByNativeAgent
    public static SoftwareComponentExtractor createInstance() {
        return new SoftwareComponentExtractor();
    }

    /**
     * Extracts information about a third-party software component based on the given <code>clazz</code>.
     *
     * @param clazz The loaded class that shall get processed. will be ignored if the argument is <code>null</code>.
     */
    @ReferencedByNativeAgent
    public void extract(Class<?> clazz) {
        // A null class returns before the try block, so it raises no alert and does not reset the
        // last-seen location.
        if (clazz == null) {
            return;
        }

        try {
            doExtract(clazz);
        } catch (Exception e) {
            // CodeSourceException and exceptions that match one of the filter's ignore rules give
            // false here; they are only logged, and only when debug logging is on. Every other
            // exception becomes a support alert.
            if (SoftwareComponentExtractionExceptionFilter.shouldReportException(e)) {
                final String errorMessage = String.format("[thread=%s] Failed to extract software component for class: %s with URL: %s",
                        ThreadNameSanitizer.getCurrent(),
                        clazz.getName(),
                        CodeSourceLocationFactory.getLastSeenCodeSourceLocation());

                softwareComponentSupportAlertSubmitter.submit(SoftwareComponentExtractor.class, errorMessage, e);
            } else if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to get JAR file from class %s with URL: %s", clazz.getName(), CodeSourceLocationFactory.getLastSeenCodeSourceLocation());
            }
        }

        // Runs after both a normal return and a caught exception, so the next extraction does not
        // start with this class's location.
        CodeSourceLocationFactory.resetLastSeenCodeSourceLocation();
    }

    private void doExtract(Class<?> clazz) throws CodeSourceException {
        ArgUtils.requireNonNull(clazz, "clazz");

        final ClassWrapper classWrapper = classWrapperFactory.create(clazz);

        // Ignored classes return before any code source is read, so they are never reported and
        // never recorded by the tracker.
        if (componentClassifier.isIgnoredClass(classWrapper)) {
            return;
        }

        logDetails("Start extracting the software component information for class '%s'.", classWrapper.getName());

        final SoftwareComponentInformation softwareComponentInformation = softwareComponentInformationCreator.createFrom(classWrapper);
        // A null result means the creator found no code source for the class, and the class is
        // skipped without an alert.
        if (softwareComponentInformation == null) {
            logDetails("No software component information could be retrieved for class '%s'.", classWrapper.getName());
            return;
        }

        // The key combines the code source and the package name, so a second class from the same
        // package and code source gets false here. When the code source or the package is null,
        // firstSeen returns true and the class is reported every time.
        if (!softwareComponentReportTracker.firstSeen(softwareComponentInformation.getCodeSource(), classWrapper.getPackage())) {
            logDetails("Software component got already reported for class '%s'.", classWrapper.getName());
            return;
        }

        if (DebugFlags.debugLogSoftwareComponentExtractionProcessedClassesJava) {
            CaspLoggerFacade.debug("The following software component information got extracted for class '%s' and is reported to native: %s.",
                    classWrapper.getName(),
                    softwareComponentInformation.toString().replace("\n", ""));
        }

        reportSoftwareComponent(softwareComponentInformation);

    }

    private void logDetails(String message, Object... args) {
        if (DebugFlags.debugLogSoftwareComponentExtractionProcessedClassesJava) {
            CaspLoggerFacade.debug(message, args);
        }
    }

    /**
     * Takes the given {@link SoftwareComponentInformation} and reports it on the {@link Agent} interface.
     *
     * @param softwareComponentInformation The {@link SoftwareComponentInformation} that shall get reported.
     */
    private void reportSoftwareComponent(SoftwareComponentInformation softwareComponentInformation) {
        // Builds two parallel arrays for the native call: index k of evidenceSources holds the
        // serialized source of the evidence whose string value is at index k of evidenceValues.
        final Set<Evidence> evidenceSet = softwareComponentInformation.getEvidence();
        int[] evidenceSources = new int[evidenceSet.size()];
        String[] evidenceValues = new String[evidenceSet.size()];
        int i = 0;
        for (Evidence evidence : evidenceSet) {
            final String evidenceValueAsString = evidence.getValueAsString();
            // Evidence without a string value is skipped without advancing i, which keeps both
            // arrays aligned.
            if (evidenceValueAsString == null) {
                continue;
            }

            evidenceValues[i] = evidenceValueAsString;
            evidenceSources[i] = evidence.getSource().getSerializationValue();

            i++;
        }

        // Trims both arrays to the i filled slots. Example: three evidences with a null middle
        // value give i = 2, so both arrays are copied to length 2 and hold the first and third
        // evidence.
        if (i != evidenceSet.size()) {
            // some evidences were null and needs to be removed
            evidenceValues = ArrayUtils.copyOf(evidenceValues, i);
            evidenceSources = ArrayUtils.copyOf(evidenceSources, i);
        }

        // The file name falls back to the empty string, but the location below stays null when
        // there is no code source.
        String fileName = "";
        final CodeSource codeSource = softwareComponentInformation.getCodeSource();
        if (codeSource != null && codeSource.getFileName() != null) {
            fileName = codeSource.getFileName();
        }

        String codeSourceLocation = null;
        if (codeSource != null) {
            codeSourceLocation = codeSource.getLocation().toString();
        }

        Agent.reportSoftwareComponent(fileName, evidenceSources, evidenceValues, codeSourceLocation);
    }
}
