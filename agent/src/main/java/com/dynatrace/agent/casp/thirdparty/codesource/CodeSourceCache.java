package com.dynatrace.agent.casp.thirdparty.codesource;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.io.FileUtils;
import com.dynatrace.agent.casp.thirdparty.io.UrlUtils;
import com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSException;
import com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSUtils;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.LRUCache;

import java.net.URI;

/**
 * The purpose of {@link CodeSourceCache} is to improve the performance of {@link CodeSourceFactory}.
 * The {@link CodeSourceCache} is used in order to prevent for each jar/war/nested-jar the
 * creation of the CodeSource object.
 * Caching of code sources is done for a limited number of entries, implemented by a LRU cache with a most recently used order.
 * The least recently used entry will be removed first from cache. The {@link CodeSourceCache} can be cleared in order to free up memory.
 * The cache key is built from the code source location and its last modified timestamp.
 */
public class CodeSourceCache {

    /**
     * The maximal number of entries stored in the code source cache.
     */
    private final static int CACHE_SIZE = 128;

    /**
     * Keys combine location and timestamp, so a modified file misses the cache instead of
     * returning stale data.
     */
    private final LRUCache<String, CodeSource> lruCache;
    private final UrlUtils urlUtils;
    private final FileUtils fileUtils;
    private final JBossVFSUtils jBossVFSUtils;

    /**
     * @param urlUtils Provides utility methods for handling URLs/URIs. Not nullable.
     * @param fileUtils Provides utility methods for handling file operations. Not nullable.
     * @param jBossVFSUtils Provides utility methods for JBossVFS operations. Not nullable.
     */
    CodeSourceCache(UrlUtils urlUtils, FileUtils fileUtils, JBossVFSUtils jBossVFSUtils) {
        this.urlUtils = ArgUtils.requireNonNull(urlUtils, "urlUtils");
        this.fileUtils = ArgUtils.requireNonNull(fileUtils, "fileUtils");
        this.jBossVFSUtils = ArgUtils.requireNonNull(jBossVFSUtils, "jBossVFSUtils");

        // Capacity is CACHE_SIZE (128); inserting a further entry evicts the least recently used
        // one.
        this.lruCache = new LRUCache<String, CodeSource>(CACHE_SIZE);
    }

    /**
     * Access the cache for existing {@link CodeSource} objects.
     * The current last modified timestamp of the file is part of the cache key.
     *
     * @param codeSourceLocation The given code source location for which to get the cached code source.
     *                           We assume the code source to be a pure file or jar file uri (e.g. file://myFolder/archive.war!/myNestedJar.jar or jboss.vfs://myVFSArchive.jar).
     * @return The {@link CodeSource} - if it was found in the cache, null otherwise.
     */
    public CodeSource get(URI codeSourceLocation) {
        // Every lookup reads the current timestamp from disk or VFS, so a hit always reflects the
        // file as it is now.
        ArgUtils.requireNonNull(codeSourceLocation, "codeSourceLocation");

        final long lastModified;
        try {
            // JBoss VFS URIs cannot be resolved to a plain file, so their timestamp comes through
            // the VFS utilities.
            if (urlUtils.isJBossVFSUri(codeSourceLocation)) {
                lastModified = getLastModifiedJBossVFS(codeSourceLocation);
            } else {
                lastModified = fileUtils.getLastModified(urlUtils.getFileFromJarUri(codeSourceLocation));
            }
        } catch (final IllegalArgumentException e) {
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Look up in cache failed - last modified timestamp cannot be retrieved because the file could not be identified: '%s'.", codeSourceLocation);
            }
            // A timestamp that cannot be read is treated as a cache miss rather than an error, so
            // the caller rebuilds the code source.
            return null;
        } catch (final SecurityException e) {
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Look up in cache failed - last modified timestamp cannot be retrieved because read access is denied for: '%s'.", codeSourceLocation);
            }
            return null;
        } catch (final JBossVFSException e) {
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Look up in cache failed - last modified timestamp cannot be retrieved because reflective access to JBoss VFS failed. Affected file: '%s'", codeSourceLocation);
            }
            return null;
        }

        final String key = constructKey(codeSourceLocation, lastModified);
        return lruCache.get(key);
    }

    /**
     * Save the {@code codeSource} in the cache with key {@code codeSourceLocation}
     *
     * @param codeSourceLocation The given code source location. We assume the code source to be a file or jar file uri (e.g. file://myFolder/archive.war!/myNestedJar.jar or jboss.vfs://myVFSArchive.jar).
     * @param codeSource         The code source to be stored.
     * @throws IllegalArgumentException if codeSource last modified is {@link CodeSource#LAST_MODIFIED_UNKNOWN}.
     */
    public void put(URI codeSourceLocation, CodeSource codeSource) {
        // codeSourceLocation is not checked here; a null location fails with a
        // NullPointerException in constructKey.
        ArgUtils.requireNonNull(codeSource, "codeSource");

        // Without a real timestamp the entry's key could never match one built in get, so it would
        // only take up cache space.
        if (codeSource.getLastModified() == CodeSource.LAST_MODIFIED_UNKNOWN) {
            throw new IllegalArgumentException("lastModified must be set.");
        }

        final String key = constructKey(codeSourceLocation, codeSource.getLastModified());
        lruCache.put(key, codeSource);
    }

    private String constructKey(URI codeSourceLocation, long lastModified) {
        // Plain concatenation with no separator: location "a.jar" and timestamp 1512129839000 give
        // key "a.jar1512129839000".
        return codeSourceLocation.toString() + lastModified;
    }

    /**
     * Retrieves the last modified timestamp used to build the cache key.
     * For code source being a JBossVFS Archive, the modified timestamp of the corresponding archive on VFS is retrieved.
     *
     * @param codeSourceLocation A JBoss VFS Archive uri
     * @return The last modified timestamp of the archive
     * @throws JBossVFSException Upon failure of retrieving the Archive from JBoss VFS or last modified timestamp.
     *                           Reflective access to JBoss VFS is required.
     */
    private long getLastModifiedJBossVFS(URI codeSourceLocation) throws JBossVFSException {
        // get last modified for jboss vfs files
        ArgUtils.requireNonNull(codeSourceLocation, "codeSourceLocation");
        // Uses the inner archive's timestamp, the same source CodeSourceFactory uses, so keys
        // built here match keys built at put time.
        return jBossVFSUtils.getLastModified(urlUtils.getInnerArchiveFromJBossVFSWarArchive(codeSourceLocation));
    }

    /**
     * Clear all elements from the cache.
     */
    public void clear() {
        lruCache.clear();
    }
}
