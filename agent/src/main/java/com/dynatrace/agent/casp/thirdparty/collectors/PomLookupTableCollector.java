package com.dynatrace.agent.casp.thirdparty.collectors;

import static com.dynatrace.agent.util.ArgUtils.requireNonNull;

import com.dynatrace.agent.casp.thirdparty.io.Archive;
import com.dynatrace.agent.casp.thirdparty.pom.PomXml;
import com.dynatrace.agent.casp.thirdparty.pom.lookuptable.PomLookupTable;
import com.dynatrace.agent.casp.thirdparty.pom.lookuptable.PomLookupTableBuilderFactory;

import java.util.Map;

/**
 * Collects a {@link PomLookupTable} for {@link ArchiveMetaDataCollector.ArchiveMetaData}.
 */
public class PomLookupTableCollector {
    private final PomLookupTableBuilderFactory pomLookupTableBuilderFactory;

    /**
     * Creates a new {@link PomLookupTableCollector}.
     *
     * @param pomLookupTableBuilderFactory the lookup table builder factory
     */
    public PomLookupTableCollector(PomLookupTableBuilderFactory pomLookupTableBuilderFactory) {
        this.pomLookupTableBuilderFactory = requireNonNull(pomLookupTableBuilderFactory, "pomLookupTableBuilderFactory");
    }

    /**
     * Gets a lookup table from the given data.
     *
     * @param archiveMetaData the archive meta data holding the pom.xml entries and their paths
     * @param archive the archive the pom.xml entries were found in
     * @return the lookup table
     */
    public PomLookupTable getFrom(ArchiveMetaDataCollector.ArchiveMetaData archiveMetaData, Archive archive) {
        requireNonNull(archiveMetaData, "archiveMetaData");
        requireNonNull(archive, "archive");

        // One builder per archive name, so the lookup table covers only this archive's poms.
        PomLookupTable.Builder pomLookupTableBuilder = pomLookupTableBuilderFactory.createLookupTableBuilder(archive.getName());
        Map<String, PomXml> pomEntries = archiveMetaData.getPomEntries();
        for (Map.Entry<String, PomXml> pomEntry : pomEntries.entrySet()) {
            // Each pom is added with its entry path; iteration order follows the HashMap and is
            // not defined.
            pomLookupTableBuilder.addPom(pomEntry.getValue(), pomEntry.getKey());
        }

        return pomLookupTableBuilder.build();
    }
}
