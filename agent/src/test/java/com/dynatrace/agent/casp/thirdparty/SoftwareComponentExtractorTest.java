/*
 * Builds real archives on disk while the tests run, defines classes whose code source points into
 * them, and hands each class to one shared extractor. The archives are a jar with a manifest and a
 * pom, a war that holds a nested jar and its own classes, an exploded folder named like a jar, a
 * folder laid out as a war for the JBoss virtual file system, and a file that is not a zip. Each
 * test calls HostCalls.mark() just before extracting, so it reads only the host calls made after
 * that point. reports() keeps only the software-component reports from those calls. Class bytes
 * come from compileClasses, so every test depends on it having run first.
 */
package com.dynatrace.agent.casp.thirdparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.testhost.HostCalls;
import org.jboss.vfs.VFS;
import org.jboss.vfs.protocol.VirtualFileURLStreamHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Classes loaded from jars, a jar nested in a war, the war's own classes and an exploded folder that
 * the test writes itself are each reported once to the host with the evidence of their archive; an
 * unreadable archive reports nothing.
 */
class SoftwareComponentExtractorTest {

    @TempDir
    static Path dir;

    /**
     * All tests share one extractor, so any state it keeps carries from one test into the next;
     * each test uses archive file names of its own.
     */
    private static final SoftwareComponentExtractor extractor = SoftwareComponentExtractor.createInstance();

    /**
     * Writes a one-line source file for each class name and compiles all of them in a single javac
     * run into dir/classes. For example, the last dot of org.acme.lib.Widget splits it into the
     * package org.acme.lib and the name Widget, which gives "package org.acme.lib; public class
     * Widget {}" in src/org/acme/lib/Widget.java.
     */
    @BeforeAll
    static void compileClasses() throws IOException {
        List<String> sources = new ArrayList<>();
        for (String name : new String[]{"org.acme.lib.Widget", "org.acme.lib.Gadget", "org.acme.inner.Part", "org.acme.web.Page", "org.acme.exploded.Thing", "org.acme.broken.Bad"}) {
            Path source = dir.resolve("src").resolve(name.replace('.', '/') + ".java");
            Files.createDirectories(source.getParent());
            int dot = name.lastIndexOf('.');
            Files.write(source, ("package " + name.substring(0, dot) + "; public class " + name.substring(dot + 1) + " {}").getBytes(StandardCharsets.UTF_8));
            sources.add(source.toString());
        }
        // Inserting at index 0 twice, in this order, leaves "-d" first and the output folder
        // second, ahead of the sources, which is the argument order javac needs.
        sources.add(0, dir.resolve("classes").toString());
        sources.add(0, "-d");
        // run returns 0 on success; the null streams make javac use the standard streams, so
        // compile errors appear in the test output.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])));
    }

    @Test
    void reportsEachArchiveOnceWithItsEvidence() throws Exception {
        File jar = dir.resolve("acme-lib-1.2.3.jar").toFile();
        // Both classes sit in this one jar, so the expected count of four reports below only holds
        // if the second class from the same jar adds no report.
        writeArchive(jar, manifest("Acme Lib", "1.2.3"), "META-INF/maven/org.acme/acme-lib/pom.xml", pom("org.acme", "acme-lib", "1.2.3"),
                "org/acme/lib/Widget.class", classBytes("org.acme.lib.Widget"), "org/acme/lib/Gadget.class", classBytes("org.acme.lib.Gadget"));
        File innerJar = dir.resolve("inner-2.0.jar").toFile();
        writeArchive(innerJar, manifest("Inner", "2.0"), "META-INF/maven/org.acme/inner/pom.xml", pom("org.acme", "inner", "2.0"));
        File war = dir.resolve("shop.war").toFile();
        // One war file holds two components: the inner jar's bytes under WEB-INF/lib and Page
        // under WEB-INF/classes.
        writeArchive(war, manifest("Shop", "5.1"), "WEB-INF/lib/inner-2.0.jar", Files.readAllBytes(innerJar.toPath()),
                "WEB-INF/classes/org/acme/web/Page.class", classBytes("org.acme.web.Page"));
        // exploded is dir/exploded-3.0.jar/META-INF, so its parent, the folder named like a jar,
        // is the class path root; it holds the manifest and, below, Thing.class.
        Path exploded = Files.createDirectories(dir.resolve("exploded-3.0.jar").resolve("META-INF"));
        try (FileOutputStream out = new FileOutputStream(exploded.resolve("MANIFEST.MF").toFile())) {
            manifest("Exploded", "3.0").write(out);
        }

        // A null parent keeps lookups off the application class path, so Class.forName finds
        // Widget in the jar and its code source names the jar.
        URLClassLoader jarLoader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null);
        URLClassLoader folderLoader = new URLClassLoader(new URL[]{exploded.getParent().toUri().toURL()}, null);
        // The class file is written after the loader exists; the loader reads the folder only when
        // a class is looked up.
        Files.createDirectories(exploded.resolveSibling("org/acme/exploded"));
        Files.write(exploded.resolveSibling("org/acme/exploded/Thing.class"), classBytes("org.acme.exploded.Thing"));

        int mark = HostCalls.mark();
        extractor.extract(Class.forName("org.acme.lib.Widget", false, jarLoader));
        extractor.extract(Class.forName("org.acme.lib.Gadget", false, jarLoader));
        // define gives the class a code source of a jar URL nested inside the war. Part's bytes
        // are not in the inner jar, so only this location ties Part to the inner jar.
        extractor.extract(define("org.acme.inner.Part", "jar:" + war.toURI() + "!/WEB-INF/lib/inner-2.0.jar!/"));
        extractor.extract(define("org.acme.web.Page", "jar:" + war.toURI() + "!/WEB-INF/classes!/"));
        extractor.extract(Class.forName("org.acme.exploded.Thing", false, folderLoader));
        List<String> reports = reports(mark);

