package com.dynatrace.agent.casp.thirdparty.pom;

import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Values read from one parsed pom.xml element. Every field is resolved once in the constructor, so
 * instances are immutable snapshots of the document.
 */
public class PomXml {
    private static final String ARTIFACT_ID = "artifactId";
    private static final String BUILD = "build";
    private static final String CONFIGURATION = "configuration";
    private static final String EXECUTIONS = "executions";
    private static final String EXECUTION = "execution";
    private static final String EXPORT_PACKAGE = "Export-Package";
    private static final String GROUP_ID = "groupId";
    private static final String INSTRUCTIONS = "instructions";
    private static final String NAME = "name";
    private static final String ORGANIZATION = "organization";
    private static final String PARENT = "parent";
    private static final String PLUGIN = "plugin";
    private static final String PLUGINS = "plugins";
    private static final String PRIVATE_PACKAGE = "Private-Package";
    private static final String PROJECT = "project";
    private static final String PROPERTIES = "properties";
    private static final String URL = "url";
    private static final String VERSION = "version";

    private static final List<String> ARTIFACT_ID_PATH
        = Arrays.asList(PROJECT, ARTIFACT_ID);
    private static final List<String> GROUP_ID_PATH = Arrays.asList(PROJECT, GROUP_ID);
    private static final List<String> NAME_PATH = Arrays.asList(PROJECT, NAME);
    private static final List<String> ORGANIZATION_NAME_PATH
        = Arrays.asList(PROJECT, ORGANIZATION, NAME);
    private static final List<String> ORGANIZATION_URL_PATH
        = Arrays.asList(PROJECT, ORGANIZATION, URL);
    private static final List<String> PARENT_ARTIFACT_ID_PATH
        = Arrays.asList(PROJECT, PARENT, ARTIFACT_ID);
    private static final List<String> PARENT_GROUP_ID_PATH
        = Arrays.asList(PROJECT, PARENT, GROUP_ID);
    private static final List<String> PARENT_VERSION_PATH
        = Arrays.asList(PROJECT, PARENT, VERSION);
    private static final List<String> PROPERTIES_PATH
        = Arrays.asList(PROJECT, PROPERTIES);
    private static final List<String> URL_PATH = Arrays.asList(PROJECT, URL);
    private static final List<String> VERSION_PATH = Arrays.asList(PROJECT, VERSION);

    private static final List<String> PLUGINS_PATH = Arrays.asList(PROJECT, BUILD, PLUGINS);
    private static final List<String> PLUGIN_ARTIFACT_ID_SUB_PATH
        = Arrays.asList(PLUGIN, ARTIFACT_ID);
    private static final List<String> PLUGIN_EXECUTIONS_SUB_PATH
        = Arrays.asList(PLUGIN, EXECUTIONS);
    private static final List<String> PLUGIN_EXPORT_PACKAGE_SUB_PATH
        = Arrays.asList(PLUGIN, CONFIGURATION, INSTRUCTIONS, EXPORT_PACKAGE);
    private static final List<String> PLUGIN_PRIVATE_PACKAGE_SUB_PATH
        = Arrays.asList(PLUGIN, CONFIGURATION, INSTRUCTIONS, PRIVATE_PACKAGE);
    private static final List<String> EXECUTION_EXPORT_PACKAGE_SUB_PATH
        = Arrays.asList(EXECUTION, CONFIGURATION, INSTRUCTIONS, EXPORT_PACKAGE);
    private static final List<String> EXECUTION_PRIVATE_PACKAGE_SUB_PATH
        = Arrays.asList(EXECUTION, CONFIGURATION, INSTRUCTIONS, PRIVATE_PACKAGE);

    private static final String PROPERTY_NAME_PREFIX = "${";
    private static final String PROPERTY_NAME_POSTFIX = "}";
    private static final char PROPERTY_SEPARATOR = '.';

    private static final String MAVEN_BUNDLE_PLUGIN_ARTIFACT_ID = "maven-bundle-plugin";


    private final String groupId;
    private final String artifactId;
    private final String versionValue;
    private final String urlValue;
    private final String nameValue;

    private final String parentGroupId;
    private final String parentArtifactId;
    private final String parentVersion;

    private final String organizationUrl;
    private final String organizationName;

    private final MavenBundlePlugin mavenBundlePlugin;


