package com.dynatrace.agent.casp.thirdparty.pom.lookuptable;

import com.dynatrace.agent.casp.thirdparty.pom.MavenBundlePlugin;
import com.dynatrace.agent.casp.thirdparty.pom.PomXml;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.StringUtils;

import java.util.LinkedList;

/**
 * Contains all instructions which are defined in one Pom
 * in the 'instructions' tag of the bundle plugin section.
 */
class PomInstructions {
    static final String ANY_SUB_PACKAGE_SUFFIX = ".*";
    private static final String ALL_PACKAGES = "*";

    private final LinkedList<Instruction> instructions = new LinkedList<>();
    private final PomXml pomXml;
    private final String pomLocation;

    PomInstructions(PomXml pomXml, String pomLocation) {
        this.pomXml = ArgUtils.requireNonNull(pomXml, "pomXml");
        this.pomLocation = ArgUtils.requireNonNull(pomLocation, "pomLocation");
    }

    PomXml getPomXml() {
        return pomXml;
    }

    String getPomLocation() {
        return pomLocation;
    }

    void parse() {
        MavenBundlePlugin mavenBundlePlugin = pomXml.getMavenBundlePlugin();
        if (mavenBundlePlugin == null) {
            return;
        }

        addTagContent(mavenBundlePlugin.getExportPackage());
        addTagContent(mavenBundlePlugin.getPrivatePackage());
    }

    private void addTagContent(String tagContent) {
        if (tagContent == null) {
            return;
        }

        // Each comma-separated entry may carry directives after ';' (for example
        // "com.a;version=1"). Only the part before the first ';' is kept.
        String[] splitter = StringUtils.split(tagContent, ',');
        for (String entry : splitter) {
            addEntry(entry);
        }
    }

    private void addEntry(String entry) {
        if (entry.contains(";")) {
            addInstruction(entry.substring(0, entry.indexOf(';')));
        } else {
            addInstruction(entry);
        }
    }

    void addInstruction(String instructionString) {
        ArgUtils.requireNonNull(instructionString, "instructionString");

        String trimmedInstruction = instructionString.trim();
        // A bare "*" would match every package, so it is dropped. Otherwise one pom would claim
        // all packages and make every lookup ambiguous.
        if (StringUtils.isNullOrEmpty(trimmedInstruction) || ALL_PACKAGES.equals(trimmedInstruction)) {
            return;
        }

        instructions.add(new Instruction(trimmedInstruction));
    }

    /**
     * Searches in the list of instructions for the first instruction which fits the given package name.
     * If a negation will be found, this method returns false.
     * If a corresponding instruction will be found, the method returns true.
     * Otherwise, this method returns false.
     *
     * @param packageName a package name containing only '.' as separator (e.g. com.package.test)
     *
     * @return true if the package name matches at least one instruction and no negation, false otherwise.
     */
    boolean matches(String packageName) {
        if (packageName == null) {
            return false;
        }

        for (Instruction instruction : instructions) {
            if (instruction.matches(packageName)) {
                // The first matching instruction wins. For example, with "!com.a.internal",
                // "com.a.*", the package "com.a.internal" is rejected, but in the reverse order it
                // would be accepted.
                return !instruction.isNegated();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "PomInstructions{" +
            "instructions=" + instructions +
            ", pomXml=" + pomXml +
            ", pomLocation='" + pomLocation + '\'' +
            '}';
    }
}
