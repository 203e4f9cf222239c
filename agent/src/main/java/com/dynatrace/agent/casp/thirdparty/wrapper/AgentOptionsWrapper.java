/*
 * Exposes agent option values through instance methods that read static AgentOptions fields. The
 * JBoss VFS extraction flag counts as enabled only while no unsupported JBoss version has been
 * detected. Once that detection is seen, it is latched in an instance field and logged once per
 * instance.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospection;

public class AgentOptionsWrapper {

    public String getSoftwareComponentExtractionExcludedPackages() {
        return AgentOptions.optionSoftwareComponentExtractionExcludedPackagesJava;
    }

    public boolean getDisableSoftwareComponentDetectionRelativeUri() {
        return AgentOptions.optionDisableSoftwareComponentDetectionRelativeUriJava;
    }


    public boolean getEnableJBossVfsFileSoftwareComponentExtractionJava() {
        // The && short-circuits, so JBoss detection is queried only when the option itself is
        // switched on.
        return AgentOptions.optionEnableJBossVfsFileSoftwareComponentExtractionJava && !wasUnsupportedJBossDetected();
    }

    private boolean wasUnsupportedJBossDetected = false;

    public boolean wasUnsupportedJBossDetected() {
        if (! wasUnsupportedJBossDetected && TechnologyDetectionIntrospection.wasJBoss6Detected()) {
            wasUnsupportedJBossDetected = true;
            Logger.logInfo("casp      ", "Ignoring AgentOption \"optionEnableJBossVfsFileSoftwareComponentExtractionJava\", "
                    + "unsupported JBoss version was detected.");
        }
        return wasUnsupportedJBossDetected;
    }
}
