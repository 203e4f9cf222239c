/*
 * Decides whether a class is left out of classification. Primitives and arrays always are, as are
 * classes whose full name is in a small exact-name set. So are classes whose package, or any
 * enclosing package, appears in a built-in list of JDK, JVM-vendor and agent packages or in a list
 * parsed from an agent option. The option is parsed once in the constructor, and a parse failure
 * falls back to an empty list so only the built-in rules apply. isIgnoredClass is the single
 * public check and stops at the first rule that matches.
 */
package com.dynatrace.agent.casp.thirdparty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.options.ExcludedPackagesParser;
import com.dynatrace.agent.casp.thirdparty.wrapper.AgentOptionsWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ComponentClassifier {
    /**
     * Matched only against name prefixes that end in a dot, so every entry needs its trailing dot
     * and a match covers whole package segments: "java." catches java.util.List but not
     * javafx.Foo, whose first prefix is "javafx.". Subpackages are covered too, since
     * com.sun.org.apache.X hits at "com.sun.org.". Lookup is case-sensitive, so entries must keep
     * the exact capitalisation used in class names.
     */
    protected static final Set<String> IGNORED_PACKAGES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(

                    "java.",
                    "javax.",

                    "jakarta.",
                    "jdk.",
                    "sun.",
                    "com.oracle.net.",
                    "com.oracle.nio.",
                    "com.oracle.security.",
                    "com.oracle.util.",
                    "com.oracle.webservices.",
                    "com.oracle.xmlns.",
                    "com.sun.accessibility.",
                    "com.sun.activation.",
                    "com.sun.awt.",
                    "com.sun.beans.",
                    "com.sun.corba.",
                    "com.sun.crypto.provider.",
                    "com.sun.demo.",
                    "com.sun.image.",
                    "com.sun.imageio.",
                    "com.sun.istack.",
                    "com.sun.java.",
                    "com.sun.java_cup.",
                    "com.sun.jdi.",
                    "com.sun.jmx.",
                    "com.sun.jndi.",
                    "com.sun.management.",
                    "com.sun.media.",
                    "com.sun.naming.",
                    "com.sun.net.",
                    "com.sun.nio.",
                    "com.sun.org.",
                    "com.sun.proxy.",
                    "com.sun.rmi.",
                    "com.sun.rowset.",
                    "com.sun.security.",
                    "com.sun.source.",
                    "com.sun.swing.",
                    "com.sun.tools.",
                    "com.sun.tracing.",
                    "com.sun.xml.",
                    "org.ietf.jgss.",
                    "org.jcp.xml.",
                    "org.omg.CORBA.",
                    "org.omg.CORBA_2_3.",
                    "org.omg.CosNaming.",
                    "org.omg.Dynamic.",
                    "org.omg.DynamicAny.",
                    "org.omg.IOP.",
                    "org.omg.Messaging.",
                    "org.omg.PortableInterceptor.",
                    "org.omg.PortableServer.",
                    "org.omg.SendingContext.",
                    "org.omg.stub.",
                    "org.w3c.dom.",
                    "org.xml.sax.",
                    "com.oracle.graal.",
                    "com.oracle.graalvm.",
                    "com.oracle.truffle.",
                    "org.graalvm.",

                    //Others
                    //jrockit
                    "jrockit.",
                    "oracle.jrockit.",

                    //IBM
                    "com.ibm.admincache.",
                    "com.ibm.cds.",
                    "com.ibm.Compiler.Internal.",
                    "com.ibm.crypto.",
                    "com.ibm.cuda.",
                    "com.ibm.dataaccess.",
                    "com.ibm.dtfj.",
                    "com.ibm.gpu.",
                    "com.ibm.j9ddr.",
                    "com.ibm.java.diagnostics.utils.",
                    "com.ibm.java.lang.management.internal.",
                    "com.ibm.jit.",
                    "com.ibm.jvm.",
                    "com.ibm.jsse2.",
                    "com.ibm.lang.management.",
                    "com.ibm.le.conditionhandling.",
                    "com.ibm.misc.",
                    "com.ibm.net.ssl.www2.protocol.https.",
                    "com.ibm.nio.ch.",
                    "com.ibm.oti.",
                    "com.ibm.security.auth.",
                    "com.ibm.security.bootstrap.",
                    "com.ibm.security.capi.",
                    "com.ibm.security.cert.",
                    "com.ibm.security.certclient.",
                    "com.ibm.security.cmp.",
                    "com.ibm.security.cmputil.",
                    "com.ibm.security.cmskeystore.",
                    "com.ibm.security.crmf.",
                    "com.ibm.security.ec.",
                    "com.ibm.security.jgss.",
                    "com.ibm.security.keystoreski.",
                    "com.ibm.security.keystoreutil.",
                    "com.ibm.security.krb5.",
                    "com.ibm.security.ntlm.",
                    "com.ibm.security.pkcs1.",
                    "com.ibm.security.pkcs10.",
                    "com.ibm.security.pkcs12.",
                    "com.ibm.security.pkcs5.",
                    "com.ibm.security.pkcs7.",
                    "com.ibm.security.pkcs8.",
                    "com.ibm.security.pkcs9.",
                    "com.ibm.security.pkcsutil.",
                    "com.ibm.security.rfc5915.",
                    "com.ibm.security.sasl.",
                    "com.ibm.security.sequence.",
                    "com.ibm.security.smime.",
                    "com.ibm.security.tools.",
                    "com.ibm.security.util.",
                    "com.ibm.security.validator.",
                    "com.ibm.security.x509.",
                    "com.ibm.sharedclasses.spi.",
                    "com.ibm.tenant.",
                    "com.ibm.tools.attach.",
                    "com.ibm.virtualization.management.",
                    "com.ibm.xml.crypto.",
                    "com.ibm.xml.enc.",
                    "com.ibm.xml.xlxp.api.stax.",
                    "com.ibm.xml.xlxp.api.util.",
                    "com.ibm.xtq.",

                    //Eclipse / OpenJ9
                    "openj9.",
                    "org.apache.harmony.",

                    "netscape.javascript.", //Netscape
                    "bea.jmapi.",           //BEA
                    "com.bea.jvm.",         //BEA
                    "com.bea.jrockit.",     //BEA
                    "com.sap.jvm.",         //SAP
                    "com.sap.print.",       //SAP
                    "com.sap.vmc.",         //SAP
                    "com.hitachi.software.ejb.application.prf.",  //Hitachi
                    "com.hitachi.software.javaee.util.prf.",      //Hitachi
                    "JP.co.Hitachi.soft.jvm.",                    //Hitachi
                    "org.GNOME.Accessibility.",
                    "org.GNOME.Bonobo.",

                    // Alibaba JDK
                    "com.alibaba.jvm.gc.",
                    "com.alibaba.jwarmup.",
                    "com.alibaba.management.",
                    "com.alibaba.rcm.",
                    "com.alibaba.rcm.internal.",
                    "com.alibaba.tenant.",

                    // Agent
                    "com.dynatrace.agent.",
                    "com.dynatrace.oneagent."
            )
    ));

    /**
     * Compared with the whole result of getName(), with no prefix logic, so an entry without a
     * package, such as NoPermissionsInvoker, matches only a class of that name in the default
     * package.
     */
    private static final Set<String> IGNORED_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(
                    Arrays.asList(
                            "org.graalvm.word.WordBase",
                            "NoPermissionsInvoker"
                    ))
            );

    /**
     * The one character searched for when cutting the class name into package prefixes.
     */
    private static final String PACKAGE_SEPARATOR = ".";

    private final AgentOptionsWrapper agentOptionsWrapper;
    private final ExcludedPackagesParser excludedPackagesParser;
    /**
     * Filled once from the agent option and only read afterwards; as with the built-in list, an
     * entry matches only if it ends with the dot that each tested prefix carries.
     */
    private final Set<String> optionallyExcludedPackages;

    public ComponentClassifier(AgentOptionsWrapper agentOptionsWrapper, ExcludedPackagesParser excludedPackagesParser) {
        this.agentOptionsWrapper = ArgUtils.requireNonNull(agentOptionsWrapper, "agentOptionsWrapper");
        this.excludedPackagesParser = ArgUtils.requireNonNull(excludedPackagesParser, "excludedPackagesParser");

        // Runs after both fields above are set, since the helper reads them; the option is not
        // read again later, so a changed option needs a new instance.
        this.optionallyExcludedPackages = getOptionallyExcludedPackagesFromAgentOption();
    }

    public boolean isIgnoredClass(ClassWrapper clazz) {
        ArgUtils.requireNonNull(clazz, "clazz");

        // Checked by flag, since a primitive name such as int has no dot and would pass both name
        // checks without being ignored.
        if (clazz.isPrimitive()) {
            return true;
        }
        // Needed because an array's getName() looks like [Ljava.lang.String;, whose prefixes
        // "[Ljava." and "[Ljava.lang." match no entry, so arrays of JDK types would otherwise not
        // be ignored.
        if (clazz.isArray()) {
            return true;
        }
        // The cheap exact-name lookup runs first, and the prefix walk runs only when it misses.
        return isCriticalClass(clazz) || doesClassNameStartWithIgnoredPackagePrefix(clazz);
    }

    private static boolean isCriticalClass(ClassWrapper clazz) {
        String className = clazz.getName();
        return IGNORED_CLASSES.contains(className);
    }

    /**
     * Compares each package prefix of the class name, including the trailing PACKAGE_SEPARATOR (.), against the
     * ignored and optionally excluded packages. That's why the entries of IGNORED_PACKAGES end with the separator.
     */
    private boolean doesClassNameStartWithIgnoredPackagePrefix(ClassWrapper clazz) {
        // Example: in org.omg.CORBA.ORB the dots sit at 3, 7 and 13, giving the prefixes "org.",
        // "org.omg." and "org.omg.CORBA."; the first two miss and the third is in
        // IGNORED_PACKAGES, so the walk returns true. A name with no dot gets -1 at once and
        // returns false.
        String className = clazz.getName();

        int currentIndex = 0;
        int indexOfPackageSeparator = StringUtils.indexOfAny(className, currentIndex,
                PACKAGE_SEPARATOR);
        while (indexOfPackageSeparator != -1) {
            String packagePrefix = className.substring(0, indexOfPackageSeparator + 1);

            if (IGNORED_PACKAGES.contains(packagePrefix)) {
                return true;
            }

            // The user list is tested at every prefix length too, so excluding "com.example." also
            // covers com.example.util.X.
            if (optionallyExcludedPackages.contains(packagePrefix)) {
                return true;
            }

            // The search resumes just past the dot found, so each prefix is one segment longer
            // than the last until no dot remains.
            currentIndex = indexOfPackageSeparator + 1;
            indexOfPackageSeparator = StringUtils.indexOfAny(className, currentIndex, PACKAGE_SEPARATOR);
        }
        return false;
    }

    /**
     * Only IllegalArgumentException is caught; any other failure from reading the option or from
     * the parser escapes the constructor.
     */
    private Set<String> getOptionallyExcludedPackagesFromAgentOption() {
        String excludedPackagesOption = this.agentOptionsWrapper.getSoftwareComponentExtractionExcludedPackages();
        try {
            return this.excludedPackagesParser.fromString(excludedPackagesOption);
        } catch (IllegalArgumentException exception) {
            if (DebugFlags.debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(
                        exception,
                        "Failed to parse agent option `optionSoftwareComponentExtractionExcludedPackagesJava`");
            }
            // A fresh mutable set, so a bad option disables only the user exclusions while the
            // built-in rules keep working; the debug log above appears only when the debug flag is
            // on.
            return new HashSet<>();
        }
    }
}