        // Five classes are extracted but four reports are expected, because Widget and Gadget come
        // from one jar; the reports are checked in extraction order.
        assertEquals(4, reports.size(), reports.toString());
        assertReport(reports.get(0), "acme-lib-1.2.3.jar", jar.toURI().toString(), "org.acme", "acme-lib", "1.2.3", "Acme Lib");
        // The nested jar is reported under its own entry name, with its pom's artifact and
        // version, and with a location that ends in the nested path.
        assertReport(reports.get(1), "inner-2.0.jar", "!/WEB-INF/lib/inner-2.0.jar!/", "inner", "2.0");
        // A class under WEB-INF/classes is reported under the war's file name, with the war
        // manifest's title and version.
        assertReport(reports.get(2), "shop.war", "!/WEB-INF/classes!/", "Shop", "5.1");
        // For the exploded folder the location is the folder's file: URL with a trailing slash.
        assertReport(reports.get(3), "exploded-3.0.jar", "file:" + exploded.getParent() + "/", "Exploded", "3.0");
    }

    @Test
    void reportsWarOnJBossVirtualFileSystem() throws Exception {
        // vfsapp.war is a plain directory laid out like a war, with a pom and a manifest; it is
        // not a zip.
        Path war = dir.resolve("vfsapp.war");
        Files.createDirectories(war.resolve("META-INF/maven/org.acme/vfsapp"));
        Files.write(war.resolve("META-INF/maven/org.acme/vfsapp/pom.xml"), pom("org.acme", "vfsapp", "4.0"));
        try (FileOutputStream out = new FileOutputStream(war.resolve("META-INF/MANIFEST.MF").toFile())) {
            manifest("Vfs App", "4.0").write(out);
        }
        // loading the VFS class hands its class loader to the extraction
        extractor.extract(VFS.class);

        int mark = HostCalls.mark();
        // The JVM has no built-in vfs protocol, so the URL is built with the JBoss handler passed
        // explicitly.
        extractor.extract(define("org.acme.web.Page", new URL(null, "vfs:" + war + "/WEB-INF/classes/", new VirtualFileURLStreamHandler())));
        List<String> reports = reports(mark);

        // On failure the message shows every host call since the mark, not only the reports.
        assertEquals(1, reports.size(), HostCalls.since(mark).toString());
        assertReport(reports.get(0), "vfsapp.war", "vfs:" + war + "/WEB-INF/classes/", "org.acme", "vfsapp", "4.0", "Vfs App");
    }

    @Test
    void unreadableArchiveReportsNothing() throws Exception {
        File broken = dir.resolve("broken-1.0.jar").toFile();
        // Any zip reader fails on these bytes.
        Files.write(broken.toPath(), "not a zip file".getBytes(StandardCharsets.UTF_8));

        int mark = HostCalls.mark();
        extractor.extract(define("org.acme.broken.Bad", broken.toURI().toString()));

        // Requires that no host call is made at all, which is stricter than no report.
        assertEquals(0, HostCalls.since(mark).size(), HostCalls.since(mark).toString());
    }

    /**
     * Checks the prefix with the file name, the suffix with the location, and that each evidence
     * string appears anywhere in the report. The order of the evidence is not checked, and a value
     * could also be matched by text in another field.
     */
    private static void assertReport(String report, String fileName, String location, String... evidence) {
        assertTrue(report.startsWith("AgentNative.reportSoftwareComponent(" + fileName + ", ["), report);
        assertTrue(report.endsWith(location + ")"), report);
        for (String value : evidence) {
            assertTrue(report.contains(value), value + " missing in " + report);
        }
    }

    private static List<String> reports(int mark) {
        List<String> reports = new ArrayList<>();
        for (String line : HostCalls.since(mark)) {
            if (line.startsWith("AgentNative.reportSoftwareComponent(")) {
                reports.add(line);
            }
        }
        return reports;
    }

    private static Class<?> define(String name, String location) throws IOException {
        return define(name, new URL(location));
    }

    /**
     * Each call makes a fresh loader with no parent, so the same class name can be defined again
     * in a later test. The protection domain's code source is the only link between the class and
     * the location, and it has no certificates.
     */
    private static Class<?> define(String name, URL location) throws IOException {
        byte[] bytes = classBytes(name);
        ProtectionDomain domain = new ProtectionDomain(new CodeSource(location, (Certificate[]) null), null);
        return new ClassLoader(null) {
            Class<?> define() {
                return defineClass(name, bytes, 0, bytes.length, domain);
            }
        }.define();
    }

    /**
     * Reads the output of compileClasses.
     */
    private static byte[] classBytes(String name) throws IOException {
        return Files.readAllBytes(dir.resolve("classes").resolve(name.replace('.', '/') + ".class"));
    }

    private static Manifest manifest(String title, String version) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        return manifest;
    }

    private static byte[] pom(String groupId, String artifactId, String version) {
        return ("<project><groupId>" + groupId + "</groupId><artifactId>" + artifactId + "</artifactId><version>" + version
                + "</version></project>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The varargs alternate entry name and content bytes. JarOutputStream writes the manifest
     * before these entries. The whole archive is built in memory and then written to the file in
     * one step.
     */
    private static void writeArchive(File file, Manifest manifest, Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new JarEntry((String) namesAndContents[i]));
                out.write((byte[]) namesAndContents[i + 1]);
                out.closeEntry();
            }
        }
        Files.write(file.toPath(), bytes.toByteArray());
    }
}