    /**
     * Expects the root element of the pom, since every path starts at "project". Any value that is
     * absent stays null, and no defaults are inherited from the parent pom.
     */
    PomXml(XMLElement xmlElement) {
        ArgUtils.requireNonNull(xmlElement, "xmlElement");

        groupId = getContentAndResolveProperties(xmlElement, xmlElement, GROUP_ID_PATH);
        artifactId = getContentAndResolveProperties(xmlElement, xmlElement, ARTIFACT_ID_PATH);
        versionValue = getContentAndResolveProperties(xmlElement, xmlElement, VERSION_PATH);
        urlValue = getContentAndResolveProperties(xmlElement, xmlElement, URL_PATH);
        nameValue = getContentAndResolveProperties(xmlElement, xmlElement, NAME_PATH);

        parentGroupId = getContentAndResolveProperties(xmlElement, xmlElement, PARENT_GROUP_ID_PATH);
        parentArtifactId = getContentAndResolveProperties(xmlElement, xmlElement, PARENT_ARTIFACT_ID_PATH);
        parentVersion = getContentAndResolveProperties(xmlElement, xmlElement, PARENT_VERSION_PATH);

        organizationUrl = getContentAndResolveProperties(xmlElement, xmlElement, ORGANIZATION_URL_PATH);
        organizationName = getContentAndResolveProperties(xmlElement, xmlElement, ORGANIZATION_NAME_PATH);

        // Null when the pom has no maven-bundle-plugin entry, or when that entry carries neither
        // Export-Package nor Private-Package.
        mavenBundlePlugin = getMavenBundlePluginFromXmlElement(xmlElement);
    }


    /**
     * Get the group id which is defined in the pom.xml.
     * Note: There is no guarantee that this group id will be defined in all pom.xml files!
     *
     * @return the group id if present in the pom.xml, null otherwise
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Get the artifact id which is defined in the pom.xml.
     * Note: There is no guarantee that this artifact id will be defined in all pom.xml files!
     *
     * @return the artifact id if present in the pom.xml, null otherwise
     */
    public String getArtifactId() {
        return artifactId;
    }

    /**
     * Get the version of the software component which is defined in the pom.xml.
     * Note: There is no guarantee that this version will be defined in all pom.xml files!
     *
     * @return the version if present in the pom.xml, null otherwise
     */
    public String getVersion() {
        return versionValue;
    }

    /**
     * Get the project URL which is defined in the pom.xml.
     * Note: There is no guarantee that this URL will be defined in all pom.xml files!
     *
     * @return the URL if present in the pom.xml, null otherwise
     */
    public String getUrl() {
        return urlValue;
    }

    /**
     * Get the name of the software component which is defined in the pom.xml.
     * Note: There is no guarantee that this name will be defined in all pom.xml files!
     *
     * @return the name if present in the pom.xml, null otherwise
     */
    public String getName() {
        return nameValue;
    }

    /**
     * Get the parent group id which is defined in the pom.xml.
     * Note: There is no guarantee that this parent group id will be defined in all pom.xml files!
     *
     * @return the parent group id if present in the pom.xml, null otherwise
     */
    public String getParentGroupId() {
        return parentGroupId;
    }

    /**
     * Get the parent artifact id which is defined in the pom.xml.
     * Note: There is no guarantee that this parent artifact id will be defined in all pom.xml files!
     *
     * @return the parent artifact id if present in the pom.xml, null otherwise
     */
    public String getParentArtifactId() {
        return parentArtifactId;
    }

    /**
     * Get the parent version which is defined in the pom.xml.
     * Note: There is no guarantee that this parent version will be defined in all pom.xml files!
     *
     * @return the parent version if present in the pom.xml, null otherwise
     */
    public String getParentVersion() {
        return parentVersion;
    }

    /**
     * Get the URL of the software component owner which is defined in the pom.xml.
     * Note: There is no guarantee that this URL of the software component owner will be defined in all pom.xml files!
     *
     * @return the URL of the owner if present in the pom.xml, null otherwise
     */
    public String getOrganizationUrl() {
        return organizationUrl;
    }

    /**
     * Get the name of the software component owner which is defined in the pom.xml.
     * Note: There is no guarantee that this name of the software component owner will be defined in all pom.xml files!
     *
     * @return the name of the software component owner if present in the pom.xml, null otherwise
     */
    public String getOrganizationName() {
        return organizationName;
    }

    public MavenBundlePlugin getMavenBundlePlugin() {
        return mavenBundlePlugin;
    }

    /**
     * Only the first plugin whose artifactId resolves to maven-bundle-plugin is used, and later
     * declarations are ignored. Plugin-level instructions win, and execution-level ones are only
     * consulted when the plugin-level configuration yields nothing.
     */
    private static MavenBundlePlugin getMavenBundlePluginFromXmlElement(XMLElement xmlElement) {
        XMLElement pluginsElement = xmlElement.getElementByNamePath(PLUGINS_PATH);

        if (pluginsElement == null) {
            return null;
        }

        List<XMLElement> plugins = pluginsElement.getChildren();
        for (XMLElement plugin : plugins) {
            // The artifactId is read relative to the plugin element but resolved against the whole
            // pom, so "${...}" references to project properties still work.
            String artifactId = getContentAndResolveProperties(plugin, xmlElement, PLUGIN_ARTIFACT_ID_SUB_PATH);
            if (MAVEN_BUNDLE_PLUGIN_ARTIFACT_ID.equals(artifactId)) {
                MavenBundlePlugin mavenBundlePlugin = getBundleDataFromPlugin(artifactId, plugin, xmlElement);
                return mavenBundlePlugin != null ?
                    mavenBundlePlugin :
                    getBundleDataFromPluginExecution(artifactId, plugin, xmlElement);
            }
        }

        return null;
    }

