package com.dynatrace.agent.casp.thirdparty.codesource;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource.CodeSourceBuilder;
import com.dynatrace.agent.casp.thirdparty.collectors.ArchiveMetaDataCollector;
import com.dynatrace.agent.casp.thirdparty.collectors.ArchiveMetaDataCollector.ArchiveMetaData;
import com.dynatrace.agent.casp.thirdparty.collectors.PomLookupTableCollector;
import com.dynatrace.agent.casp.thirdparty.io.Archive;
import com.dynatrace.agent.casp.thirdparty.io.ArchiveExtensions;
import com.dynatrace.agent.casp.thirdparty.io.FileUtils;
import com.dynatrace.agent.casp.thirdparty.io.InvalidUriException;
import com.dynatrace.agent.casp.thirdparty.io.UrlUtils;
import com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSArchiveFactory;
import com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSException;
import com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSUtils;
import com.dynatrace.agent.casp.thirdparty.pom.lookuptable.PomLookupTable;
import com.dynatrace.agent.casp.thirdparty.wrapper.UriWrapperFactory;
import com.dynatrace.agent.casp.thirdparty.wrapper.UrlWrapperFactory;
import com.dynatrace.agent.util.ArgUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * Builds a {@link CodeSource} from a URI. The URI is either to a war or jar file, or to a folder.
 * During the creation of {@link CodeSource} a {@link PomLookupTable} is built.
 */
public class CodeSourceFactory {
    private final UrlUtils urlUtils;
    private final FileUtils fileUtils;
    private final JBossVFSUtils jBossVFSUtils;
    private final UrlWrapperFactory urlWrapperFactory;
    private final UriWrapperFactory uriWrapperFactory;
    private final JBossVFSArchiveFactory jBossVFSArchiveFactory;
    private final PomLookupTableCollector pomLookupTableCollector;
    private final ArchiveMetaDataCollector archiveMetaDataCollector;

    /**
     * @param urlUtils Provides utility methods for handling URLs/URIs. Not nullable.
     * @param fileUtils Provides utility methods for reading and getting the last modified timestamps from files. Not nullable.
     * @param jBossVFSUtils Provides utility methods for JBossVFS operations. Not nullable.
     * @param urlWrapperFactory Wraps URL objects to allow testability. Not nullable.
     * @param uriWrapperFactory Wraps URI objects to allow testability. Not nullable.
     * @param jBossVFSArchiveFactory Wraps JBossVFSArchive objects to allow testability. Not nullable.
     * @param pomLookupTableCollector Collects all poms from an archive. Not nullable.
     * @param archiveMetaDataCollector Collects all meta data (including manifest) from an archive. Not nullable.
     */
    public CodeSourceFactory(final UrlUtils urlUtils,
                             final FileUtils fileUtils,
                             final JBossVFSUtils jBossVFSUtils,
                             final UrlWrapperFactory urlWrapperFactory,
                             final UriWrapperFactory uriWrapperFactory,
                             final JBossVFSArchiveFactory jBossVFSArchiveFactory,
                             final PomLookupTableCollector pomLookupTableCollector,
                             final ArchiveMetaDataCollector archiveMetaDataCollector) {
        this.urlUtils = ArgUtils.requireNonNull(urlUtils, "urlUtils");
        this.fileUtils = ArgUtils.requireNonNull(fileUtils, "fileUtils");
        this.jBossVFSUtils = ArgUtils.requireNonNull(jBossVFSUtils, "jBossVFSUtils");
        this.urlWrapperFactory = ArgUtils.requireNonNull(urlWrapperFactory, "urlWrapperFactory");
        this.uriWrapperFactory = ArgUtils.requireNonNull(uriWrapperFactory, "uriWrapperFactory");
        this.jBossVFSArchiveFactory = ArgUtils.requireNonNull(jBossVFSArchiveFactory, "jBossVFSArchiveFactory");
        this.pomLookupTableCollector = ArgUtils.requireNonNull(pomLookupTableCollector, "pomLookupTableCollector");
        this.archiveMetaDataCollector = ArgUtils.requireNonNull(archiveMetaDataCollector, "archiveMetaDataCollector");
    }

    /**
     * Builds the {@link CodeSource} from a URI.
     * A {@link PomLookupTable} is built.
     *
     * @param codeSourceLocation URI of a file to process
     *                       OR null to process nothing
     * @return The created {@link CodeSource}.
     * OR null if the URI cannot be converted or no archive is found.
     * OR null if input is null.
     * @throws CodeSourceException if the {@link CodeSource} can't be constructed
     */
    public CodeSource fromUri(URI codeSourceLocation) throws CodeSourceException {
        if (codeSourceLocation == null) {
            return null;
        }

        // The VFS path can throw CodeSourceException for an unsupported extension; the plain path
        // instead returns null on conversion failure.
        if (urlUtils.isJBossVFSUri(codeSourceLocation)) {
            return buildCodeSourceVFS(codeSourceLocation);
        } else {
            return buildCodeSource(codeSourceLocation);
        }
    }

