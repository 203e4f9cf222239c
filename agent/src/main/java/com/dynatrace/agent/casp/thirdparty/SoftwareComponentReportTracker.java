package com.dynatrace.agent.casp.thirdparty;

import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The SoftwareComponentReportTracker helps to identify each software component, that was already reported for their loaded classes.
 * The fact that two classes have the same codesource logically indicates that they belong to the same library.
 */
class SoftwareComponentReportTracker {
    private final Set<Integer> reportedSoftwareComponents = new HashSet<>();

    /**
     * Returns <code>true</code> the first time a software component with there corresponding {@link CodeSource} and a classes package is given to the method.
     * Following calls with the same parameters will return <code>false</code>.
     *
     * @param codeSource the {@link CodeSource} of the given <code>classPackage</code>.
     * @param classPackage any classes package.
     * @return Returns <code>true</code> the first time a software component with a given {@link CodeSource} is given to the method, otherwise <code>false</code>.
     */
    boolean firstSeen(CodeSource codeSource, Package classPackage) {
        // Without both values no key can be built, so the component is treated as new and reported
        // every time.
        if (codeSource == null || classPackage == null) {
            // without code source or package no key can be built
            return true;
        }

        final Integer key;
        try {
            key = generateKey(codeSource, classPackage);
        } catch (NullPointerException e) {
            // A NullPointerException while building the key is also treated as first sighting.
            return true;
        }
        if (reportedSoftwareComponents.contains(key)) {
            return false;
        }

        reportedSoftwareComponents.add(key);
        return true;
    }

    /**
     * Combines the code source and the package name into a single key.
     */
    private static int generateKey(CodeSource codeSource, Package classPackage) {
        // The key is only a hash, so two distinct combinations with the same hash are treated as
        // the same component and the second is not reported.
        return Arrays.hashCode(new Object[]{codeSource, classPackage.getName()});
    }
}
