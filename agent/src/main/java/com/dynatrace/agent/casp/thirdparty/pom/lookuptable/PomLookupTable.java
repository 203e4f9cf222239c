/*
 * Resolves which parsed pom.xml from one jar describes a given Java package. The Builder wraps
 * each added pom in a PomInstructions, parses its bundle-plugin package instructions right away,
 * and groups the poms by group id, falling back to the parent group id. build() copies them into a
 * new table. When more than one pom was added, it also gives each pom with a unique, not yet
 * matched group id an extra "groupId.*" instruction. lookupPom returns the only pom if the jar has
 * one, otherwise the single pom whose instructions match; it returns null on no match and throws
 * MultiplePomMatchesException when several match.
 */
package com.dynatrace.agent.casp.thirdparty.pom.lookuptable;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.pom.PomXml;
import com.dynatrace.agent.util.ArgUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PomLookupTable {
    private final String jarPath;
    private final List<PomInstructions> pomInstructionsList = new ArrayList<>();

    private PomLookupTable(String jarPath) {
        this.jarPath = ArgUtils.requireNonNull(jarPath, "jarPath");
    }

    /**
     * A single pom is returned without consulting packageName at all, even if its instructions
     * would not match it. Example: poms A ("com.a.*") and B ("com.b.*") give A for "com.a.x" and
     * null for "org.x".
     */
    public PomXml lookupPom(String packageName) throws MultiplePomMatchesException {
        if (pomInstructionsList.isEmpty()) {
            return null;
        }

        if (pomInstructionsList.size() == 1) {
            return pomInstructionsList.get(0).getPomXml();
        }

        // All matches are collected instead of stopping at the first, so that an ambiguous package
        // is reported rather than resolved by list order.
        List<PomInstructions> matchedInstructions = new ArrayList<>();
        for (PomInstructions instructions : pomInstructionsList) {
            if (instructions.matches(packageName)) {
                matchedInstructions.add(instructions);
            }
        }

        if (matchedInstructions.isEmpty()) {
            return null;
        }

        if (matchedInstructions.size() == 1) {
            return matchedInstructions.get(0).getPomXml();
        }
        throw createMultiplePomMatchesException(
            String.format("Found multiple POMs for '%s'", packageName),
            matchedInstructions);
    }

    /**
     * Ignores all instructions: any jar with two or more poms throws, listing every pom location.
     */
    public PomXml lookupPom() throws MultiplePomMatchesException {
        if (pomInstructionsList.isEmpty()) {
            return null;
        }

        if (pomInstructionsList.size() == 1) {
            return pomInstructionsList.get(0).getPomXml();
        }
        throw createMultiplePomMatchesException(
            String.format("Found multiple POMs in '%s'", jarPath),
            pomInstructionsList);
    }

    /**
     * Locations keep the list order, which is the order in which the poms were added to the
     * builder.
     */
    private static MultiplePomMatchesException createMultiplePomMatchesException(
        String message, List<PomInstructions> pomInstructionsList) {

        List<String> pomLocations = new ArrayList<>();
        for (PomInstructions pomInstructions : pomInstructionsList) {
            pomLocations.add(pomInstructions.getPomLocation());
        }
        return new MultiplePomMatchesException(message, pomLocations);
    }

    /**
     * Counts every added pom, including those without a maven-bundle-plugin section and therefore
     * without instructions.
     */
    public int getNumberOfParsedPoms() {
        return pomInstructionsList.size();
    }

    @Override
    public String toString() {
        return "PomLookupTable{" +
            "jarPath=" + jarPath +
            ", pomInstructionsList=" + pomInstructionsList +
            '}';
    }

    /**
     * PomInstructions does not override equals, so two tables are equal only if they hold the same
     * PomInstructions instances in the same order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PomLookupTable that = (PomLookupTable) o;
        if (!jarPath.equals(that.jarPath)) {
            return false;
        }
        return pomInstructionsList.equals(that.pomInstructionsList);
    }

    @Override
    public int hashCode() {
        int result = jarPath.hashCode();
        result = 31 * result + pomInstructionsList.hashCode();
        return result;
    }

    public static class Builder {
        private final String jarPath;
        private final List<PomInstructions> pomInstructionsList = new ArrayList<>();
        /**
         * Only read by build(); a group id seen in several poms collects all of them in one list.
         */
        private final Map<String, List<PomInstructions>> groupIdToInstructions = new HashMap<>();

        Builder(String jarPath) {
            this.jarPath = ArgUtils.requireNonNull(jarPath, "jarPath");
        }

        public void addPom(PomXml pomXml, String pomLocation) {
            ArgUtils.requireNonNull(pomXml, "pomXml");
            ArgUtils.requireNonNull(pomLocation, "pomLocation");

            PomInstructions newPomInstructions = new PomInstructions(pomXml, pomLocation);
            // Parsing here fixes the explicit instructions before build() appends group-id
            // instructions behind them.
            newPomInstructions.parse();
            pomInstructionsList.add(newPomInstructions);

            // fall back to the parent group id if the pom defines none itself
            String groupId = pomXml.getGroupId();
            if (groupId == null) {
                groupId = pomXml.getParentGroupId();
            }
            storeGroupIdLinkToPomInstruction(groupId, newPomInstructions);
        }

        public PomLookupTable build() {
            PomLookupTable lookupTable = new PomLookupTable(jarPath);
            lookupTable.pomInstructionsList.addAll(pomInstructionsList);

            // Skipped for a single pom because lookupPom returns that pom unconditionally anyway.
            if (pomInstructionsList.size() > 1) {
                addGroupIdToPomInstructions(lookupTable);
            }

            // The table received its own copy of the list, so clearing lets the builder be reused
            // without emptying the built table.
            groupIdToInstructions.clear();
            pomInstructionsList.clear();
            return lookupTable;
        }

        /**
         * Checks run against the live table, so instructions added earlier in this loop count, and
         * HashMap order matters. Example: if A ("com.x") gets "com.x.*" first,
         * lookupPom("com.x.y") then matches A, so pom B with group "com.x.y" gets no fallback.
         */
        private void addGroupIdToPomInstructions(PomLookupTable lookupTable) {
            for (Map.Entry<String, List<PomInstructions>> groupIdEntry : groupIdToInstructions.entrySet()) {
                String groupId = groupIdEntry.getKey();

                try {
                    // no duplicates in group id list and no pom is found up until now
                    if (groupIdEntry.getValue().size() == 1
                        && lookupTable.lookupPom(groupId) == null) {

                        // Appended after the explicit instructions, and matching stops at the
                        // first hit, so an explicit negation such as "!com.x.internal" still wins.
                        groupIdEntry.getValue().get(0).addInstruction(groupId + PomInstructions.ANY_SUB_PACKAGE_SUFFIX);
                    }
                } catch (MultiplePomMatchesException e) {
                    if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                        CaspLoggerFacade.debug(
                            "Found multiple poms (%d in total) matching group id '%s'.",
                            e.getPomLocations().size(),
                            groupId);
                    }
                }
            }
        }

        /**
         * Poms with neither a group id nor a parent group id never receive a group-id fallback
         * instruction.
         */
        private void storeGroupIdLinkToPomInstruction(String groupId, PomInstructions newPomInstructions) {
            if (groupId == null) {
                if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                    CaspLoggerFacade.debug(
                        "No group id defined in pom.xml file at '%s'",
                        newPomInstructions.getPomLocation());
                }
                return;
            }
            if (groupIdToInstructions.containsKey(groupId)) {
                groupIdToInstructions.get(groupId).add(newPomInstructions);
            } else {
                // A mutable ArrayList is needed because later poms with the same group id are
                // appended to it; a singletonList alone would reject add.
                groupIdToInstructions.put(groupId, new ArrayList<>(Collections.singletonList(newPomInstructions)));
            }
        }
    }
}