    /**
     * Creates a CodeSource of the given FileType for a VFS entry from Jboss.
     *
     * @param codeSourceLocation Represents the path to a VFS archive,
     *                           e.g. jboss.vfs:/Content/user/path/sleep.war
     * @return The CodeSource containing the metadata for a file of a given FileType
     * @throws CodeSourceException Upon parsing error.
     */
    private CodeSource buildCodeSourceVFS(URI codeSourceLocation) throws CodeSourceException {

        ArgUtils.requireNonNull(codeSourceLocation, "codeSourceLocation");

        // Called outside the try block, so any runtime exception from this conversion is not
        // wrapped in CodeSourceException.
        final URI innerArchiveUri = urlUtils.getInnerArchiveFromJBossVFSWarArchive(codeSourceLocation);

        try {
            final CodeSourceBuilder codeSourceBuilder = new CodeSourceBuilder(codeSourceLocation);
            // The VFS archive is never closed here, unlike the jar archive in buildCodeSource.
            final Archive innerArchive = jBossVFSArchiveFactory.create(innerArchiveUri, jBossVFSUtils);

            codeSourceBuilder.setFileName(innerArchive.getFileName());

            final ArchiveMetaData archiveMetaData = archiveMetaDataCollector.getFrom(innerArchive);
            final PomLookupTable pomLookupTable = pomLookupTableCollector.getFrom(archiveMetaData, innerArchive);

            codeSourceBuilder.setPomLookupTable(pomLookupTable);
            codeSourceBuilder.setType(getCodeSourceTypeVFS(innerArchive.getName(), pomLookupTable));
            codeSourceBuilder.setManifest(getManifest(innerArchive, archiveMetaData));
            // A timestamp read failure is only logged; the code source is still built with
            // LAST_MODIFIED_UNKNOWN.
            setLastModifiedForJBossVFS(codeSourceBuilder, codeSourceLocation);
            return codeSourceBuilder.build();

        } catch (final JBossVFSException e) {
            throw new CodeSourceException("An error occurred getting the CodeSource from URI '" + innerArchiveUri.toString() + "'.", e);
        } catch (final IOException e) {
            throw new CodeSourceException("An error occurred getting the CodeSource from URI '" + innerArchiveUri.toString() + "'.", e);
        }
    }


    /**
     * Builds the {@link CodeSource} for the given {@code codeSourceLocation}.
     * {@link IOException}s while reading the archive are wrapped in a {@link CodeSourceException}.
     *
     * @param codeSourceLocation The URI to retrieve the {@link CodeSource}.
     * @return The {@link CodeSource}, or null if the URI cannot be converted or no inner jar is found.
     * @throws CodeSourceException if the {@link CodeSource} can't be constructed
     */
    private CodeSource buildCodeSource(final URI codeSourceLocation) throws CodeSourceException {
        ArgUtils.requireNonNull(codeSourceLocation, "codeSourceLocation");

        final URL jarUrl;
        try {
            // An InvalidUriException means the location is not a usable jar or file URI; it yields
            // null, not an exception.
            jarUrl = urlUtils.convertToJarUrl(uriWrapperFactory.create(codeSourceLocation));
        } catch (final InvalidUriException e) {
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to convert to jar-url. Message: %s, Uri: %s.", e.getMessage(), e.getUri());
            }
            return null;
        }

        // Returns null when no archive is found at the URL, and this method passes that null back
        // as its result.
        final Archive innerJarArchive = urlUtils.getInnerJar(urlWrapperFactory.create(jarUrl));

        if (innerJarArchive == null) {
            return null;
        }

