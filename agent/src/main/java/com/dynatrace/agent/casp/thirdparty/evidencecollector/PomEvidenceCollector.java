/*
 * Finds the pom.xml that belongs to a class inside its code source and turns ten of its fields
 * into evidence. These are its own and its parent's group id, artifact id and version, plus name,
 * url, organization name and organization url. The pom is chosen through the code source's
 * PomLookupTable using the class's package name. A MultiplePomMatchesException from that lookup is
 * passed to the caller rather than handled here.
 */
package com.dynatrace.agent.casp.thirdparty.evidencecollector;

import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;
import com.dynatrace.agent.casp.thirdparty.model.commons.Evidence;
import com.dynatrace.agent.casp.thirdparty.model.commons.EvidenceFactory;
import com.dynatrace.agent.casp.thirdparty.model.commons.Source;
import com.dynatrace.agent.casp.thirdparty.pom.PomXml;
import com.dynatrace.agent.casp.thirdparty.pom.lookuptable.MultiplePomMatchesException;
import com.dynatrace.agent.casp.thirdparty.pom.lookuptable.PomLookupTable;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.ClassUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PomEvidenceCollector {

	private final EvidenceFactory evidenceFactory;

	public PomEvidenceCollector(EvidenceFactory evidenceFactory) {
		this.evidenceFactory = ArgUtils.requireNonNull(evidenceFactory, "evidenceFactory");
	}


	Set<Evidence> getEvidence(CodeSource codeSource, ClassWrapper clazz) throws MultiplePomMatchesException {
		ArgUtils.requireNonNull(codeSource, "codeSource");
		ArgUtils.requireNonNull(clazz, "clazz");
		
		PomLookupTable pomLookupTable = codeSource.getPomLookupTable();
		// Without a lookup table there is nothing to search, so no pom evidence is produced.
		if (pomLookupTable == null) {
			return Collections.emptySet();
		}
		
		String packageName = ClassUtils.getPackageName(clazz.getName());
		
		PomXml pomXml;
		// An empty package name uses the argument-free lookup. Any other package name is used as
		// the lookup key.
		if (packageName.length() == 0) {
			pomXml = pomLookupTable.lookupPom();
		} else {
			pomXml = pomLookupTable.lookupPom(packageName);
		}
		
		return extractEvidence(pomXml);
	}

	private Set<Evidence> extractEvidence(PomXml pomXml) {
		Set<Evidence> evidence = new HashSet<>();

		// A null pom, when the lookup finds none, gives an empty set rather than an error.
		if (pomXml == null) {
			return evidence;
		}

		addEvidence(evidence, pomXml.getGroupId(), Source.POM_XML_GROUP_ID);
		addEvidence(evidence, pomXml.getUrl(), Source.POM_XML_URL);
		addEvidence(evidence, pomXml.getName(), Source.POM_XML_NAME);
		addEvidence(evidence, pomXml.getOrganizationName(), Source.POM_XML_ORGANIZATION_NAME);
		addEvidence(evidence, pomXml.getParentGroupId(), Source.POM_XML_PARENT_GROUP_ID);
		addEvidence(evidence, pomXml.getOrganizationUrl(), Source.POM_XML_ORGANIZATION_URL);
		addEvidence(evidence, pomXml.getArtifactId(), Source.POM_XML_ARTIFACT_ID);
		addEvidence(evidence, pomXml.getParentArtifactId(), Source.POM_XML_PARENT_ARTIFACT_ID);
		addEvidence(evidence, pomXml.getVersion(), Source.POM_XML_VERSION);
		addEvidence(evidence, pomXml.getParentVersion(), Source.POM_XML_PARENT_VERSION);

		return evidence;
	}

	private void addEvidence(Set<Evidence> evidenceCollection, String value, Source source) {
		// Values for which the factory returns null are skipped, so a pom lacking some fields
		// still yields evidence for the rest.
		Evidence evidence = evidenceFactory.createEvidenceIfValueIsValid(value, source);
		if (evidence == null) {
			return;
		}
		evidenceCollection.add(evidence);
	}
}
