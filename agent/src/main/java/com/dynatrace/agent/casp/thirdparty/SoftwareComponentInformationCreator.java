/*
 * Builds a SoftwareComponentInformation for one class in two steps: CodeSourceCollector resolves
 * the code source the class was loaded from, then EvidenceCollector gathers evidence from that
 * code source and the class. The public constructor wires the whole object graph itself and shares
 * one AgentOptionsWrapper, UrlUtils, FileUtils and JBossVFSUtils among the factories it creates.
 * createFrom initializes the shared JBossVFSUtils with the class loader of org.jboss.vfs.VFS
 * whenever that class passes through, and returns null when no code source is found.
 */
package com.dynatrace.agent.casp.thirdparty;

import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceCacheFactory;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceException;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceFactory;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceLocationFactory;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceLocationValidator;
import com.dynatrace.agent.casp.thirdparty.collectors.ArchiveMetaDataCollector;
import com.dynatrace.agent.casp.thirdparty.collectors.CodeSourceCollector;
import com.dynatrace.agent.casp.thirdparty.collectors.PomLookupTableCollector;
import com.dynatrace.agent.casp.thirdparty.evidencecollector.EvidenceCollector;
import com.dynatrace.agent.casp.thirdparty.evidencecollector.FileNameEvidenceCollector;
import com.dynatrace.agent.casp.thirdparty.evidencecollector.JavaPackageEvidenceCollector;
import com.dynatrace.agent.casp.thirdparty.evidencecollector.ManifestEvidenceCollector;
import com.dynatrace.agent.casp.thirdparty.evidencecollector.PomEvidenceCollector;
import com.dynatrace.agent.casp.thirdparty.io.ArchiveUtils;
import com.dynatrace.agent.casp.thirdparty.io.FileFactory;
import com.dynatrace.agent.casp.thirdparty.io.FileUtils;
import com.dynatrace.agent.casp.thirdparty.io.UrlUtils;
import com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSArchiveFactory;
import com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSUtils;
import com.dynatrace.agent.casp.thirdparty.model.commons.Evidence;
import com.dynatrace.agent.casp.thirdparty.model.commons.EvidenceFactory;
import com.dynatrace.agent.casp.thirdparty.model.commons.SoftwareComponentInformation;
import com.dynatrace.agent.casp.thirdparty.pom.InputStreamReaderFactory;
import com.dynatrace.agent.casp.thirdparty.pom.PomParser;
import com.dynatrace.agent.casp.thirdparty.pom.XMLElementFactory;
import com.dynatrace.agent.casp.thirdparty.pom.lookuptable.PomLookupTableBuilderFactory;
import com.dynatrace.agent.casp.thirdparty.wrapper.AgentOptionsWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.CodeSourceWrapperFactory;
import com.dynatrace.agent.casp.thirdparty.wrapper.ProtectionDomainWrapperFactory;
import com.dynatrace.agent.casp.thirdparty.wrapper.UriWrapperFactory;
import com.dynatrace.agent.casp.thirdparty.wrapper.UrlWrapperFactory;
import com.dynatrace.agent.util.ArgUtils;

import java.util.Set;

public class SoftwareComponentInformationCreator {
    private final CodeSourceCollector codeSourceCollector;
    private final EvidenceCollector evidenceCollector;
    /**
     * Created at field initialization so the public constructor can pass this one instance to both
     * CodeSourceFactory and CodeSourceCacheFactory, which makes the initialization done in
     * createFrom visible through both.
     */
    private final JBossVFSUtils jBossVFSUtils = new JBossVFSUtils();

