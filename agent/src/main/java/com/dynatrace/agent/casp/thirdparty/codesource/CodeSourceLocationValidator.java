package com.dynatrace.agent.casp.thirdparty.codesource;

import static com.dynatrace.agent.DebugFlags.debugLogSoftwareComponentExtractionJava;
import static com.dynatrace.agent.util.ArgUtils.requireNonNull;

import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.io.ArchiveExtensions;
import com.dynatrace.agent.casp.thirdparty.io.UrlUtils;
import com.dynatrace.agent.casp.thirdparty.wrapper.AgentOptionsWrapper;

import java.net.URI;

/**
 * Validates a code source location.
 */
public class CodeSourceLocationValidator {
    private final UrlUtils urlUtils;
    private final AgentOptionsWrapper agentOptionsWrapper;

    /**
     * Returns a new {@link CodeSourceLocationValidator} instance.
     *
     * @param urlUtils some url utils
     * @param agentOptionsWrapper the agent options
     */
    public CodeSourceLocationValidator(UrlUtils urlUtils, AgentOptionsWrapper agentOptionsWrapper) {
        this.urlUtils = requireNonNull(urlUtils, "urlUtils");
        this.agentOptionsWrapper = requireNonNull(agentOptionsWrapper, "agentOptionsWrapper");
    }

    /**
     * Checks if the code source location is supported.
     * Only local or virtual file URLs are supported.
     * The file must have a supported archive extension.
     *
     * @param codeSourceLocation a code source location
     * @return {@code true} if the code source location is supported, {@code false} otherwise
     */
    public boolean isSupportedLocation(URI codeSourceLocation) {
        if (codeSourceLocation == null) {
            return false;
        }

        // A jar URI is reduced to the file it points into before the scheme check, so a jar URI
        // over a file path is judged by its file scheme.
        if ("jar".equalsIgnoreCase(codeSourceLocation.getScheme())) {
            codeSourceLocation = urlUtils.getFileFromJarUri(codeSourceLocation);
        }

        if (!isCodeSourceLocationSchemeSupported(codeSourceLocation)) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug("Code source location is not supported. URL is not a local or virtual path: %s", codeSourceLocation);
            }
            return false;
        }

        // The extension check below runs on the inner archive, so a VFS path to a class inside a
        // war is judged by the nested archive's name.
        if (urlUtils.isJBossVFSUri(codeSourceLocation)) {
            codeSourceLocation = urlUtils.getInnerArchiveFromJBossVFSWarArchive(codeSourceLocation);
        }

        // The check uses the full URI text, so the supported extension must end that text.
        ArchiveExtensions extension = ArchiveExtensions.parseFileExtension(codeSourceLocation.toString());
        if (extension == null) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug("Code source location is not supported. File has no supported archive extension: %s", codeSourceLocation);
            }
            return false;
        }

        return true;
    }

    /**
     * Checks the scheme of a code source location.
     *
     * @param codeSourceLocation a code source location
     * @return {@code true} if the scheme is supported, {@code false} otherwise
     */
    private boolean isCodeSourceLocationSchemeSupported(URI codeSourceLocation) {
        if ("file".equalsIgnoreCase(codeSourceLocation.getScheme())) {
            return true;
        }

        // VFS URIs count as supported only when the agent option is on; otherwise only file URIs
        // pass.
        if (urlUtils.isJBossVFSUri(codeSourceLocation) && agentOptionsWrapper.getEnableJBossVfsFileSoftwareComponentExtractionJava()) {
            return true;
        }

        return false;
    }
}
