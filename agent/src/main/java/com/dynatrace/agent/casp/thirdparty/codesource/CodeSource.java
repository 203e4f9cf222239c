package com.dynatrace.agent.casp.thirdparty.codesource;

import com.dynatrace.agent.casp.thirdparty.pom.lookuptable.PomLookupTable;
import com.dynatrace.agent.util.ArgUtils;

import java.net.URI;
import java.util.jar.Manifest;

/**
 * Immutable value object; only the nested builder or INVALID_CODE_SOURCE create instances, and
 * location is the only field guaranteed non-null.
 */
public class CodeSource {
    private final URI location;
    private final String fileName;
    private final CodeSourceType type;
    private final long lastModified;
    private final Manifest manifest;
    private final PomLookupTable pomLookupTable;

    /**
     * Used to signal to CodeSource builder that last modified is unknown.
     */
    public static final long LAST_MODIFIED_UNKNOWN = Long.MIN_VALUE;

    /**
     * An invalid {@link CodeSource} object with null values.
     */
    public static final CodeSource INVALID_CODE_SOURCE = new CodeSource(URI.create("nope://nope"), null, null, LAST_MODIFIED_UNKNOWN, null, null);

    private CodeSource(URI location, String fileName, CodeSourceType type, long lastModified, Manifest manifest, PomLookupTable pomLookupTable) {
        // Location is required because equals and hashCode dereference it without a null check.
        this.location = ArgUtils.requireNonNull(location, "location");
        this.fileName = fileName;
        this.type = type;
        this.lastModified = lastModified;
        this.manifest = manifest;
        this.pomLookupTable = pomLookupTable;
    }

    /**
     * Location of code-source which is an uri-object (code source might be http-url, file or virtual file on JBoss type).
     */
    public URI getLocation() {
        return location;
    }

    /**
     * Type of file.
     */
    public CodeSourceType getType() {
        return type;
    }

    /**
     * For example 1512129839000.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * The name of the jar/war. For example HttpCore-4.4.9.jar.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Manifest file of Jar/War.
     */
    public Manifest getManifest() {
        return manifest;
    }

    /**
     * Lookup table containing parsed poms. For a jar with multiple embedded poms the table contains all of them.
     */
    public PomLookupTable getPomLookupTable() {
        return pomLookupTable;
    }

    /**
     * Returns true, if the supplied object is equal to this instance,
     * based on the values of {@link #location}, {@link #type},
     * {@link #lastModified}, {@link #fileName}, {@link #manifest} and {@link #pomLookupTable}.
     * Instances of this class are allowed to carry null values, thus no
     * uniqueness of a code source can be guaranteed using the
     * hash code or equals implementations.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CodeSource that = (CodeSource) o;

        // Cheapest comparison first; a changed timestamp alone makes two code sources differ.
        if (lastModified != that.lastModified) return false;
        if (!location.equals(that.location)) return false;
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) return false;
        // Enum constants are singletons, so reference comparison is enough here.
        if (type != that.type) return false;
        if (manifest != null ? !manifest.equals(that.manifest) : that.manifest != null) return false;
        return pomLookupTable != null ? pomLookupTable.equals(that.pomLookupTable) : that.pomLookupTable == null;

    }

    /**
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        int result = location.hashCode();
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        // Folds the 64-bit timestamp into 32 bits by xoring its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + (manifest != null ? manifest.hashCode() : 0);
        result = 31 * result + (pomLookupTable != null ? pomLookupTable.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CodeSource{" +
                "location=" + location +
                ", fileName='" + fileName + '\'' +
                ", type=" + type +
                ", lastModified=" + lastModified +
                ", manifest=" + manifest +
                ", PomLookupTable=" + pomLookupTable +
                '}';
    }

    /**
     * Fields left unset stay null, and lastModified stays LAST_MODIFIED_UNKNOWN, which
     * CodeSourceCache.put rejects.
     */
    static class CodeSourceBuilder {
        private final URI location;
        private String fileName = null;
        private CodeSourceType type = null;
        private long lastModified = LAST_MODIFIED_UNKNOWN;
        private Manifest manifest;
        private PomLookupTable pomLookupTable;

        /**
         * @param location The location of the code source. Not nullable.
         */
        CodeSourceBuilder(URI location) {
            this.location = ArgUtils.requireNonNull(location, "location");
        }

        void setFileName(String fileName) {
            this.fileName = fileName;
        }

        void setType(CodeSourceType type) {
            this.type = type;
        }

        void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public void setManifest(Manifest manifest) {
            this.manifest = manifest;
        }

        void setPomLookupTable(PomLookupTable pomLookupTable) {
            this.pomLookupTable = pomLookupTable;
        }

        /**
         * Each call creates a new instance, so the builder may be reused after further setter
         * calls.
         */
        CodeSource build() {
            return new CodeSource(location, fileName, type, lastModified, manifest, pomLookupTable);
        }
    }
}
