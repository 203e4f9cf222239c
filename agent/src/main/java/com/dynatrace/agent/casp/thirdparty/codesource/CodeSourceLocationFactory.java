package com.dynatrace.agent.casp.thirdparty.codesource;

import static com.dynatrace.agent.DebugFlags.debugLogSoftwareComponentExtractionJava;
import static com.dynatrace.agent.util.ArgUtils.requireNonNull;

import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.io.UrlUtils;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.CodeSourceWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.CodeSourceWrapperFactory;
import com.dynatrace.agent.casp.thirdparty.wrapper.ProtectionDomainWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.ProtectionDomainWrapperFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.ProtectionDomain;

/**
 * Creates a code source location from a class.
 */
public class CodeSourceLocationFactory {
    private final ProtectionDomainWrapperFactory protectionDomainWrapperFactory;
    private final CodeSourceWrapperFactory codeSourceWrapperFactory;
    private final CodeSourceLocationValidator codeSourceLocationValidator;
    private final UrlUtils urlUtils;

    /**
     * Holds, per thread, the location from the most recent fromClass call, including null when
     * none was found. Callers must reset it with resetLastSeenCodeSourceLocation so a stale value
     * does not leak into a later lookup on a pooled thread.
     */
    private static final ThreadLocal<URL> lastSeenCodeSourceLocation = new ThreadLocal<>();

    /**
     * Matched as substrings of the IllegalStateException message, so the text must match the
     * message text exactly, including case and spacing.
     */
    private static final String[] IGNORED_UNKNOWN_PROTOCOLS = {
            "Unknown protocol: mvn",
            "Unknown protocol: launchpad",
            "Unknown protocol: obr"};

    /**
     * Returns a new {@link CodeSourceLocationFactory} instance.
     *
     * @param protectionDomainWrapperFactory a protection domain wrapper factory
     * @param codeSourceWrapperFactory a code source wrapper factory
     * @param codeSourceLocationValidator a code source location validator
     * @param urlUtils some url utils
     */
    public CodeSourceLocationFactory(ProtectionDomainWrapperFactory protectionDomainWrapperFactory, CodeSourceWrapperFactory codeSourceWrapperFactory, CodeSourceLocationValidator codeSourceLocationValidator, UrlUtils urlUtils) {
        this.protectionDomainWrapperFactory = requireNonNull(protectionDomainWrapperFactory, "protectionDomainWrapperFactory");
        this.codeSourceWrapperFactory = requireNonNull(codeSourceWrapperFactory, "codeSourceWrapperFactory");
        this.codeSourceLocationValidator = requireNonNull(codeSourceLocationValidator, "codeSourceLocationValidator");
        this.urlUtils = requireNonNull(urlUtils, "urlUtils");
    }