    private static MavenBundlePlugin getBundleDataFromPlugin(
        String artifactId,
        XMLElement pluginElement,
        XMLElement pomElement) {

        return getBundleData(
            artifactId,
            pluginElement,
            pomElement,
            PLUGIN_EXPORT_PACKAGE_SUB_PATH,
            PLUGIN_PRIVATE_PACKAGE_SUB_PATH);
    }

    /**
     * Returns the first execution that defines Export-Package or Private-Package, in document
     * order. Executions without either are skipped.
     */
    private static MavenBundlePlugin getBundleDataFromPluginExecution(
        String artifactId,
        XMLElement pluginElement,
        XMLElement pomElement) {

        XMLElement executionsElement = pluginElement.getElementByNamePath(PLUGIN_EXECUTIONS_SUB_PATH);
        if (executionsElement == null) {
            return null;
        }
        List<XMLElement> executions = executionsElement.getChildren();
        for (XMLElement execution : executions) {
            MavenBundlePlugin mavenBundlePlugin = getBundleData(
                artifactId,
                execution,
                pomElement,
                EXECUTION_EXPORT_PACKAGE_SUB_PATH,
                EXECUTION_PRIVATE_PACKAGE_SUB_PATH);
            if (mavenBundlePlugin != null) {
                return mavenBundlePlugin;
            }
        }

        return null;
    }

    private static MavenBundlePlugin getBundleData(
        String artifactId,
        XMLElement pluginElement,
        XMLElement pomElement,
        List<String> exportPackagePath,
        List<String> privatePackagePath) {

        String exportPackage = getContentAndResolveProperties(pluginElement, pomElement, exportPackagePath);
        String privatePackage = getContentAndResolveProperties(pluginElement, pomElement, privatePackagePath);
        // An entry with neither tag is treated as no bundle data at all. That lets the caller fall
        // through to the executions.
        if (exportPackage == null && privatePackage == null) {
            return null;
        }
        return new MavenBundlePlugin(artifactId, exportPackage, privatePackage);
    }

    /**
     * Content is looked up under xmlElement but property references are resolved against
     * pomElement. These differ for plugin and execution sub-paths.
     */
    private static String getContentAndResolveProperties(
        XMLElement xmlElement, XMLElement pomElement, List<String> pathToContent) {

        String value = xmlElement.getContentByNamePath(pathToContent);
        if (value == null) {
            return null;
        }
        return resolvePropertyReferences(value, pomElement);
    }

    /**
     * Looks first in project/properties/<name>. Otherwise the dotted name is used as an element
     * path; for example "project.version" becomes project, version.
     */
    private static String getPropertyValue(String propertyName, XMLElement xmlElement) {
        if (StringUtils.isNullOrEmpty(propertyName)) {
            return null;
        }

        List<String> propertyPath = new LinkedList<>(PROPERTIES_PATH);
        propertyPath.add(propertyName);
        String value = xmlElement.getContentByNamePath(propertyPath);
        if (value != null) {
            return value;
        }

        // A name without a separator becomes a one-element path, which only matches when the root
        // element itself has that name.
        List<String> path = Arrays.asList(StringUtils.split(propertyName, PROPERTY_SEPARATOR));
        return xmlElement.getContentByNamePath(path);
    }

    /**
     * Replaces each "${name}" whose value can be found and leaves unknown references untouched.
     * Values are substituted once and not rescanned, so a value that itself contains "${...}"
     * stays literal.
     */
    private static String resolvePropertyReferences(String content, XMLElement xmlElement) {
        String result = content;

        int currentSearchIndex = 0;
        int propertyReferenceStartIndex;

        // Indices are taken from the unmodified content, while replacements go into result. That
        // keeps the scan positions valid even though replacements change the length.
        while ((propertyReferenceStartIndex
            = StringUtils.indexOfAny(content, currentSearchIndex, PROPERTY_NAME_PREFIX)) != -1) {

            int propertyReferenceEndIndex
                = StringUtils.indexOfAny(content, propertyReferenceStartIndex, PROPERTY_NAME_POSTFIX);

            if (propertyReferenceEndIndex == -1) {
                // An opening "${" without a closing brace ends resolution, and the rest of the
                // text is kept as is.
                break;
            }

            String propertyName = content.substring(
                propertyReferenceStartIndex + PROPERTY_NAME_PREFIX.length(),
                propertyReferenceEndIndex);
            String propertyReference = PROPERTY_NAME_PREFIX + propertyName + PROPERTY_NAME_POSTFIX;
            String propertyValue = getPropertyValue(propertyName, xmlElement);

            if (propertyValue != null) {
                // Replaces every occurrence of the same reference at once. Later occurrences are
                // then already gone from result, and looking them up again is harmless.
                result = StringUtils.replace(result, propertyReference, propertyValue);
            }

            currentSearchIndex = propertyReferenceEndIndex;
        }

        return result;
    }
}
