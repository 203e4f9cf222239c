/*
 * Presents a folder on disk as an archive. Entry names are the file paths relative to the folder,
 * joined with '/'. Subfolders are walked recursively, so only files are visited. Each file is
 * offered through a LazyStreamAccess that opens a FileInputStream only when the visitor asks for
 * it and is closed once the visitor returns. Nothing is held open between calls, so close has
 * nothing to release.
 */
package com.dynatrace.agent.casp.thirdparty.io;

import com.dynatrace.agent.util.ArgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

/**
 * An exploded archive: a folder holding the entries of a jar or war.
 */
class DirectoryArchive extends Archive {

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private final File directory;

    DirectoryArchive(File directory) {
        this.directory = ArgUtils.requireNonNull(directory, "directory");
    }

    @Override
    public Archive getInnerArchive(String archiveName) throws IOException {
        // The name is resolved relative to this folder; a nested folder gives another
        // DirectoryArchive, and a file is opened as a JarFileArchive, which can throw IOException
        // if it is not a readable zip.
        final File inner = new File(directory, archiveName);
        if (!inner.exists()) {
            return null;
        }
        return inner.isDirectory() ? new DirectoryArchive(inner) : new JarFileArchive(inner);
    }

    @Override
    public Manifest getManifest() throws IOException {
        final File manifestFile = new File(directory, MANIFEST);
        if (!manifestFile.isFile()) {
            return null;
        }
        // The stream is closed in finally, so it is released even when the manifest cannot be
        // parsed.
        InputStream in = new FileInputStream(manifestFile);
        try {
            return new Manifest(in);
        } finally {
            in.close();
        }
    }

    @Override
    public String getName() {
        return directory.getPath();
    }

    @Override
    public void visitEntries(EntryVisitor visitor) throws IOException {
        // The empty prefix gives top-level files bare names, such as pom.xml, and nested ones full
        // relative names, such as META-INF/MANIFEST.MF.
        visit(directory, "", visitor);
    }

    private void visit(File folder, String prefix, EntryVisitor visitor) throws IOException {
        // listFiles returns null when the folder cannot be read or is not a directory; that is
        // turned into an IOException. The order of the returned files is not guaranteed.
        final File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Cannot list folder " + folder);
        }
        for (final File file : files) {
            final String entryName = prefix + file.getName();
            if (file.isDirectory()) {
                visit(file, entryName + "/", visitor);
                continue;
            }
            LazyStreamAccess streamAccess = new LazyStreamAccess() {
                @Override
                public InputStream getInputStream() throws IOException {
                    // A fresh stream is opened on each call.
                    openedStream = new FileInputStream(file);
                    return openedStream;
                }
            };
            try {
                visitor.visitEntry(entryName, streamAccess);
            } finally {
                // Closing in finally releases any stream the visitor opened, even when the visitor
                // throws.
                streamAccess.close();
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getName();
    }
}
