/*
 * Holds one extension together with one of its monitoring configurations: the extension's name,
 * version, revision and JSON, and the configuration's revision, JSON and id. Instances are
 * immutable. Equality, hashing and ordering all use the same six fields and leave out
 * extensionJson, so compareTo returns zero exactly when equals is true for non-null values. Two
 * instances that differ only in extensionJson therefore count as the same entry in sets, maps and
 * sorted collections.
 */
package com.dynatrace.agent.measures.extensions;

public class ExtensionMonitoringConfiguration implements Comparable<ExtensionMonitoringConfiguration> {
    private final String extensionName;
    private final String extensionVersion;
    private final String extensionRevision;
    private final String extensionJson;
    private final long monitoringConfigurationRevision;
    private final String monitoringConfigurationJson;
    private final String monitoringConfigurationId;

    public ExtensionMonitoringConfiguration(
        String extensionName,
        String extensionVersion,
        String extensionRevision,
        String extensionJson,
        long monitoringConfigurationRevision,
        String monitoringConfigurationJson,
        String monitoringConfigurationId) {
        this.extensionName = extensionName;
        this.extensionVersion = extensionVersion;
        this.extensionRevision = extensionRevision;
        this.extensionJson = extensionJson;
        this.monitoringConfigurationRevision = monitoringConfigurationRevision;
        this.monitoringConfigurationJson = monitoringConfigurationJson;
        this.monitoringConfigurationId = monitoringConfigurationId;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getExtensionVersion() {
        return extensionVersion;
    }

    public String getExtensionRevision() {
        return extensionRevision;
    }

    public String getExtensionJson() {
        return extensionJson;
    }

    public long getMonitoringConfigurationRevision() {
        return monitoringConfigurationRevision;
    }

    public String getMonitoringConfigurationJson() {
        return monitoringConfigurationJson;
    }

    public String getMonitoringConfigurationId() {
        return monitoringConfigurationId;
    }

    /**
     * Compares the strings in a null-safe way, so two null names count as equal, while a null and
     * a non-null value do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExtensionMonitoringConfiguration that = (ExtensionMonitoringConfiguration) o;

        if (monitoringConfigurationRevision != that.monitoringConfigurationRevision) return false;
        if (extensionName != null ? !extensionName.equals(that.extensionName) : that.extensionName != null)
            return false;
        if (extensionVersion != null ? !extensionVersion.equals(that.extensionVersion) : that.extensionVersion != null)
            return false;
        if (extensionRevision != null ? !extensionRevision.equals(that.extensionRevision) : that.extensionRevision != null)
            return false;
        if (monitoringConfigurationJson != null ? !monitoringConfigurationJson.equals(that.monitoringConfigurationJson) : that.monitoringConfigurationJson != null)
            return false;
        if (monitoringConfigurationId != null ? !monitoringConfigurationId.equals(that.monitoringConfigurationId) : that.monitoringConfigurationId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = extensionName != null ? extensionName.hashCode() : 0;
        result = 31 * result + (extensionVersion != null ? extensionVersion.hashCode() : 0);
        result = 31 * result + (extensionRevision != null ? extensionRevision.hashCode() : 0);
        // Folds the 64-bit revision into an int by XOR-ing its high and low halves, as
        // Long.hashCode does. For example, revision 1L<<32 gives 1 ^ 0 = 1.
        result = 31 * result + (int) (monitoringConfigurationRevision ^ (monitoringConfigurationRevision >>> 32));
        result = 31 * result + (monitoringConfigurationJson != null ? monitoringConfigurationJson.hashCode() : 0);
        result = 31 * result + (monitoringConfigurationId != null ? monitoringConfigurationId.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(ExtensionMonitoringConfiguration o) {
        int r;

        r = extensionName.compareTo(o.extensionName);
        if (r != 0) return r;

        r = monitoringConfigurationId.compareTo(o.monitoringConfigurationId); // arbitrary
        if (r != 0) return r;

        r = extensionVersion.compareTo(o.extensionVersion);
        if (r != 0) return r;

        r = extensionRevision.compareTo(o.extensionRevision);
        if (r != 0) return r;

        r = compareLong(monitoringConfigurationRevision, o.monitoringConfigurationRevision);
        if (r != 0) return r;

        r = monitoringConfigurationJson.compareTo(o.monitoringConfigurationJson); // arbitrary
        return r;
    }

    /**
     * Uses comparisons rather than subtraction, because x - y can overflow. For x = Long.MIN_VALUE
     * and y = 1, subtraction would wrap to a positive number, but this method returns -1.
     */
    private static int compareLong(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
