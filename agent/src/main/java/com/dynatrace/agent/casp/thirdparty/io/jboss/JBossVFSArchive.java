/*
 * Presents a JBoss virtual file, held only as an untyped Object, as an Archive, and hands every
 * operation to a shared JBossVFSUtils that calls the VFS reflectively. An inner archive is a new
 * instance that wraps a child virtual file and reuses the same utils and stream-access factory.
 * Visiting entries walks the child list and gives each non-directory entry to the visitor with a
 * lazily opened stream, which is closed afterwards. A JBossVFSException from the utils is rethrown
 * as an IOException that carries only its message, so the cause is dropped.
 */
package com.dynatrace.agent.casp.thirdparty.io.jboss;

import com.dynatrace.agent.casp.thirdparty.io.Archive;
import com.dynatrace.agent.casp.thirdparty.io.LazyStreamAccess;
import com.dynatrace.agent.util.ArgUtils;

import java.io.IOException;
import java.util.List;
import java.util.jar.Manifest;

class JBossVFSArchive extends Archive {

    private final Object rootVirtualFile;
    private final JBossVFSUtils jBossVFSUtils;
    private final JBossVFSStreamAccessImplFactory jBossVFSStreamAccessImplFactory;

    public JBossVFSArchive(Object rootVirtualFile, JBossVFSUtils jBossVFSUtils,
                                        JBossVFSStreamAccessImplFactory jBossVFSStreamAccessImplFactory) {
        ArgUtils.requireNonNull(rootVirtualFile, "rootVirtualFile");
        ArgUtils.requireNonNull(jBossVFSUtils, "jBossVFSUtils");
        ArgUtils.requireNonNull(jBossVFSStreamAccessImplFactory, "jBossVFSStreamAccessImplFactory");

        this.rootVirtualFile = rootVirtualFile;
        this.jBossVFSUtils = jBossVFSUtils;
        this.jBossVFSStreamAccessImplFactory = jBossVFSStreamAccessImplFactory;
    }

    @Override
    public Archive getInnerArchive(String archiveName) throws IOException {
        try {
            // The utils return null when the VFS reports that the child does not exist, so a
            // missing inner archive yields null rather than an exception.
            final Object childVirtualFile = jBossVFSUtils.getChildOfVirtualFile(rootVirtualFile, archiveName);
            if (childVirtualFile == null) {
                return null;
            }

            return new JBossVFSArchive(childVirtualFile, jBossVFSUtils, jBossVFSStreamAccessImplFactory);
        } catch (JBossVFSException jbve) {
            throw new IOException(jbve.getMessage());
        }
    }

    /**
     * Holds no resource of its own; the streams opened during visitEntries are closed there.
     */
    @Override
    public void close() throws IOException {
    }

    @Override
    public Manifest getManifest() throws IOException {
        try {
            return jBossVFSUtils.getManifest(rootVirtualFile);
        } catch (JBossVFSException jbve) {
            throw new IOException(jbve.getMessage());
        }
    }

    @Override
    public String getName() {
        try {
            return jBossVFSUtils.getPathNameOfFile(rootVirtualFile);
        } catch (JBossVFSException e) {
            // Falls back to the virtual file's toString, so a failed name lookup never propagates
            // out of getName.
            return rootVirtualFile.toString();
        }
    }

    @Override
    public void visitEntries(EntryVisitor visitor) throws IOException {
        try {
            final List<Object> children = jBossVFSUtils.getChildren(rootVirtualFile);
            for (Object child : children) {

                // Directories are skipped here, so no stream access is created for them.
                if (jBossVFSUtils.virtualFileIsDirectory(child)) {
                    // we are only interested in names of files not directories
                    continue;
                }

                LazyStreamAccess streamAccess = jBossVFSStreamAccessImplFactory.create(child);
                try {
                    visitor.visitEntry(jBossVFSUtils.getPathNameOfFile(child), streamAccess);
                } finally {
                    // Closed in finally, so a visitor that throws still releases the stream access
                    // created for this entry.
                    streamAccess.close();
                }
            }
        } catch (JBossVFSException jbve) {
            throw new IOException(jbve.getMessage());
        }
    }

    @Override
    public String toString() {
        return rootVirtualFile.toString();
    }

    Object getRootVirtualFile() {
        return rootVirtualFile;
    }

}
