/*
 * Shared helpers for version detectors. Two of them scan every matching resource a class loader
 * can see, either jar manifests or Maven pom.properties, and return the version from the first
 * resource that passes a check. The reportDetectedVersion overloads all funnel into the one taking
 * a String edition and an isSupported flag, which logs an info line and records the name, edition
 * and version with the agent. The remaining helpers log warning-level failures tagged with the
 * technology's display name.
 */
package com.dynatrace.agent.introspection.agentcore;

import static com.dynatrace.agent.util.StringUtils.isNullOrEmpty;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Helper utility methods to detect versions
 */
final class TechnologyDetectionIntrospectionUtils {

    /**
     * By using the #getResources API you can discover multiple META-INF/MANIFEST.MF
     * and which one is ours. Usually if you do clazz.getResource("/META-INF/MANIFEST.MF")
     * you only get the first one and this may lead to incorrect results.
     */
    static String getVersionFromManifest(ClassLoader classLoader, ManifestVersionDetectorPredicate detector)
            throws Exception {
        // getResources returns every manifest on the loader's search path, in the loader's order,
        // so the first accepted one wins.
        Enumeration<URL> manifestUrls = classLoader.getResources("META-INF/MANIFEST.MF");
        while (manifestUrls.hasMoreElements()) {
            InputStream is = null;
            try {
                // Each manifest is opened and parsed on its own. An unreadable or malformed one
                // throws into the catch, and the loop moves on to the next URL.
                final URL url = manifestUrls.nextElement();
                is = url.openStream();
                final Manifest manifest = new Manifest(is);
                final Attributes mainAttributes = manifest.getMainAttributes();

                // Once a manifest passes the check the search ends, even if getVersion returns
                // null; that null is returned and later manifests are not tried.
                if (!detector.checkManifest(mainAttributes)) {
                    continue;
                }
                return detector.getVersion(mainAttributes);
            } catch (Exception ignored) {
                // ignored
            } finally {
                // Closing in finally also covers the continue path. An IOException from close
                // itself is not caught and leaves the method through its throws clause.
                if (is != null) {
                    is.close();
                }
            }
        }
        return null;
    }

    /**
     * Reads a version from every META-INF/maven/<groupId>/<artifactId>/pom.properties the loader
     * sees. For example, groupId "com.example" and artifactId "lib" look for
     * META-INF/maven/com.example/lib/pom.properties. Returns null if none qualifies.
     */
    static String readVersionFromMavenPom(
            ClassLoader classLoader,
            String groupId,
            String artifactId)
            throws IOException {
        Enumeration<URL> manifestUrls = classLoader.getResources(
                "META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties");

        while (manifestUrls.hasMoreElements()) {
            InputStream is = null;
            try {
                final URL url = manifestUrls.nextElement();
                is = url.openStream();
                Properties prop = new Properties();
                prop.load(is);

                // The file must have a version key and must repeat the same groupId and
                // artifactId. A missing groupId or artifactId defaults to "", which never equals a
                // non-empty argument, so such a file is skipped.
                if (!prop.containsKey("version")
                        || !groupId.equals(prop.getProperty("groupId", ""))
                        || !artifactId.equals(prop.getProperty("artifactId", ""))) {
                    continue;
                }

                // May return an empty string if the key is present with no value.
                return prop.getProperty("version");
            } catch (Exception ignored) {
                // ignored
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        return null;
    }

    /**
     * Reports with neither version nor edition, which logs just "Detected <name>".
     */
    static void reportDetectedVersion(ProcessGroupTechType processGroupTech) {
        reportDetectedVersion(processGroupTech, null);
    }

    static void reportDetectedVersion(ProcessGroupTechType processGroupTech, String versionString) {
        reportDetectedVersion(processGroupTech, versionString, (String) null);
    }

    /**
     * The enum-edition overloads turn a null edition into a null string. Overloads without
     * isSupported report the technology as supported.
     */
    static void reportDetectedVersion(ProcessGroupTechType processGroupTech, String versionString,
            TechTypeEdition edition) {
        reportDetectedVersion(processGroupTech, versionString, edition, true);
    }

    static void reportDetectedVersion(ProcessGroupTechType processGroupTech, String versionString,
            TechTypeEdition edition, boolean isSupported) {
        reportDetectedVersion(
                processGroupTech, versionString, edition == null ? null : edition.getEditionString(),
                isSupported);
    }

    static void reportDetectedVersion(ProcessGroupTechType processGroupTech, String versionString, String edition) {
        reportDetectedVersion(processGroupTech, versionString, edition, true);
    }

    static void reportDetectedVersion(ProcessGroupTechType processGroupTech, String versionString, String edition,
            boolean isSupported) {
        // A null technology returns before anything is logged or recorded.
        if (processGroupTech == null) {
            return; // nothing to report without a technology
        }
        // There are three message forms. With no version, the edition is left out of the log even
        // when given: RSOCKET with null version and edition "Client" logs "Detected RSocket". With
        // a version but no edition, it logs e.g. "Detected Tomcat version '9.0'". With both, the
        // edition sits between name and version. isSupported false inserts "unsupported " after
        // "Detected ".
        if (isNullOrEmpty(versionString)) {
            Logger.logInfo("agent     ",
                    String.format("Detected %s%s", isSupported ? "" : "unsupported ", processGroupTech.typeString));
        } else if (isNullOrEmpty(edition)) {
            Logger.logInfo("agent     ",
                    String.format("Detected %s%s version '%s'", isSupported ? "" : "unsupported ",
                            processGroupTech.typeString, versionString));
        } else {
            Logger.logInfo("agent     ",
                    String.format("Detected %s%s %s version '%s'", isSupported ? "" : "unsupported ",
                            processGroupTech.typeString,
                            edition,
                            versionString));
        }
        // Runs for every non-null technology, including unsupported ones and those with a null or
        // empty version or edition. The raw edition and version are recorded, not the formatted
        // message.
        Agent.addProcessGroupTech(processGroupTech.typeString, edition, versionString);
    }

    /**
     * processGroupTech must be non-null, since typeString is read without a check. The throwable
     * is handed to the logger with the warning.
     */
    static void logVersionDetectionException(ProcessGroupTechType processGroupTech, Throwable t) {
        Logger.logException(Logger.LogLevel.WARNING, "agent     ",
                String.format("Failed to detect %s version", processGroupTech.typeString),
                t);
    }

    /**
     * Same as the two-argument form, with additionalInfo appended after " - " in the message.
     */
    static void logVersionDetectionException(ProcessGroupTechType processGroupTech, Throwable t,
            String additionalInfo) {
        Logger.logException(Logger.LogLevel.WARNING, "agent     ",
                String.format("Failed to detect %s version - %s", processGroupTech.typeString, additionalInfo),
                t);
    }

    /**
     * Logs the failure without a throwable, for cases where detection ran but found no version.
     */
    static void logVersionDetectionFailed(ProcessGroupTechType processGroupTech) {
        Logger.log(Logger.LogLevel.WARNING, "agent     ",
                String.format("Failed to detect %s version", processGroupTech.typeString));
    }

    /**
     * The description is appended after " - ", e.g. "Failed to detect OkHttp Http Client version -
     * no version information found in class 'X'".
     */
    static void logVersionDetectionFailed(ProcessGroupTechType processGroupTech, String additionalInfoDescription) {
        Logger.log(Logger.LogLevel.WARNING, "agent     ", String.format("Failed to detect %s version - %s",
                processGroupTech.typeString, additionalInfoDescription));
    }
}
