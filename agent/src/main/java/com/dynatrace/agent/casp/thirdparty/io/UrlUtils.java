package com.dynatrace.agent.casp.thirdparty.io;

import static com.dynatrace.agent.DebugFlags.debugLogSoftwareComponentExtractionJava;

import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.casp.thirdparty.wrapper.AgentOptionsWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.UriWrapper;
import com.dynatrace.agent.casp.thirdparty.wrapper.UrlWrapper;
import com.dynatrace.agent.util.ArgUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;

/**
 * URL and URI handling for code source locations: plain files (file:/.../foo.jar), archives nested
 * in archives (jar:file:/.../app.war!/WEB-INF/lib/foo.jar!/), exploded folders and JBoss VFS paths
 * (vfs:/content/app.war/WEB-INF/lib/foo.jar).
 */
public class UrlUtils {

    private static final String JAR_SCHEME = "jar";
    private static final String FILE_SCHEME = "file";
    private static final String JAR_SEPARATOR = "!/";

    /**
     * Parses URLs but never opens a connection, so no stream handler of the application is used.
     */
    private static final URLStreamHandler RESTRICTED_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            throw new IOException("Connections are not allowed for code source locations: " + u);
        }
    };

    private final AgentOptionsWrapper agentOptionsWrapper;

    public UrlUtils(AgentOptionsWrapper agentOptionsWrapper) {
        this.agentOptionsWrapper = ArgUtils.requireNonNull(agentOptionsWrapper, "agentOptionsWrapper");
    }

    /**
     * @return whether the URI points into the JBoss virtual file system
     */
    public boolean isJBossVFSUri(URI uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        // Both scheme spellings are accepted, without regard to case.
        return "vfs".equalsIgnoreCase(uri.getScheme()) || "jboss.vfs".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Cuts a JBoss VFS URI after its innermost archive, e.g. vfs:/content/app.war/WEB-INF/lib/foo.jar/
     * gives vfs:/content/app.war/WEB-INF/lib/foo.jar and vfs:/content/app.war/WEB-INF/classes/ gives
     * vfs:/content/app.war. A URI without an archive segment is returned unchanged.
     */
    public URI getInnerArchiveFromJBossVFSWarArchive(URI vfsUri) {
        ArgUtils.requireNonNull(vfsUri, "vfsUri");
        final String uri = vfsUri.toString();
        int segmentEnd = uri.length();
        // Walks the segments from right to left. For vfs:/content/app.war/WEB-INF/classes/ the
        // segments are "", "classes", "WEB-INF" and then "app.war", which matches. When no '/' is
        // left, segmentStart is 0 and segmentEnd becomes -1, which ends the loop.
        while (segmentEnd > 0) {
            int segmentStart = uri.lastIndexOf('/', segmentEnd - 1) + 1;
            String segment = uri.substring(segmentStart, segmentEnd);
            // Empty segments, from a trailing or doubled '/', are skipped.
            if (segment.length() > 0 && ArchiveExtensions.parseFileExtension(segment) != null) {
                return URI.create(uri.substring(0, segmentEnd));
            }
            segmentEnd = segmentStart - 1;
        }
        return vfsUri;
    }

    /**
     * @param uri e.g. jar:file:/opt/app.war!/WEB-INF/lib/foo.jar!/
     * @return the file URI of the outermost archive (file:/opt/app.war), or the URI itself if it is no jar URI
     * @throws IllegalArgumentException if the jar URI does not hold a valid URI
     */
    public URI getFileFromJarUri(URI uri) {
        ArgUtils.requireNonNull(uri, "uri");
        if (!JAR_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        // The raw form keeps percent escapes, so URI.create can parse the text again. Cutting at
        // the first "!/" keeps the outermost archive: file:/opt/app.war!/WEB-INF/lib/foo.jar!/
        // gives file:/opt/app.war.
        String inner = uri.getRawSchemeSpecificPart();
        int separator = inner.indexOf(JAR_SEPARATOR);
        if (separator >= 0) {
            inner = inner.substring(0, separator);
        }
        return URI.create(inner);
    }

    /**
     * @param uri a file or jar URI
     * @return a jar URL, e.g. jar:file:/opt/lib/foo.jar!/ for file:/opt/lib/foo.jar
     * @throws InvalidUriException if the URI is neither a file nor a jar URI, or not a valid URL
     */
    public URL convertToJarUrl(UriWrapper uri) throws InvalidUriException {
        ArgUtils.requireNonNull(uri, "uri");
        final URL url;
        try {
            // Both failures of the conversion are turned into the one checked InvalidUriException.
            url = uri.toURL();
        } catch (MalformedURLException e) {
            throw new InvalidUriException("URI is not a valid URL", uri.toString(), e);
        } catch (IllegalArgumentException e) {
            throw new InvalidUriException("URI is not absolute", uri.toString(), e);
        }

        try {
            if (JAR_SCHEME.equalsIgnoreCase(url.getProtocol())) {
                // A jar URL is only copied onto the restricted handler, so it can never be opened.
                return createRestrictedURL(url);
            }
            if (FILE_SCHEME.equalsIgnoreCase(url.getProtocol())) {
                // file:/opt/lib/foo.jar becomes jar:file:/opt/lib/foo.jar!/. The null context
                // makes the spec parse on its own.
                return new URL(null, JAR_SCHEME + ":" + url.toExternalForm() + JAR_SEPARATOR, RESTRICTED_HANDLER);
            }
        } catch (MalformedURLException e) {
            throw new InvalidUriException("URI cannot be converted to a jar URL", uri.toString(), e);
        }
        // Reached by every other scheme, e.g. vfs or http.
        throw new InvalidUriException("URI is neither a file nor a jar URI", uri.toString());
    }

    /**
     * Opens the innermost archive of a jar URL: for jar:file:/opt/app.war!/WEB-INF/lib/foo.jar!/ that
     * is foo.jar inside app.war. Path parts that are no archives (like WEB-INF/classes/) belong to the
     * archive that holds them. The caller must close the returned archive.
     *
     * @return the archive, or null if no archive is found or it cannot be read
     */
    public Archive getInnerJar(UrlWrapper jarUrl) {
        ArgUtils.requireNonNull(jarUrl, "jarUrl");
        String url = jarUrl.toString();
        // Strips a leading "jar:" in any case; the length compared is 4.
        if (url.regionMatches(true, 0, JAR_SCHEME + ":", 0, JAR_SCHEME.length() + 1)) {
            url = url.substring(JAR_SCHEME.length() + 1);
        }
        // The limit -1 keeps trailing empty parts. file:/opt/app.war!/WEB-INF/lib/foo.jar!/ splits
        // into "file:/opt/app.war", "WEB-INF/lib/foo.jar" and "". The empty part has no archive
        // extension, so the walk stops there.
        final String[] parts = url.split(JAR_SEPARATOR, -1);

        Archive archive = null;
        try {
            // A part that is not a file URI, or not a valid URI, makes URI.create or new File
            // throw IllegalArgumentException, which is caught below.
            final File file = new File(URI.create(parts[0]));
            if (!file.exists()) {
                if (debugLogSoftwareComponentExtractionJava) {
                    CaspLoggerFacade.debug("No archive found at '%s'.", jarUrl);
                }
                return null;
            }
            archive = file.isDirectory() ? new DirectoryArchive(file) : new JarFileArchive(file);

            for (int i = 1; i < parts.length; i++) {
                // URL parts carry percent escapes while entry names are plain text, so they must
                // be decoded before the lookup.
                String entryName = decode(parts[i]);
                while (entryName.endsWith("/")) {
                    entryName = entryName.substring(0, entryName.length() - 1);
                }
                // The first part that is no archive, e.g. WEB-INF/classes, ends the walk; the
                // archive reached so far is returned.
                if (ArchiveExtensions.parseFileExtension(entryName) == null) {
                    break;
                }
                final Archive innerArchive = archive.getInnerArchive(entryName);
                if (innerArchive == null) {
                    if (debugLogSoftwareComponentExtractionJava) {
                        CaspLoggerFacade.debug("No inner archive '%s' found in '%s'.", entryName, archive.getName());
                    }
                    // Each nested archive closes its enclosing one, so this releases every archive
                    // opened so far.
                    archive.close();
                    return null;
                }
                // From here on, closing archive alone is enough to release the whole chain.
                archive = innerArchive;
            }
            return archive;
        } catch (IllegalArgumentException e) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Location is not a file: '%s'.", jarUrl);
            }
        } catch (IOException e) {
            if (debugLogSoftwareComponentExtractionJava) {
                CaspLoggerFacade.debug(e, "Failed to open archive '%s'.", jarUrl);
            }
        }
        // Reached only after an exception; releases whatever was opened before it.
        closeQuietly(archive);
        return null;
    }

    /**
     * Makes a relative file URL absolute (unless the agent option disables it) and escapes spaces, so
     * that the URL can be turned into a URI.
     */
    public URL fixURL(URL url) throws MalformedURLException {
        ArgUtils.requireNonNull(url, "url");
        URL fixedUrl = url;
        // A relative file URL such as file:lib/foo.jar has the path "lib/foo.jar". It is resolved
        // against the working directory.
        if (FILE_SCHEME.equalsIgnoreCase(url.getProtocol())
                && !url.getPath().startsWith("/")
                && !agentOptionsWrapper.getDisableSoftwareComponentDetectionRelativeUri()) {
            // The path is decoded first so that toURI escapes it only once; otherwise "%20" would
            // turn into "%2520".
            fixedUrl = new File(decode(url.getPath())).getAbsoluteFile().toURI().toURL();
        }
        final String externalForm = fixedUrl.toExternalForm();
        // Spaces are not legal in a URI, so toURI would throw URISyntaxException. Only spaces are
        // escaped here, and only then is the URL moved onto the restricted handler.
        if (externalForm.indexOf(' ') >= 0) {
            fixedUrl = new URL(null, externalForm.replace(" ", "%20"), RESTRICTED_HANDLER);
        }
        return fixedUrl;
    }

    /**
     * Copies a URL into one that can only be parsed, not opened, so that later handling never calls
     * into the application's stream handlers.
     */
    public URL createRestrictedURL(URL url) throws MalformedURLException {
        ArgUtils.requireNonNull(url, "url");
        // The null context parses the external form on its own; the copy cannot open a connection.
        return new URL(null, url.toExternalForm(), RESTRICTED_HANDLER);
    }

    public URI convertToUri(URL url) throws URISyntaxException {
        ArgUtils.requireNonNull(url, "url");
        // Throws URISyntaxException for text that is not a legal URI, such as an unescaped space;
        // fixURL handles spaces beforehand.
        return url.toURI();
    }

    private static String decode(String part) {
        try {
            // URLDecoder turns '+' into a space, so '+' is escaped first to keep it literal:
            // "a+b.jar" stays "a+b.jar". UTF-8 is a required charset, so the fallback is not
            // expected to run.
            return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return part;
        }
    }

    /**
     * Used only on the failure path; a failing close must not replace the null result.
     */
    private static void closeQuietly(Archive archive) {
        if (archive == null) {
            return;
        }
        try {
            archive.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
