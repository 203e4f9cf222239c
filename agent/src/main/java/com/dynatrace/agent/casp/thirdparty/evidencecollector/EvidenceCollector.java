/*
 * Gathers the evidence set for one class by combining four collectors. Package metadata comes from
 * the class itself. File name, manifest and pom evidence come from its code source, and only when
 * that source is an archive. Everything is merged into one HashSet, so equal evidence reported by
 * different collectors appears once.
 */
package com.dynatrace.agent.casp.thirdparty.evidencecollector;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceType;
import com.dynatrace.agent.casp.thirdparty.model.commons.Evidence;
import com.dynatrace.agent.casp.thirdparty.pom.lookuptable.MultiplePomMatchesException;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper;
import com.dynatrace.agent.util.ArgUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EvidenceCollector {

	private final FileNameEvidenceCollector fileNameEvidenceCollector;
	private final ManifestEvidenceCollector manifestEvidenceCollector;
	private final PomEvidenceCollector pomEvidenceCollector;
	private final JavaPackageEvidenceCollector javaPackageEvidenceCollector;

	public EvidenceCollector(FileNameEvidenceCollector fileNameEvidenceCollector,
			ManifestEvidenceCollector manifestEvidenceCollector,
			PomEvidenceCollector pomEvidenceCollector,
			JavaPackageEvidenceCollector javaPackageEvidenceCollector) {
		
		this.fileNameEvidenceCollector = ArgUtils.requireNonNull(fileNameEvidenceCollector, "fileNameEvidenceCollector");
		this.manifestEvidenceCollector = ArgUtils.requireNonNull(manifestEvidenceCollector, "manifestEvidenceCollector");
		this.pomEvidenceCollector = ArgUtils.requireNonNull(pomEvidenceCollector, "pomEvidenceCollector");
		this.javaPackageEvidenceCollector = ArgUtils.requireNonNull(javaPackageEvidenceCollector, "javaPackageEvidenceCollector");
	}

	/**
	 * Package evidence is collected for every code source type, including non-archives, because it
	 * is read from the class rather than from the code source.
	 */
	public Set<Evidence> getEvidence(CodeSource codeSource, ClassWrapper clazz) {
		ArgUtils.requireNonNull(codeSource, "codeSource");
		ArgUtils.requireNonNull(clazz, "clazz");
		
		Set<Evidence> evidence = new HashSet<>();
		
		evidence.addAll(javaPackageEvidenceCollector.getEvidenceFromPackage(clazz));
		evidence.addAll(collectEvidenceFromCodeSource(codeSource, clazz));
		
		return evidence;
	}

	private Set<Evidence> collectEvidenceFromCodeSource(CodeSource codeSource, ClassWrapper clazz) {
		CodeSourceType codeSourceType = codeSource.getType();
		// A null type is treated like a non-archive type and contributes no code-source evidence
		// at all.
		if ((codeSourceType == null) || (!codeSourceType.isArchive())) {
			return Collections.emptySet();
		}
		
		Set<Evidence> evidence = new HashSet<>();		
		
		evidence.addAll(fileNameEvidenceCollector.getEvidence(codeSource));
		evidence.addAll(manifestEvidenceCollector.getEvidence(codeSource));
		// The pom lookup runs last and in its own try block. A MultiplePomMatchesException
		// therefore discards only the pom evidence, and the file name and manifest evidence
		// already added is kept. The exception is logged only when the debug flag is set and is
		// otherwise swallowed.
		try {
			evidence.addAll(pomEvidenceCollector.getEvidence(codeSource, clazz));
		} catch (MultiplePomMatchesException e) {
			if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
				CaspLoggerFacade.debug(e, "Failed to retrieve pom-evidence from '%s' (%d different poms exist).",
						codeSource.getLocation(), e.getPomLocations().size());
			}
		}
		
		return evidence;
	}
}
