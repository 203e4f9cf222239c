package com.dynatrace.agent.casp.thirdparty.collectors;

import static com.dynatrace.agent.DebugFlags.debugLogSoftwareComponentExtractionJava;
import static com.dynatrace.agent.util.ArgUtils.requireNonNull;

import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.io.Archive;
import com.dynatrace.agent.casp.thirdparty.io.ArchiveUtils;
import com.dynatrace.agent.casp.thirdparty.io.LazyStreamAccess;
import com.dynatrace.agent.casp.thirdparty.pom.PomParser;
import com.dynatrace.agent.casp.thirdparty.pom.PomXml;
import nanoxml.XMLParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * Collects meta data (pom.xml and manifest) from an archive.
 */
public class ArchiveMetaDataCollector {

    private final PomParser pomParser;
    private final ArchiveUtils archiveUtils;

    /**
     * Creates a new {@link ArchiveMetaDataCollector}.
     *
     * @param pomParser the pom parser
     * @param archiveUtils some utils for dealing with archives
     */
    public ArchiveMetaDataCollector(PomParser pomParser, ArchiveUtils archiveUtils) {
        this.pomParser = requireNonNull(pomParser, "pomParser");
        this.archiveUtils = requireNonNull(archiveUtils, "archiveUtils");
    }

    /**
     * Visits all pom.xml and manifest entries in an archive and returns them.
     *
     * @param archive the archive from which the meta data should be extracted
     * @return the extracted meta data
     */
    public ArchiveMetaData getFrom(Archive archive) {
        requireNonNull(archive, "archive");

        final Map<String, PomXml> pomEntries = new HashMap<>();
        // A one-element array lets the anonymous visitor assign the manifest, since captured
        // locals must be effectively final.
        final Manifest[] manifest = new Manifest[1];

        try {
            archive.visitEntries(new Archive.EntryVisitor() {
                @Override
                public void visitEntry(String entryName, LazyStreamAccess streamAccess) throws IOException {
                    // Only the first manifest entry is kept; a later entry matching isManifest is
                    // ignored, even if it is also a pom file.
                    if (manifest[0] == null && archiveUtils.isManifest(entryName)) {
                        manifest[0] = new Manifest(streamAccess.getInputStream());
                    } else if (archiveUtils.isPomFile(entryName)) {
                        PomXml pomXml = getPomXml(entryName, streamAccess.getInputStream(), archive.getName());
                        if (pomXml != null) { // null if the pom.xml could not be read or parsed
                            // Keyed by entry name, so each pom path appears once; unreadable poms
                            // are left out instead of failing the archive.
                            pomEntries.put(entryName, pomXml);
                        }
                    }
                }
            });
        } catch (IOException e) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to read entry from archive '%s'.", archive.getName());
            }
        }

        return new ArchiveMetaData(pomEntries, manifest[0]);
    }

    /**
     * Parses a pom.xml.
     *
     * @param entryName the entry name in the archive
     * @param stream the input stream to lazily read the data from
     * @param archiveName the name of the archive
     * @return the parsed pom.xml, or {@code null} on failure
     */
    private PomXml getPomXml(String entryName, InputStream stream, String archiveName) {
        try {
            // Reading or parse failures of one pom return null and are logged only when debugging,
            // so other entries are still collected.
            return pomParser.parse(stream);
        } catch (IOException e) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to read pom.xml '%s' from archive '%s'.", entryName, archiveName);
            }
        } catch (XMLParseException e) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to parse pom.xml '%s' from archive '%s'.", entryName, archiveName);
            }
        }
        return null;
    }

    /**
     * Keeps a collection of pom.xml and a manifest entries.
     */
    public static class ArchiveMetaData {
        private final Map<String, PomXml> pomEntries;
        private final Manifest manifest;

        public ArchiveMetaData(Map<String, PomXml> pomEntries, Manifest manifest) {
            // Keeps the given map and manifest as passed, with no copy; changes to the caller's
            // map show up here.
            this.pomEntries = pomEntries;
            this.manifest = manifest;
        }

        public Manifest getManifest() {
            return manifest;
        }

        public Map<String, PomXml> getPomEntries() {
            return pomEntries;
        }
    }
}
