/*
 * Decides whether an SDK of the given version can be served by this agent and, if so, returns a
 * new internal API object, otherwise null. Each distinct version string is logged and registered
 * as a process-group technology only once.
 */
package com.dynatrace.oneagent.sdk.impl;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.sdk.Sdk2AgentInternalApiImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class SDKInstanceProvider {
    private static final Set<String> reportedVersions = Collections.synchronizedSet(new HashSet<>());

    static Object create(int sdkMajorVersion, int sdkMinorVersion, int sdkPatchVersion) {
        // Only major version 1 with minor 0 to 9 counts, and the patch is ignored: 1.9.4 is
        // compatible, while 1.10.0 and 2.0.0 are not.
        boolean isCompatible = sdkMajorVersion == 1 && sdkMinorVersion <= 9;
        String version = sdkMajorVersion + "." + sdkMinorVersion + "." + sdkPatchVersion;
        boolean alreadyReportedVersion = !reportedVersions.add(version);

        // Call Logger.logInfo only first time
        if (!alreadyReportedVersion) {
            Logger.logInfo("sdk       ", "found OneAgentSdk: " + version + ", compatible with agent: " + isCompatible);
            Agent.addProcessGroupTech("OneAgent SDK", "Java", version);
        }

        if (isCompatible) {
            return new Sdk2AgentInternalApiImpl();
        }
        return null;
    }
}