    /**
     * Returns the code source location of a class.
     *
     * @param clazz the class wrapper of the loaded class
     * @return the code source location as an {@link URL} or {@code null} on error
     */
    private URL codeSourceLocationFromClass(ClassWrapper clazz) {
        requireNonNull(clazz, "clazz");

        // Each missing link in the chain protection domain, code source, location ends the lookup
        // with null rather than an exception, so classes without a code source are skipped
        // quietly.
        ProtectionDomain protectionDomain = clazz.getProtectionDomain();
        if (protectionDomain == null) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug("Failed to get protection domain from class '%s'.", clazz.getName());
            }
            return null;
        }

        ProtectionDomainWrapper protectionDomainWrapper = protectionDomainWrapperFactory.from(protectionDomain);
        java.security.CodeSource codeSource = protectionDomainWrapper.getCodeSource();
        if (codeSource == null) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug("Failed to get code source from class '%s'.", clazz.getName());
            }
            return null;
        }

        CodeSourceWrapper codeSourceWrapper = codeSourceWrapperFactory.from(codeSource);
        URL codeSourceLocation = codeSourceWrapper.getLocation();
        if (codeSourceLocation == null) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug("Failed to get code source location from class '%s'.", clazz.getName());
            }
            return null;
        }

        return codeSourceLocation;
    }

    /**
     * @param clazz a loaded class
     * @return URI pointing to {@code clazz}'s code source location, or {@code null} if it could not be determined or is not a supported code source location.
     */
    public URI fromClass(ClassWrapper clazz) {
        requireNonNull(clazz, "clazz");

        // The location is recorded before any null check, so a failed lookup also overwrites the
        // previous thread-local value.
        URL codeSourceLocation = codeSourceLocationFromClass(clazz);
        // Stores the raw URL, not the converted URI, so getLastSeenCodeSourceLocation still
        // reports a location that later failed conversion or validation.
        lastSeenCodeSourceLocation.set(codeSourceLocation);
        if (codeSourceLocation == null) {
            return null;
        }

        URI codeSourceLocationUri;
        try {
            codeSourceLocationUri = codeSourceLocationToUri(codeSourceLocation, clazz);
            if (codeSourceLocationUri == null) {
                return null;
            }
        } catch (IllegalStateException e) {
            // Exceptions caused by one of the ignored unknown protocols are swallowed, all others are rethrown.
            if (e.getMessage() != null && !shouldRethrowIllegalState(e)) {
                if (debugLogSoftwareComponentExtractionJava) {
                    CaspLoggerFacade.debug(
                            e,
                            "Failed to convert code source location from class '%s' to URI: '%s' due to an unknown protocol in the scheme. This can occur when custom stream handlers are used (see CASP-7111, ONE-69090).",
                            clazz.getName(),
                            codeSourceLocation);
                }
                return null;
            }
            throw e;
        } catch (URISyntaxException e) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to convert code source location from class '%s' to URI: '%s'.", clazz.getName(), codeSourceLocation);
            }
            return null;
        } catch (MalformedURLException e) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to convert code source location from class '%s' to URI: '%s'.", clazz.getName(), codeSourceLocation);
            }
            return null;
        }

        // Conversion succeeding is not enough; only locations the validator accepts are returned,
        // so every non-null result has passed isSupportedLocation.
        if (!codeSourceLocationValidator.isSupportedLocation(codeSourceLocationUri)) {
            return null;
        }

        return codeSourceLocationUri;
    }

    /**
     * Converts a code source location into a restricted URI.
     *
     * @param codeSourceLocation a code source location
     * @param clazz the class wrapper of the class for which the exception occurred
     * @return the URI as {@link URI}, or {@code null} if the conversion failed with a {@link NullPointerException}
     * @throws MalformedURLException in case of errors
     * @throws URISyntaxException in case of errors
     */
    private URI codeSourceLocationToUri(URL codeSourceLocation, ClassWrapper clazz) throws MalformedURLException, URISyntaxException {
        // The URL is fixed first and then restricted; the restricted URL is what gets converted,
        // while log messages show the original location.
        URL fixedUrl = urlUtils.createRestrictedURL(urlUtils.fixURL(codeSourceLocation));
        try {
            return urlUtils.convertToUri(fixedUrl);
        } catch (NullPointerException e) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Non-reproducible NPE when converting code source location from class '%s' to URI: '%s'. (see OA-8110 and OA-13424).", clazz.getName(), codeSourceLocation);
            }
            return null;
        }
    }

    /**
     * Resets the last seen code source location for the current thread.
     */
    public static void resetLastSeenCodeSourceLocation() {
        // Uses remove rather than set(null) so the thread does not keep a map entry.
        lastSeenCodeSourceLocation.remove();
    }

    /**
     * Returns the last seen code source location for the current thread.
     *
     * @return last seen code source location, or {@code null} if not available for the current thread
     */
    public static URL getLastSeenCodeSourceLocation() {
        return lastSeenCodeSourceLocation.get();
    }

    /**
     * Check if an {@link IllegalStateException} should be rethrown or ignored.
     *
     * <p>
     * An {@link IllegalStateException} is only ignored in case of an unknown protocol.
     *
     * @param e the exception
     * @return {@code true} if the exception should be rethrown, {@code false} if the exception should be ignored
     */
    private static boolean shouldRethrowIllegalState(IllegalStateException e) {
        for (String protocol : IGNORED_UNKNOWN_PROTOCOLS) {
            // The caller has already checked that the message is not null.
            if (e.getMessage().contains(protocol)) {
                return false;
            }
        }
        return true;
    }
}
