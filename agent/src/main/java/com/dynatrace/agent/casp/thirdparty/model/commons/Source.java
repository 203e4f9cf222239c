/*
 * Enumerates where a piece of evidence was found, each constant carrying a fixed integer used when
 * serializing. The numbers are grouped by origin: 0 for the file name, the 100s for manifest
 * attributes, the 200s for class loader package properties and the 300s for pom.xml fields.
 * Because the integer is stored explicitly rather than taken from the ordinal, constants can be
 * reordered without changing their serialized form, but changing a number does change it.
 */
package com.dynatrace.agent.casp.thirdparty.model.commons;

/**
 * Source of a piece of evidence (file name, specific manifest attribute, ...).
 */
public enum Source {
    // File name
    FILE_NAME(0),

    // Manifest properties
    MANIFEST_IMPLEMENTATION_VENDOR(100),
    MANIFEST_IMPLEMENTATION_VENDOR_ID(101),
    MANIFEST_SPECIFICATION_VENDOR(102),

    MANIFEST_BUNDLE_NAME(103),
    MANIFEST_IMPLEMENTATION_TITLE(104),
    MANIFEST_SPECIFICATION_TITLE(105),

    MANIFEST_BUNDLE_VERSION(106),
    MANIFEST_IMPLEMENTATION_VERSION(107),
    MANIFEST_SPECIFICATION_VERSION(108),

    // Per entry Manifest properties
    MANIFEST_IMPLEMENTATION_TITLE_PER_ENTRY(109),
    MANIFEST_IMPLEMENTATION_VENDOR_PER_ENTRY(110),
    MANIFEST_IMPLEMENTATION_VERSION_PER_ENTRY(111),
    MANIFEST_SPECIFICATION_TITLE_PER_ENTRY(112),

    // classloader's package properties
    PACKAGE_IMPLEMENTATION_VENDOR(200),
    PACKAGE_SPECIFICATION_VENDOR(201),
    PACKAGE_IMPLEMENTATION_TITLE(202),
    PACKAGE_SPECIFICATION_TITLE(203),
    PACKAGE_IMPLEMENTATION_VERSION(204),
    PACKAGE_SPECIFICATION_VERSION(205),

    // pom.xml file
    POM_XML_ARTIFACT_ID(300),
    POM_XML_GROUP_ID(301),
    POM_XML_NAME(302),
    POM_XML_ORGANIZATION_NAME(303),
    POM_XML_ORGANIZATION_URL(304),
    POM_XML_PARENT_ARTIFACT_ID(305),
    POM_XML_PARENT_GROUP_ID(306),
    POM_XML_URL(307),
    POM_XML_PARENT_VERSION(308),
    POM_XML_VERSION(309);

    /**
     * Each constant currently has a distinct value; a duplicate would make two sources
     * indistinguishable once serialized.
     */
    final int serializationValue;

    Source(int serializationValue) {
        this.serializationValue = serializationValue;
    }

    public int getSerializationValue() {
        return serializationValue;
    }
}
