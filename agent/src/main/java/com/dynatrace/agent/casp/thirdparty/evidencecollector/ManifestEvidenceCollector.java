/*
 * Extracts evidence from a JAR manifest in two passes. The first reads nine fixed header names
 * from the main section, and the second reads four implementation and specification names from
 * each named per-entry section. Both passes share addEvidence, which looks the name up in an
 * Attributes map and keeps the value only if the evidence factory accepts it. Per-entry values are
 * tagged with separate _PER_ENTRY sources, so the same Implementation-Title in the main section
 * and in an entry give different evidence. At most 1000 named sections are read per call.
 */
package com.dynatrace.agent.casp.thirdparty.evidencecollector;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;
import com.dynatrace.agent.casp.thirdparty.model.ManifestAttribute;
import com.dynatrace.agent.casp.thirdparty.model.commons.Evidence;
import com.dynatrace.agent.casp.thirdparty.model.commons.EvidenceFactory;
import com.dynatrace.agent.casp.thirdparty.model.commons.Source;
import com.dynatrace.agent.util.ArgUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestEvidenceCollector {

	/**
	 * Upper bound on the named manifest sections scanned per call; sections beyond it are ignored.
	 */
	private static final int MAX_PER_ENTRY_MANIFEST_ATTRIBUTES = 1000;
	private final EvidenceFactory evidenceFactory;

	/**
	 * Header names looked up through Attributes.getValue, which compares header names
	 * case-insensitively.
	 */
	static final String FIELD_NAME_IMPLEMENTATION_VENDOR = "Implementation-Vendor";
	static final String FIELD_NAME_IMPLEMENTATION_TITLE = "Implementation-Title";
	static final String FIELD_NAME_IMPLEMENTATION_VERSION = "Implementation-Version";

	static final String FIELD_NAME_SPECIFICATION_VENDOR = "Specification-Vendor";
	static final String FIELD_NAME_SPECIFICATION_TITLE = "Specification-Title";
	static final String FIELD_NAME_SPECIFICATION_VERSION = "Specification-Version";

	static final String FIELD_NAME_IMPLEMENTATION_VENDOR_ID = "Implementation-Vendor-Id";
	static final String FIELD_NAME_BUNDLE_NAME = "Bundle-Name";
	static final String FIELD_NAME_BUNDLE_VERSION = "Bundle-Version";

	/**
	 * Filled once in the static block and only read afterwards. List order sets the order of
	 * lookups but not of the result, which is a HashSet.
	 */
	private static final List<ManifestAttribute> MAIN_MANIFEST_ATTRIBUTES = new ArrayList<>();
	static {
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_IMPLEMENTATION_TITLE, FIELD_NAME_IMPLEMENTATION_TITLE));
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_IMPLEMENTATION_VENDOR, FIELD_NAME_IMPLEMENTATION_VENDOR));
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_IMPLEMENTATION_VERSION, FIELD_NAME_IMPLEMENTATION_VERSION));
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_SPECIFICATION_VERSION, FIELD_NAME_SPECIFICATION_VERSION));
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_BUNDLE_VERSION, FIELD_NAME_BUNDLE_VERSION));
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_IMPLEMENTATION_VENDOR_ID, FIELD_NAME_IMPLEMENTATION_VENDOR_ID));
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_SPECIFICATION_TITLE, FIELD_NAME_SPECIFICATION_TITLE));
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_BUNDLE_NAME, FIELD_NAME_BUNDLE_NAME));
		MAIN_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_SPECIFICATION_VENDOR, FIELD_NAME_SPECIFICATION_VENDOR));
	}
	
	/**
	 * A four-name subset of the main-section list. Vendor id, bundle headers, and specification
	 * version and vendor are read only from the main section.
	 */
	private static final List<ManifestAttribute> PER_ENTRY_MANIFEST_ATTRIBUTES = new ArrayList<>();
	static {
		PER_ENTRY_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_IMPLEMENTATION_TITLE_PER_ENTRY, FIELD_NAME_IMPLEMENTATION_TITLE));
		PER_ENTRY_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_IMPLEMENTATION_VENDOR_PER_ENTRY, FIELD_NAME_IMPLEMENTATION_VENDOR));
		PER_ENTRY_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_IMPLEMENTATION_VERSION_PER_ENTRY, FIELD_NAME_IMPLEMENTATION_VERSION));
		PER_ENTRY_MANIFEST_ATTRIBUTES.add(new ManifestAttribute(Source.MANIFEST_SPECIFICATION_TITLE_PER_ENTRY, FIELD_NAME_SPECIFICATION_TITLE));
	}

	public ManifestEvidenceCollector(EvidenceFactory evidenceFactory) {
		this.evidenceFactory = ArgUtils.requireNonNull(evidenceFactory, "evidenceFactory");
	}

	Set<Evidence> getEvidence(CodeSource codeSource) {
		ArgUtils.requireNonNull(codeSource, "codeSource");
		
		Manifest manifest = codeSource.getManifest();
		if (manifest == null) {
			return Collections.emptySet();
		}
		
		return extractEvidence(manifest);
	}

	private Set<Evidence> extractEvidence(Manifest manifest) {
		Set<Evidence> evidenceCollection = new HashSet<>();

		Attributes mainManifestAttributes = manifest.getMainAttributes();
		for (ManifestAttribute manifestAttribute : MAIN_MANIFEST_ATTRIBUTES) {
			addEvidence(manifestAttribute, mainManifestAttributes, evidenceCollection);
		}
		
		// The cap counter i is incremented before the check, so entries 1 to 1000 are processed
		// and the loop stops on the 1001st. For a manifest with 1500 named entries, 1000 are
		// scanned, and the debug message reports a maximum of 1000 with a total of 1500.
		Set<Map.Entry<String, Attributes>> entries = manifest.getEntries().entrySet();
		int i=0;
		for (Map.Entry<String, Attributes> perEntryManifestAttributes : entries) {
			i++;
			if (i > MAX_PER_ENTRY_MANIFEST_ATTRIBUTES) {
				if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
					CaspLoggerFacade.debug("Stop collecting evidence for per-entry Manifest attributes. "
							+ "Max number of %d reached (total: %d).", MAX_PER_ENTRY_MANIFEST_ATTRIBUTES, entries.size());
				}
				break;
			}
			for (ManifestAttribute manifestAttribute : PER_ENTRY_MANIFEST_ATTRIBUTES) {
				// Evidence from every entry goes into one set, so entries repeating an equal value
				// contribute it only once.
				addEvidence(manifestAttribute, perEntryManifestAttributes.getValue(), evidenceCollection);
			}
		}

		return evidenceCollection;
	}

	private void addEvidence(ManifestAttribute manifestAttribute, Attributes attributes, Set<Evidence> evidenceCollection) {
		// Guards against null inputs. Attributes.getValue returns null for a missing header, which
		// is then handed to the factory to reject.
		if ((manifestAttribute == null) || (attributes == null)) {
			return;
		}
		
		String attributeName = manifestAttribute.getFieldName();
		if (attributeName == null) {
			return;
		}
		
		String value = attributes.getValue(attributeName);
		
		Evidence evidence = evidenceFactory.createEvidenceIfValueIsValid(value, manifestAttribute.getSource());
		if (evidence == null) {
			return;
		}
		evidenceCollection.add(evidence);
	}
}