        try {
            final CodeSourceBuilder codeSourceBuilder = new CodeSourceBuilder(codeSourceLocation);

            final ArchiveMetaData archiveMetaData = archiveMetaDataCollector.getFrom(innerJarArchive);
            final PomLookupTable pomLookupTable = pomLookupTableCollector.getFrom(archiveMetaData, innerJarArchive);

            codeSourceBuilder.setPomLookupTable(pomLookupTable);
            codeSourceBuilder.setType(getJarCodeSourceType(pomLookupTable));
            codeSourceBuilder.setManifest(getManifest(innerJarArchive, archiveMetaData));
            codeSourceBuilder.setFileName(innerJarArchive.getFileName());
            setLastModified(codeSourceBuilder, codeSourceLocation);
            return codeSourceBuilder.build();
        } catch (IOException e) {
            // Unlike the VFS path, any JBossVFSException here is not caught, and only IOException
            // is wrapped.
            throw new CodeSourceException("An error occurred getting the CodeSource from URL '" + jarUrl.toString() + "'", e);
        } finally {
            try {
                // Runs on both success and failure, so the archive handle is released even when
                // reading its metadata throws.
                innerJarArchive.close();
            } catch (IOException e) {
                // We silently ignore the exception here, because we can't do anything anyway.
            }
        }
    }

    /**
     * The archive's own manifest takes precedence; the metadata manifest is only a fallback, and
     * null is returned when neither exists.
     */
    private Manifest getManifest(Archive innerArchive, ArchiveMetaData archiveMetaData) throws IOException {
        final Manifest innerArchiveManifest = innerArchive.getManifest();

        if (innerArchiveManifest != null) {
            return innerArchiveManifest;
        }

        if (archiveMetaData != null) {
            return archiveMetaData.getManifest();
        }

        return null;
    }

    /**
     * Determines the proper code source type depending the file's extension (jar or war).
     *
     * @param archivePath    Represents the path to the archive, e.g. C:/test/commons-fileupload.jar
     * @param pomLookupTable PomLookupTable of the file in question
     * @return The code source type depending on the number of poms found and the file's extension
     * @throws CodeSourceException Upon unsupported archive type.
     */
    private CodeSourceType getCodeSourceTypeVFS(String archivePath, PomLookupTable pomLookupTable) throws CodeSourceException {
        // The type is decided from the archive name; a name without a recognised extension is
        // rejected rather than defaulted to JAR.
        final ArchiveExtensions archiveExtension = ArchiveExtensions.parseFileExtension(archivePath);

        if (archiveExtension == null) {
            throw new CodeSourceException("Attempted to build CodeSource for unsupported archive type: '" + archivePath + "'");
        }

        if (archiveExtension == ArchiveExtensions.WAR) {
            return CodeSourceType.WAR;
        }

        // Any archive that is not a WAR is typed by its pom count, just like a plain jar.
        return getJarCodeSourceType(pomLookupTable);
    }

    /**
     * Determines the proper code source type depending on the number of poms found inside the jar.
     *
     * @param pomLookupTable PomLookupTable of the file in question
     * @return The code source type depending on the number of poms found
     */
    private CodeSourceType getJarCodeSourceType(PomLookupTable pomLookupTable) {
        // Zero poms, or a missing table, gives plain JAR; exactly one gives MAVEN_JAR; two or more
        // give MAVEN_JAR_MULTI_POM.
        if (pomLookupTable == null || pomLookupTable.getNumberOfParsedPoms() == 0) {
            return CodeSourceType.JAR;
        }

        int nrOfPoms = pomLookupTable.getNumberOfParsedPoms();

        if (nrOfPoms > 1) {
            return CodeSourceType.MAVEN_JAR_MULTI_POM;
        } else {
            return CodeSourceType.MAVEN_JAR;
        }
    }

    private void setLastModifiedForJBossVFS(CodeSourceBuilder codeSourceBuilder, URI codeSourceLocation) {
        ArgUtils.requireNonNull(codeSourceBuilder, "codeSourceBuilder");
        ArgUtils.requireNonNull(codeSourceLocation, "codeSourceLocation");

        try {
            // Same timestamp source as CodeSourceCache.getLastModifiedJBossVFS, so cache keys
            // built here and at lookup agree.
            codeSourceBuilder.setLastModified(jBossVFSUtils.getLastModified(urlUtils.getInnerArchiveFromJBossVFSWarArchive(codeSourceLocation)));
        } catch (JBossVFSException e) {
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to retrieve last modified timestamp because reflective access to JBoss VFS failed. Affected file: '%s'", codeSourceLocation);
            }
        }
    }

    /**
     * On failure the builder keeps LAST_MODIFIED_UNKNOWN, and a later CodeSourceCache.put of the
     * result will throw.
     */
    private void setLastModified(CodeSourceBuilder codeSourceBuilder, URI codeSourceLocation) {
        try {
            // Must read the timestamp the same way as CodeSourceCache.get, or put and get build
            // different keys for the same file.
            codeSourceBuilder.setLastModified(fileUtils.getLastModified(urlUtils.getFileFromJarUri(codeSourceLocation)));
        } catch (final IllegalArgumentException e) {
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to retrieve last modified timestamp because location is not a file: '%s'.", codeSourceLocation);
            }
        } catch (final SecurityException e) {
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to retrieve last modified timestamp because read access is denied for: '%s'.", codeSourceLocation);
            }
        }
    }
}