    /**
     * One AgentOptionsWrapper and one UrlUtils serve URL handling, the location validator and the
     * factories, so all of them read the same agent options.
     */
    public SoftwareComponentInformationCreator() {
        final AgentOptionsWrapper agentOptionsWrapper = new AgentOptionsWrapper();

        final UrlUtils urlUtils = new UrlUtils(agentOptionsWrapper);
        final FileUtils fileUtils = new FileUtils(new FileFactory());
        final PomParser pomParser = new PomParser(new XMLElementFactory(), new InputStreamReaderFactory());

        final ArchiveMetaDataCollector archiveMetaDataCollector = new ArchiveMetaDataCollector(pomParser, new ArchiveUtils());
        final PomLookupTableCollector pomLookupTableCollector = new PomLookupTableCollector(new PomLookupTableBuilderFactory());

        final CodeSourceFactory codeSourceFactory = new CodeSourceFactory(
                urlUtils,
                fileUtils,
                jBossVFSUtils,
                new UrlWrapperFactory(),
                new UriWrapperFactory(),
                new JBossVFSArchiveFactory(),
                pomLookupTableCollector,
                archiveMetaDataCollector);

        final CodeSourceLocationValidator codeSourceLocationValidator = new CodeSourceLocationValidator(urlUtils, agentOptionsWrapper);
        // Resolves a class's location from its protection domain and code source and checks it
        // with the validator. CodeSourceLocationFactory also keeps the static last-seen location
        // that SoftwareComponentExtractor puts into its error messages.
        final CodeSourceLocationFactory codeSourceLocationFactory = new CodeSourceLocationFactory(new ProtectionDomainWrapperFactory(),
                new CodeSourceWrapperFactory(),
                codeSourceLocationValidator,
                urlUtils);

        // Receives the same UrlUtils, FileUtils and jBossVFSUtils as the code source factory.
        final CodeSourceCacheFactory codeSourceCacheFactory = new CodeSourceCacheFactory(urlUtils, fileUtils, jBossVFSUtils);

        this.codeSourceCollector = new CodeSourceCollector(codeSourceFactory,
                codeSourceLocationFactory,
                codeSourceCacheFactory);

        final EvidenceFactory evidenceFactory = new EvidenceFactory();
        final FileNameEvidenceCollector fileNameEvidenceCollector = new FileNameEvidenceCollector(evidenceFactory);
        final ManifestEvidenceCollector manifestEvidenceCollector = new ManifestEvidenceCollector(evidenceFactory);
        final PomEvidenceCollector pomEvidenceCollector = new PomEvidenceCollector(evidenceFactory);
        final JavaPackageEvidenceCollector javaPackageEvidenceCollector = new JavaPackageEvidenceCollector(evidenceFactory);

        // Evidence comes from four collectors (file name, manifest, POM and Java package), all
        // built on one shared EvidenceFactory.
        this.evidenceCollector = new EvidenceCollector(fileNameEvidenceCollector,
                manifestEvidenceCollector,
                pomEvidenceCollector,
                javaPackageEvidenceCollector);
    }

    /**
     * Takes ready-made collectors. The jBossVFSUtils field is then a separate instance that is not
     * passed to them, so the initialization in createFrom only affects that field.
     */
    SoftwareComponentInformationCreator(CodeSourceCollector codeSourceCollector, EvidenceCollector evidenceCollector) {
        this.codeSourceCollector = ArgUtils.requireNonNull(codeSourceCollector, "codeSourceCollector");
        this.evidenceCollector = ArgUtils.requireNonNull(evidenceCollector, "evidenceCollector");
    }

    public SoftwareComponentInformation createFrom(ClassWrapper clazz) throws CodeSourceException {

        ArgUtils.requireNonNull(clazz, "clazz");

        // Matched by exact class name. The VFS class's own class loader is handed to jBossVFSUtils
        // before the code source of that same class is resolved.
        if ("org.jboss.vfs.VFS".equals(clazz.getName())) {
            jBossVFSUtils.initialize(clazz.getClassLoader());
        }

        final CodeSource codeSource = codeSourceCollector.getFrom(clazz);
        // No code source means no component. The null goes back to SoftwareComponentExtractor,
        // which then skips the class.
        if (codeSource == null) {
            return null;
        }

        final Set<Evidence> evidence = evidenceCollector.getEvidence(codeSource, clazz);

        return new SoftwareComponentInformation(codeSource, evidence);
    }

    /**
     * Delegates to CodeSourceCollector, whose cache was created from the CodeSourceCacheFactory in
     * the public constructor.
     */
    public void clearCache() {
        codeSourceCollector.clearCache();
    }
}
