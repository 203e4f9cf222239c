/*
 * Turns the code source's file name into at most one FILE_NAME evidence item, letting the evidence
 * factory decide whether the name is usable.
 */
package com.dynatrace.agent.casp.thirdparty.evidencecollector;

import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;
import com.dynatrace.agent.casp.thirdparty.model.commons.Evidence;
import com.dynatrace.agent.casp.thirdparty.model.commons.EvidenceFactory;
import com.dynatrace.agent.casp.thirdparty.model.commons.Source;
import com.dynatrace.agent.util.ArgUtils;

import java.util.Collections;
import java.util.Set;

public class FileNameEvidenceCollector {

	private final EvidenceFactory evidenceFactory;
	
	public FileNameEvidenceCollector(EvidenceFactory evidenceFactory) {
		this.evidenceFactory = ArgUtils.requireNonNull(evidenceFactory, "evidenceFactory");
	}

	Set<Evidence> getEvidence(CodeSource codeSource) {
		ArgUtils.requireNonNull(codeSource, "codeSource");
		
		String fileName = codeSource.getFileName();
		
		// The factory returns null for a value it rejects. That case yields an empty set rather
		// than a set holding null.
		Evidence evidence = evidenceFactory.createEvidenceIfValueIsValid(fileName, Source.FILE_NAME);
		if (evidence == null) {
			return Collections.emptySet();
		} else {
			return Collections.singleton(evidence);
		}
	}

}
