/*
 * Value object describing a Maven bundle plugin entry by its artifact id and its optional export
 * and private package settings. The artifact id is mandatory and checked when constructed, while
 * both package fields may be null. Equality and hashing cover all three fields and treat two nulls
 * as equal, so instances work as keys in hashed collections.
 */
package com.dynatrace.agent.casp.thirdparty.pom;

import com.dynatrace.agent.util.ArgUtils;

public class MavenBundlePlugin {
    private final String artifactId;
    private final String exportPackage;
    private final String privatePackage;

    public MavenBundlePlugin(String artifactId, String exportPackage, String privatePackage) {
        this.artifactId = ArgUtils.requireNonNull(artifactId, "artifactId");
        this.exportPackage = exportPackage;
        this.privatePackage = privatePackage;
    }

    /**
     * May return null when no export package was supplied.
     */
    public String getExportPackage() {
        return exportPackage;
    }

    public String getPrivatePackage() {
        return privatePackage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MavenBundlePlugin that = (MavenBundlePlugin) o;

        if (!artifactId.equals(that.artifactId)) {
            return false;
        }

        // Null-safe comparison: two null export packages count as equal, while null against a
        // non-null value does not.
        if (exportPackage != null ? !exportPackage.equals(that.exportPackage) : that.exportPackage != null) {
            return false;
        }

        return privatePackage != null ? privatePackage.equals(that.privatePackage) : that.privatePackage == null;

    }

    @Override
    public int hashCode() {
        int result = artifactId.hashCode();
        result = 31 * result + (exportPackage != null ? exportPackage.hashCode() : 0);
        result = 31 * result + (privatePackage != null ? privatePackage.hashCode() : 0);
        return result;
    }

    /**
     * Null package fields print as the text null, e.g. "MavenBundlePlugin{artifactId='a',
     * exportPackage='null', privatePackage='null'}".
     */
    @Override
    public String toString() {
        return "MavenBundlePlugin{" +
                "artifactId='" + artifactId + '\'' +
                ", exportPackage='" + exportPackage + '\'' +
                ", privatePackage='" + privatePackage + '\'' +
                '}';
    }
}
