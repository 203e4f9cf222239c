/*
 * Offers every entry of a class path string to three delegate detectors in turn. Each delegate is
 * one-shot, so once a delegate accepts an entry, it ignores the entries that follow.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * This detector splits a class path string into its entries and delegates version detection to other detectors.
 */
public class ClassPathBasedTechnologyDetection extends BaseVersionDetector<String> {

    /**
     * Read-only after construction; it holds the WebSphere Liberty, Open Liberty and Scala
     * detectors in that order.
     */
    private final Collection<BaseVersionDetector<String>> detectors;

    public ClassPathBasedTechnologyDetection() {
        Collection<BaseVersionDetector<String>> list = new ArrayList<BaseVersionDetector<String>>();

        list.add(new WebsphereLibertyVersionDetection());
        list.add(new OpenLibertyVersionDetection());
        list.add(new ScalaVersionDetection());

        detectors = Collections.unmodifiableCollection(list);
    }

    @Override
    boolean matches(String classPathProperty) {
        // A null or empty class path does no work and leaves this detector able to run again.
        return !StringUtils.isNullOrEmpty(classPathProperty);
    }

    @Override
    protected void performDetectionInternal(String systemPropertyClassPath) throws Throwable {
        // Splits on the platform separator, ':' on Unix and ';' on Windows. For example,
        // "a.jar:b.jar" gives two entries, and each is passed to all three detectors.
        for (String classPathEntry : systemPropertyClassPath.split(File.pathSeparator)) {
            for (BaseVersionDetector<String> detector : detectors) {
                detector.performDetection(classPathEntry);
            }
        }
    }

    @Override
    protected ProcessGroupTechType getProcessGroupTechType() {
        // No tech type of its own; only the delegates report versions.
        return null;
    }
}
