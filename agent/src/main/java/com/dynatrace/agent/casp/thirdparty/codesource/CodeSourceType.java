package com.dynatrace.agent.casp.thirdparty.codesource;

/**
 * Possible types of code sources for software components.
 */
public enum CodeSourceType {

    /**
     * The software is the classes of an unarchived directory type.
     */
    CLASS_ON_CLASSPATH,

    /**
     * The software is packaged in a jar - software components of this type may have an associated pom.xml and/or MANIFEST.MF file.
     */
    JAR,

    /**
     * The software is packaged a jar that contains a single pom.xml (under META-INF/maven).
     */
    MAVEN_JAR,

    /**
     * The software is packaged in a jar that contains a multiple pom.xmls (under META-INF/maven).
     */
    MAVEN_JAR_MULTI_POM,

    /**
     * The software is packaged in a war - software components of this type may have an associated pom.xml and/or MANIFEST.MF file.
     */
    WAR;

    /**
     * Checks if the code source is an archive.
     * @return true if the code source is a jar or a war, otherwise false
     */
    public boolean isArchive() {
        // Every constant except CLASS_ON_CLASSPATH is an archive; a new constant returns false
        // until it is added here.
        return this == JAR || this == MAVEN_JAR || this == MAVEN_JAR_MULTI_POM || this == WAR;
    }
}
