package com.dynatrace.agent.casp.thirdparty.collectors;

import static com.dynatrace.agent.util.ArgUtils.requireNonNull;

import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceCache;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceCacheFactory;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceException;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceFactory;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceLocationFactory;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper;

import java.net.URI;

/**
 * Collects a {@link CodeSource} for a given class.
 *
 * <p>
 * Holds a cache which associates the URI of a loaded class with its code source.
 */
public class CodeSourceCollector {

    private final CodeSourceFactory codeSourceFactory;
    private final CodeSourceLocationFactory codeSourceLocationFactory;
    private final CodeSourceCache codeSourceCache;

    /**
     * Creates a new {@link CodeSourceCollector}.
     *
     * @param codeSourceFactory the code source factory
     * @param codeSourceLocationFactory the code source location factory
     * @param codeSourceCacheFactory a code source cache factory
     */
    public CodeSourceCollector(CodeSourceFactory codeSourceFactory, CodeSourceLocationFactory codeSourceLocationFactory, CodeSourceCacheFactory codeSourceCacheFactory) {
        this.codeSourceFactory = requireNonNull(codeSourceFactory, "codeSourceFactory");
        this.codeSourceLocationFactory = requireNonNull(codeSourceLocationFactory, "codeSourceLocationFactory");
        requireNonNull(codeSourceCacheFactory, "codeSourceCacheFactory");

        this.codeSourceCache = codeSourceCacheFactory.create();
    }

    /**
     * Returns the code source belonging to the given loaded class.
     * If the code source is present in the cache it will be returned.
     * After the code source was created, it will be added to the cache.
     *
     * @param clazz the loaded class
     * @return the code source of the class or null if there is no suitable code source
     * @throws CodeSourceException an Exception which occurred within CASP
     */
    public CodeSource getFrom(ClassWrapper clazz) throws CodeSourceException {
        requireNonNull(clazz, "clazz");

        // A null location, meaning unknown or unsupported, is passed on and gives a null code
        // source.
        URI codeSourceLocation = codeSourceLocationFactory.fromClass(clazz);
        return getCodeSource(codeSourceLocation);
    }

    /**
     * Gets a {@link CodeSource} from the given {@link URI}.
     *
     * @param codeSourceLocation the URI pointing to the location of a code source
     * @return a code source or {@code null} if the code source location is not supported
     * @throws CodeSourceException if creating the code source fails
     */
    private CodeSource getCodeSource(URI codeSourceLocation) throws CodeSourceException {
        if (codeSourceLocation == null) {
            return null;
        }

        CodeSource codeSource = codeSourceCache.get(codeSourceLocation);
        // INVALID_CODE_SOURCE is a cached marker for a location that failed before, so it is not
        // retried until the cache is cleared.
        if (codeSource == CodeSource.INVALID_CODE_SOURCE) {
            return null;
        }

        if (codeSource == null) {
            try {
                // Set before the factory call so that, if fromUri throws, the finally block caches
                // the invalid marker rather than null.
                codeSource = CodeSource.INVALID_CODE_SOURCE;
                codeSource = codeSourceFactory.fromUri(codeSourceLocation);
            } finally {
                // Runs on success and on failure, so a failed location is cached as invalid while
                // the exception still propagates.
                addToCache(codeSourceLocation, codeSource);
            }
        }

        return codeSource;
    }

    /**
     * Adds a new code source to the cache if the last modified date of the code source is valid.
     *
     * @param codeSourceLocation the location of the code source
     * @param codeSource the code source
     */
    private void addToCache(URI codeSourceLocation, CodeSource codeSource) {
        if (codeSourceLocation == null || codeSource == null) {
            return;
        }

        // Long.MIN_VALUE marks an unknown modification time; such code sources are returned but
        // not cached, so they are created again on the next lookup.
        if (codeSource.getLastModified() == Long.MIN_VALUE) {
            return;
        }

        codeSourceCache.put(codeSourceLocation, codeSource);
    }

    /**
     * Clears the code source cache.
     */
    public void clearCache() {
        codeSourceCache.clear();
    }
}
