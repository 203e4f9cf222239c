/*
 * Treats an entry stored inside another archive as an archive, reading it sequentially through a
 * JarInputStream built on a stream from the EntryOpener. Every method opens a fresh stream and
 * closes it before returning; the opener is the only state kept between calls. A deeper level
 * wraps this one: its opener reopens this archive and skips forward to the entry. As a result,
 * each access at depth n re-reads every enclosing level from its start. Closing any level closes
 * the enclosing chain up to the outermost archive.
 */
package com.dynatrace.agent.casp.thirdparty.io;

import com.dynatrace.agent.util.ArgUtils;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * An archive stored as an entry of another archive (e.g. WEB-INF/lib/foo.jar in a war). Its content
 * is streamed from the enclosing archive on each access, nothing is unpacked to disk; closing it
 * closes the enclosing archive.
 */
class NestedArchive extends Archive {

    /**
     * Opens a new stream on the nested archive's bytes.
     */
    interface EntryOpener {
        InputStream open() throws IOException;
    }

    private final String name;
    private final Closeable enclosingArchive;
    private final EntryOpener opener;

    NestedArchive(String name, Closeable enclosingArchive, EntryOpener opener) {
        this.name = ArgUtils.requireNonNull(name, "name");
        this.enclosingArchive = ArgUtils.requireNonNull(enclosingArchive, "enclosingArchive");
        this.opener = ArgUtils.requireNonNull(opener, "opener");
    }

    @Override
    public Archive getInnerArchive(final String archiveName) throws IOException {
        // A first pass checks that the entry exists, so a missing entry gives null instead of an
        // archive whose opener would fail later.
        JarInputStream in = open();
        try {
            if (!skipTo(in, archiveName)) {
                return null;
            }
        } finally {
            in.close();
        }
        // Passing this as the enclosing archive makes closing the inner archive close this one
        // and, through it, the outer ones.
        return new NestedArchive(name + "!/" + archiveName, this, new EntryOpener() {
            @Override
            public InputStream open() throws IOException {
                JarInputStream in = NestedArchive.this.open();
                // After skipTo, the JarInputStream is positioned at the entry's data and returns
                // only that entry's bytes, which become the deeper archive's content.
                if (!skipTo(in, archiveName)) {
                    in.close();
                    // The entry was found when the archive was created but is missing on this
                    // pass, so the stream is closed before failing.
                    throw new IOException("Entry vanished: " + archiveName);
                }
                return in;
            }
        });
    }

    /**
     * A linear scan that stops at the first non-directory entry whose name matches exactly,
     * including case. On a miss the stream is left exhausted.
     */
    private static boolean skipTo(JarInputStream in, String entryName) throws IOException {
        JarEntry entry;
        while ((entry = in.getNextJarEntry()) != null) {
            if (!entry.isDirectory() && entry.getName().equals(entryName)) {
                return true;
            }
        }
        return false;
    }

    private JarInputStream open() throws IOException {
        InputStream in = opener.open();
        try {
            // The JarInputStream constructor already reads from the stream, so if it fails the
            // underlying stream is closed here before rethrowing. The false argument turns off
            // signature verification.
            return new JarInputStream(in, false);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    @Override
    public Manifest getManifest() throws IOException {
        JarInputStream in = open();
        try {
            // JarInputStream finds the manifest only when it is stored at the start of the
            // archive; otherwise this gives null.
            return in.getManifest();
        } finally {
            in.close();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void visitEntries(EntryVisitor visitor) throws IOException {
        // One stream serves the whole pass, and entries are visited in stored order.
        final JarInputStream in = open();
        try {
            JarEntry entry;
            while ((entry = in.getNextJarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                LazyStreamAccess streamAccess = new LazyStreamAccess() {
                    @Override
                    public InputStream getInputStream() {
                        // the entry's data is read from the shared archive stream, which must stay open
                        openedStream = new FilterInputStream(in) {
                            @Override
                            public void close() {
                            }
                        };
                        return openedStream;
                    }
                };
                try {
                    visitor.visitEntry(entry.getName(), streamAccess);
                } finally {
                    streamAccess.close();
                }
            }
        } finally {
            // The shared stream is closed after the last entry or when the visitor throws.
            in.close();
        }
    }

    @Override
    public void close() throws IOException {
        enclosingArchive.close();
    }

    @Override
    public String toString() {
        return name;
    }
}
