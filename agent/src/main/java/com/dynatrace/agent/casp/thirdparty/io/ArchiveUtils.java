package com.dynatrace.agent.casp.thirdparty.io;

import java.util.Locale;

/**
 * Classifies archive entries by their names.
 */
public class ArchiveUtils {

    private static final String MANIFEST_NAME = "meta-inf/manifest.mf";
    private static final String MAVEN_FOLDER = "meta-inf/maven/";
    private static final String POM_NAME = "/pom.xml";

    /**
     * @param entryName an entry name, relative (META-INF/MANIFEST.MF) or a full path (JBoss VFS)
     * @return whether the entry is the archive's manifest
     */
    public boolean isManifest(String entryName) {
        if (entryName == null) {
            return false;
        }
        String name = normalize(entryName);
        // Matching on "/" plus the name accepts full VFS paths but rejects look-alikes such as
        // "xmeta-inf/manifest.mf".
        return name.equals(MANIFEST_NAME) || name.endsWith("/" + MANIFEST_NAME);
    }

    /**
     * @param entryName an entry name
     * @return whether the entry is a pom.xml that Maven placed under META-INF/maven/
     */
    public boolean isPomFile(String entryName) {
        if (entryName == null) {
            return false;
        }
        String name = normalize(entryName);
        // The pom.xml must sit below meta-inf/maven/, e.g. "meta-inf/maven/g/a/pom.xml"; a pom.xml
        // at the archive root is rejected.
        return name.endsWith(POM_NAME) && (name.startsWith(MAVEN_FOLDER) || name.contains("/" + MAVEN_FOLDER));
    }

    private static String normalize(String entryName) {
        return entryName.replace('\\', '/').toLowerCase(Locale.ENGLISH);
    }
}
