/*
 * Reads the six implementation and specification attributes of a class's java.lang.Package. Each
 * value the evidence factory accepts becomes evidence tagged with the matching PACKAGE_ source.
 */
package com.dynatrace.agent.casp.thirdparty.evidencecollector;

import com.dynatrace.agent.casp.thirdparty.model.commons.Evidence;
import com.dynatrace.agent.casp.thirdparty.model.commons.EvidenceFactory;
import com.dynatrace.agent.casp.thirdparty.model.commons.Source;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper;
import com.dynatrace.agent.util.ArgUtils;

import java.util.HashSet;
import java.util.Set;

public class JavaPackageEvidenceCollector {

	private final EvidenceFactory evidenceFactory;

	public JavaPackageEvidenceCollector(EvidenceFactory evidenceFactory) {

		this.evidenceFactory = ArgUtils.requireNonNull(evidenceFactory, "evidenceFactory");
	}

	Set<Evidence> getEvidenceFromPackage(ClassWrapper clazz) {

		ArgUtils.requireNonNull(clazz, "clazz");

		Package aPackage = clazz.getPackage();

		// A null package yields an empty, mutable set without any factory calls.
		if (aPackage == null) {

			return new HashSet<>();
		}

		return extractEvidence(aPackage);
	}

	private Set<Evidence> extractEvidence(Package aPackage) {
		Set<Evidence> evidenceCollection = new HashSet<>();

		// Package getters return null for attributes the package does not declare. Such values are
		// passed on to the factory to accept or reject, so a package declaring none of them
		// produces an empty set.
		addEvidence(Source.PACKAGE_IMPLEMENTATION_TITLE, aPackage.getImplementationTitle(), evidenceCollection);
		addEvidence(Source.PACKAGE_IMPLEMENTATION_VENDOR, aPackage.getImplementationVendor(), evidenceCollection);
		addEvidence(Source.PACKAGE_IMPLEMENTATION_VERSION, aPackage.getImplementationVersion(), evidenceCollection);
		addEvidence(Source.PACKAGE_SPECIFICATION_TITLE, aPackage.getSpecificationTitle(), evidenceCollection);
		addEvidence(Source.PACKAGE_SPECIFICATION_VENDOR, aPackage.getSpecificationVendor(), evidenceCollection);
		addEvidence(Source.PACKAGE_SPECIFICATION_VERSION, aPackage.getSpecificationVersion(), evidenceCollection);

		return evidenceCollection;
	}

	/**
	 * Only non-null factory results are added, and equal evidence collapses in the set.
	 */
	private void addEvidence(Source source, String value, Set<Evidence> evidenceCollection) {
		Evidence evidence = evidenceFactory.createEvidenceIfValueIsValid(value, source);
		if (evidence == null) {
			return;
		}
		evidenceCollection.add(evidence);
	}
}
